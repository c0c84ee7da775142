/*
 * On login, copies the current user's uid into OrderTokenStore and GpBillingManager; on logout,
 * resets both to -1.
 */
package app.pay.billing;

import com.quavatro.ingkee.logger.IKLog;
import app.analytics.ComponentLifecycle;
import com.pridalin.lovetigresse.common.UserManager;
import com.pridalin.lovetigresse.sdk.pay.GpBillingManager;

import kotlin.jvm.internal.Intrinsics;

// Keeps the billing user in sync with the logged-in account.
public final class LoginStateListener extends ComponentLifecycle {
    @Override
    public void onLogin(final long userId) {
        super.onLogin(userId);
        IKLog.i(Intrinsics.stringPlus("[Billing] onLogin:", (Object)this.getUserId()));
        OrderTokenStore.currentUserId = this.getUserId();
        GpBillingManager.INSTANCE.setUserId(this.getUserId());
    }

    @Override
    public void onLogout(final long userId) {
        super.onLogout(userId);
        IKLog.i(Intrinsics.stringPlus("[Billing] onLogout:", (Object)this.getUserId()));
        OrderTokenStore.currentUserId = -1;
        GpBillingManager.INSTANCE.setUserId(-1);
    }

    /**
     * Reads the uid from UserManager rather than from the callback argument, which the overrides
     * pass only to super.
     */
    public final int getUserId() {
        return UserManager.getUserInfo().uid;
    }
}
