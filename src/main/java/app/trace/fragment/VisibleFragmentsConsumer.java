/*
 * Writes each list emitted by a child trace's visible stream into the parent fragment's info. The
 * list is wrapped in a VisibleFragmentsSetter and passed to updateFragmentInfo.
 * FragmentCreatedRunnable creates this consumer whenever fragment tracing is enabled.
 */
package app.trace.fragment;

import androidx.fragment.app.Fragment;

import com.wellara.behaviortrace.traces.fragment.FragmentLifeTrace;
import com.wellara.behaviortrace.traces.fragment.VisibleFragmentsSetter;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

/**
 * Stores the visible child fragments of a fragment in its fragment info.
 */
public final class VisibleFragmentsConsumer implements Consumer {
    public final Fragment fragment;
    public final FragmentLifeTrace trace;

    public VisibleFragmentsConsumer(FragmentLifeTrace traceV, Fragment fragment) {
        this.trace = traceV;
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) {
        FragmentLifeTrace traceV = this.trace;
        Fragment fragment = this.fragment;
        // The cast is unchecked, so a value emitted on the subject that is not a List fails here
        // with ClassCastException.
        List newVisibleFragments = (List) obj;
        traceV.updateFragmentInfo(fragment, new VisibleFragmentsSetter(newVisibleFragments));
    }
}
