/*
 * Receives the install referrer result requested by AtomComponent and only logs it.
 */
package app.analytics;

import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.lovetigresse.common.entity.InstallReferrerResult;

import app.common.base.support.callback.InstallReferrerListener;

import kotlin.jvm.internal.Intrinsics;

public final class InstallReferrerCallback implements InstallReferrerListener {
    @Override
    public void onInstallReferrer(InstallReferrerResult installReferrerResult) {
        Intrinsics.checkNotNullParameter(installReferrerResult, "result");
        IKLog.i("ComponentsLifeCycle", Intrinsics.stringPlus("InstallReferrerManager result = ", installReferrerResult), new Object[0]);
    }
}
