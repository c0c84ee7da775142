/*
 * Writes each list emitted by a fragment's invisible-component stream into that fragment's info.
 * The list is wrapped in a ChildComponentsSetter and passed to updateFragmentInfo.
 * FragmentCreatedRunnable creates this consumer for every fragment that is a
 * CustomSubComponentOwner.
 */
package app.trace.fragment;

import androidx.fragment.app.Fragment;

import com.wellara.behaviortrace.traces.fragment.FragmentLifeTrace;
import com.wellara.behaviortrace.traces.fragment.ChildComponentsSetter;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

/**
 * Stores the invisible custom components of a fragment in its fragment info.
 */
public final class InvisibleComponentsConsumer implements Consumer {
    public final Fragment fragment;
    public final FragmentLifeTrace trace;

    public InvisibleComponentsConsumer(FragmentLifeTrace traceV, Fragment fragment) {
        this.trace = traceV;
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) {
        FragmentLifeTrace traceV = this.trace;
        Fragment fragment = this.fragment;
        // The list arrives already filtered by distinctUntilChanged, so an identical list emitted
        // twice in a row is written once.
        List componentsInfo = (List) obj;
        traceV.updateFragmentInfo(fragment, new ChildComponentsSetter(componentsInfo));
    }
}
