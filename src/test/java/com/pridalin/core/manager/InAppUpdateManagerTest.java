/*
 * Checks that InAppUpdateManager, built over an activity that is not yet created, leaves
 * updateInfo null until the activity is created. It then builds the update manager only once,
 * since a further onCreate call keeps the same instance.
 */
package com.pridalin.core.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.appupdate.AppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InAppUpdateManagerTest {

    @Test
    public void buildsTheUpdateManagerOnceWhenTheActivityIsCreated() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        InAppUpdateManager manager = new InAppUpdateManager(controller.get());
        assertNull(manager.updateInfo);

        // Driving the activity through create alone, with no direct call, fills updateInfo.
        controller.create().start().resume();
        AppUpdateManager built = manager.updateInfo;
        assertNotNull(built);
        manager.onCreate();
        assertSame(built, manager.updateInfo);
    }
}
