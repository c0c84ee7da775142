/*
 * Checks InstallReferrerManager's callback in two cases. With no store installed, it reports an
 * unsupported result at once. With a store package whose referrer service Robolectric binds to a
 * local stub, it reports the referrer details after the main looper runs the connection.
 */
package com.pridalin.core.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.pridalin.lovetigresse.common.entity.InstallReferrerResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallReferrerManagerTest {

    @Test
    public void reportsAMissingPlayStoreThenTheReferrerItGives() {
        Application app = RuntimeEnvironment.getApplication();
        List<InstallReferrerResult> results = new ArrayList<>();
        InstallReferrerManager.INSTANCE.startConnection(app, results::add);
        // The result arrives synchronously: code 2, null referrer, zero timestamps and false.
        assertEquals(new InstallReferrerResult(2, "FEATURE_NOT_SUPPORTED", null, 0, 0, false), results.get(0));

        // Registers the package, the service component and the bind intent filter, so the
        // manager's service lookup finds a store.
        ComponentName store = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo info = new PackageInfo();
        info.packageName = store.getPackageName();
        info.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding to that component hands back this stub. Its override returns a bundle with
        // referrer utm_source=test, times 11 and 22, and the instant flag set.
        shadowOf(app).setComponentNameAndServiceForBindService(store, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=test");
                details.putLong("referrer_click_timestamp_seconds", 11);
                details.putLong("install_begin_timestamp_seconds", 22);
                details.putBoolean("google_play_instant", true);
                return details;
            }
        });
        InstallReferrerManager.INSTANCE.startConnection(app, results::add);
        // Runs the pending connection callback, after which the second result holds code 0 and the
        // stub's values.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new InstallReferrerResult(0, "SUCCESS", "utm_source=test", 11, 22, true), results.get(1));
    }
}
