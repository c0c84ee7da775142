/*
 * Writes each list emitted by a fragment's destroyed-components stream into that fragment's info.
 * The list is wrapped in a ParentComponentsSetter and handed to the trace's updateFragmentInfo.
 * FragmentCreatedRunnable creates this consumer only when destroyed-component tracing is on.
 */
package app.trace.fragment;

import androidx.fragment.app.Fragment;

import com.wellara.behaviortrace.traces.fragment.ParentComponentsSetter;
import com.wellara.behaviortrace.traces.fragment.FragmentLifeTrace;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

/**
 * Stores the destroyed custom components of a fragment in its fragment info.
 */
public final class DestroyedComponentsConsumer implements Consumer {
    public final Fragment fragment;
    public final FragmentLifeTrace trace;

    public DestroyedComponentsConsumer(FragmentLifeTrace traceV, Fragment fragment) {
        this.trace = traceV;
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) {
        FragmentLifeTrace traceV = this.trace;
        Fragment fragment = this.fragment;
        // The emitted value is cast without a check, so a value that is not a List throws
        // ClassCastException here.
        List componentsInfo = (List) obj;
        traceV.updateFragmentInfo(fragment, new ParentComponentsSetter(componentsInfo));
    }
}
