/*
 * Receives an InstallReferrerResult through a single callback method.
 */
package app.common.base.support.callback;

import com.pridalin.lovetigresse.common.entity.InstallReferrerResult;

public interface InstallReferrerListener {
    void onInstallReferrer(InstallReferrerResult installReferrerResult);
}
