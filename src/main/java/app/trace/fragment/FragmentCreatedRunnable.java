/*
 * Runs on the trace's background executor when a fragment is created: it builds the fragment's
 * FragmentInfo and wires up its tracing. If the fragment owns custom sub-components, a
 * ComponentClickTracker's component streams feed the component consumers. If fragment tracing is
 * on, a child FragmentLifeTrace is created, its fragment streams feed the fragment consumers, and
 * lifecycle callbacks are registered on the fragment's child manager. The fragment is then stored
 * as invisible in a bundle, a create event is dispatched, and the invisible list is republished.
 */
package app.trace.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import trace.behavior.ClassNameProvider;
import trace.behavior.EventDispatcher;
import trace.behavior.LabelProvider;
import app.trace.component.ComponentClickTracker;
import app.trace.component.TraceParent;

import com.wellara.behaviortrace.models.FragmentCreateEvent;
import com.wellara.behaviortrace.models.FragmentInfo;
import com.wellara.behaviortrace.traces.CustomSubComponentOwner;
import com.wellara.behaviortrace.traces.fragment.FragmentLifeTrace;

import java.util.Collections;
import java.util.List;

/**
 * Starts tracing a newly created fragment: its custom components, its child fragments and its create event.
 */
public final class FragmentCreatedRunnable implements Runnable {
    public final Fragment fragment;
    public final FragmentLifeTrace trace;

    public FragmentCreatedRunnable(Fragment fragment, FragmentLifeTrace traceV) {
        this.fragment = fragment;
        this.trace = traceV;
    }

    @Override
    public final void run() {
        ComponentClickTracker componentClickTracker;
        FragmentManager childFragmentManager = null;
        Fragment f = this.fragment;
        FragmentLifeTrace traceV = this.trace;
        String tag = f.getTag();
        List empty = Collections.emptyList();
        // The create time is now and the start time is the parent trace's. The name comes from
        // ClassNameProvider when the fragment implements it, otherwise from the runtime class. A
        // null tag becomes an empty string, and all seven list arguments start as the same empty
        // list.
        final FragmentInfo newFragInfo = new FragmentInfo(f.getId(), f instanceof ClassNameProvider ? ((ClassNameProvider) f).getClassName() : f.getClass().getName(), tag == null ? "" : tag, System.currentTimeMillis(), -1L, -1L, -1L, 0L, traceV.startTime, empty, empty, empty, empty, empty, empty, empty, f instanceof LabelProvider ? ((LabelProvider) f).getLabel() : null);
        if (f instanceof CustomSubComponentOwner) {
            componentClickTracker = new ComponentClickTracker(new TraceParent.Fragment(newFragInfo), (CustomSubComponentOwner) f, traceV.enableDestroyedComponents);
            // Registers the tracker's listener as an observer on the owner before any of the
            // tracker's subjects are subscribed.
            componentClickTracker.owner.addObserver(componentClickTracker.listener);
            // distinctUntilChanged drops an emission equal to the previous one, so an unchanged
            // component list does not rewrite the fragment info.
            traceV.subscribeTo(componentClickTracker.visibleComponentsSubject.distinctUntilChanged().doOnNext(new VisibleComponentsConsumer(traceV, f)));
            traceV.subscribeTo(componentClickTracker.invisibleComponentSubject.distinctUntilChanged().doOnNext(new InvisibleComponentsConsumer(traceV, f)));
            if (traceV.enableDestroyedComponents) {
                traceV.subscribeTo(componentClickTracker.destroyedComponentsSubject.distinctUntilChanged().doOnNext(new DestroyedComponentsConsumer(traceV, f)));
            }
        } else {
            componentClickTracker = null;
        }
        FragmentLifeTrace traceV2;
        // When fragment tracing is off, no child trace is built, the fragment's children are not
        // observed, and the bundle stores a null child trace.
        if (traceV.enableFragmentTrace) {
            // The child trace keeps the parent's start time, takes this fragment's create time and
            // name, and inherits every flag, the executor and the root view. Child fragments are
            // therefore traced by the same rules and on the same executor.
            traceV2 = new FragmentLifeTrace(traceV.startTime, newFragInfo.getCreateTime(), newFragInfo.getName(), traceV.enableDestroyedFragments, traceV.enableDestroyedComponents, traceV.enableFragmentTrace, traceV.bgExecutor, traceV.parentRootView);
            traceV.subscribeTo(traceV2.visibleSubject.distinctUntilChanged().doOnNext(new VisibleFragmentsConsumer(traceV, f)));
            traceV.subscribeTo(traceV2.invisibleSubject.distinctUntilChanged().doOnNext(new InvisibleFragmentsConsumer(traceV, f)));
            if (traceV.enableDestroyedFragments) {
                traceV.subscribeTo(traceV2.destroySubject.distinctUntilChanged().doOnNext(new DestroyedFragmentsConsumer(traceV, f)));
            }
            // getChildFragmentManager throws when the fragment has no host. Checking isAdded
            // first avoids that in the usual case.
            if (f.isAdded()) {
                try {
                    childFragmentManager = f.getChildFragmentManager();
                } catch (Throwable th) {
                    // no fragment manager available: the child trace gets no callbacks
                }
            }
            // childFragmentManager stays null if the fragment was not added or the call threw; the
            // child trace then exists but receives no lifecycle callbacks.
            if (childFragmentManager != null) {
                // Non-recursive: callbacks cover the fragments held directly by this fragment; each
                // of them traces its own children.
                childFragmentManager.registerFragmentLifecycleCallbacks(new FragmentLifecycleCallbacksAdapter(traceV2), false);
            }
        } else {
            traceV2 = null;
        }
        // New fragments start out invisible. FragmentStoppedRunnable later puts entries back into
        // this map, and FragmentDestroyedRunnable removes them and releases the tracker and child
        // trace stored here.
        traceV.invisibleFragments.put(f, new FragmentLifeTrace.FragmentBundle(newFragInfo, traceV2, componentClickTracker));
        EventDispatcher dispatcher = EventDispatcher.INSTANCE;
        long delayMillis = traceV.delayMillis;
        String parentName = traceV.parentName;
        long currentTimeMillis = System.currentTimeMillis();
        long createTime = newFragInfo.getCreateTime();
        String name = newFragInfo.getName();
        long rootId = newFragInfo.getRootId();
        String extraInfo = newFragInfo.getExtraInfo();
        EventDispatcher.dispatchEvent(new FragmentCreateEvent(currentTimeMillis, createTime, name, delayMillis, rootId, parentName, extraInfo));
        // The list is republished only after the bundle is stored, so the emission already
        // includes this fragment.
        traceV.invisibleSubject.onNext(traceV.getInvisibleFragmentInfos());
    }
}
