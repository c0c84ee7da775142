/*
 * Callback that receives an activity together with an ActivityLifecycle value on each change.
 */
package app.monitor.core;

import android.app.Activity;

import com.galleza.common.apm.apmcore.managers.ActivityLifecycle;

public interface ActivityLifecycleCallback {
    void onActivityChanged(Activity activity, ActivityLifecycle activityLifecycle);
}
