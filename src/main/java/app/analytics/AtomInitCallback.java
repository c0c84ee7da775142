/*
 * AtomComponent registers this listener on AtomManager. Oaid and uid results are passed to
 * IdNotifier. The first smid triggers AnalyticsBridge.sendAtomParams, but only if
 * DomainFlags.initialized is set, and the listener then removes itself.
 */
package app.analytics;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;

import app.atom.id.IdNotifier;
import app.domain.DomainFlags;
import app.net.AnalyticsBridge;

import kotlin.jvm.internal.Intrinsics;

public final class AtomInitCallback implements AtomManager.AtomCallback {
    @Override
    public void onOaidAcquired(String str) {
        IdNotifier.notifyOaid(this, str);
    }

    @Override
    public void onSmidAcquired(String str) {
        Intrinsics.checkNotNullParameter(str, "smid");
        IKLog.d("ComponentsLifeCycle", "回调获取到smid: " + str + ", hasInitUnity: " + DomainFlags.initialized, new Object[0]);
        if (DomainFlags.initialized) {
            AnalyticsBridge.sendAtomParams();
        }
        // Removal happens even if sendAtomParams was skipped, so it is not retried from here.
        // listeners is a CopyOnWriteArrayList, so removing during a notification loop is allowed.
        AtomManager.instance.listeners.remove(this);
    }

    @Override
    public void onUidUpdated(String str) {
        IdNotifier.notifyUid(this, str);
    }
}
