/*
 * Rx Consumer that hands each emitted List, wrapped in ActivityLifeTrace$onActivityCreated$2$1, to
 * ActivityLifeTrace.updateActivityInfo for the activity captured at construction.
 */
package f.h.a.b.activity;

import android.app.Activity;

import com.wellara.behaviortrace.traces.activity.ActivityLifeTrace;
import com.wellara.behaviortrace.traces.activity.ActivityLifeTrace$onActivityCreated$2$1;

import io.reactivex.rxjava3.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ActivitySecondConsumer implements Consumer {
    public final ActivityLifeTrace activityLifeTrace;
    public final Activity activity;

    public ActivitySecondConsumer(ActivityLifeTrace activityLifeTrace, Activity activity) {
        this.activityLifeTrace = activityLifeTrace;
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        ActivityLifeTrace activityLifeTrace = this.activityLifeTrace;
        Activity activity = this.activity;
        // A non-List emission fails this cast with ClassCastException; null checks on both
        // captured fields follow, and the list is passed on without being inspected.
        List list = (List) obj;
        Intrinsics.checkNotNullParameter(activityLifeTrace, "this$0");
        Intrinsics.checkNotNullParameter(activity, "$activity");
        activityLifeTrace.updateActivityInfo(activity, new ActivityLifeTrace$onActivityCreated$2$1(list));
    }
}
