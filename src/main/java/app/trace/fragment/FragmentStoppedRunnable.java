/*
 * Handles a stop. It takes the fragment's bundle out of the visible map and republishes the
 * visible list, then stores a copy with paused fragment info in the invisible map. Finally it
 * republishes the invisible list and dispatches a pause event built from the paused info.
 */
package app.trace.fragment;

import androidx.fragment.app.Fragment;

import trace.behavior.EventDispatcher;
import behavior.lifecycle.info.change.LifecycleInfoChangeKt;

import com.wellara.behaviortrace.models.FragmentInfo;
import com.wellara.behaviortrace.traces.fragment.FragmentLifeTrace;

/**
 * Moves a fragment from the visible to the invisible fragments and reports the change.
 */
public final class FragmentStoppedRunnable implements Runnable {
    public final Fragment fragment;
    public final FragmentLifeTrace trace;

    public FragmentStoppedRunnable(FragmentLifeTrace traceV, Fragment fragment) {
        this.trace = traceV;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        FragmentLifeTrace traceV = this.trace;
        Fragment fragment = this.fragment;
        FragmentLifeTrace.FragmentBundle vr = traceV.visibleFragments.remove(fragment);
        // A fragment that is not in the visible map is left alone, and no list is republished.
        if (vr != null) {
            traceV.visibleSubject.onNext(traceV.getVisibleFragmentInfos());
            FragmentInfo newfragInfo = LifecycleInfoChangeKt.pauseFragment(vr.fragmentInfo);
            // The copy keeps the same child trace and component tracker, so their subscriptions
            // keep running while the fragment is invisible.
            traceV.invisibleFragments.put(fragment, vr.copy(newfragInfo, vr.childTrace, vr.componentTrace));
            traceV.invisibleSubject.onNext(traceV.getInvisibleFragmentInfos());
            EventDispatcher dispatcher = EventDispatcher.INSTANCE;
            EventDispatcher.dispatchEvent(LifecycleInfoChangeKt.fragmentPauseEvent(newfragInfo, traceV.delayMillis, traceV.parentName));
        }
    }
}
