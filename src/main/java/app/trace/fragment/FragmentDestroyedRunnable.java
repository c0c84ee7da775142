/*
 * Handles a fragment's destruction. It removes the fragment's bundle from the invisible map,
 * releases its component tracker, disposes its child trace and republishes the invisible list. It
 * then converts the info into destroyed info, which may be appended to the pending destroyed list,
 * and dispatches a destroy event.
 */
package app.trace.fragment;

import androidx.fragment.app.Fragment;

import trace.behavior.EventDispatcher;
import app.trace.component.ComponentClickTracker;
import behavior.lifecycle.info.change.LifecycleInfoChangeKt;

import com.wellara.behaviortrace.models.FragmentInfo;
import com.wellara.behaviortrace.traces.fragment.FragmentLifeTrace;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

/**
 * Stops tracing a destroyed fragment and reports its destroy event.
 */
public final class FragmentDestroyedRunnable implements Runnable {
    public final Fragment fragment;
    public final FragmentLifeTrace trace;

    public FragmentDestroyedRunnable(FragmentLifeTrace traceV, Fragment fragment) {
        this.trace = traceV;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        FragmentLifeTrace traceV = this.trace;
        Fragment fragment = this.fragment;
        FragmentLifeTrace.FragmentBundle remove = traceV.invisibleFragments.remove(fragment);
        // Only fragments still present in the invisible map are handled; a fragment missing from
        // it, such as one still held in the visible map, is ignored.
        if (remove != null) {
            ComponentClickTracker component = remove.componentTrace;
            if (component != null) {
                component.release();
            }
            FragmentLifeTrace trace = remove.childTrace;
            if (trace != null) {
                trace.dispose();
            }
            traceV.invisibleSubject.onNext(traceV.getInvisibleFragmentInfos());
            // The callback given to destroyFragment ignores every event it receives and returns
            // Unit.
            FragmentInfo desFragInfo = LifecycleInfoChangeKt.destroyFragment(remove.fragmentInfo, traceV.enableDestroyedComponents, true, event -> Unit.INSTANCE);
            if (traceV.enableDestroyedFragments) {
                // pendingFragments grows with each destroyed fragment. toList emits a copy, so
                // later additions do not change lists that were already emitted.
                traceV.pendingFragments.add(desFragInfo);
                traceV.destroySubject.onNext(CollectionsKt.toList(traceV.pendingFragments));
            }
            EventDispatcher dispatcher = EventDispatcher.INSTANCE;
            EventDispatcher.dispatchEvent(LifecycleInfoChangeKt.fragmentDestroyEvent(desFragInfo, traceV.delayMillis, traceV.parentName));
        }
    }
}
