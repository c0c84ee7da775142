/*
 * Forwards four FragmentManager callbacks (created, resumed, stopped and destroyed) as runnables
 * on the trace's background executor, so the tracing work runs off the thread that delivers the
 * callbacks. FragmentCreatedRunnable registers one adapter per child trace, non-recursively.
 */
package app.trace.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellara.behaviortrace.traces.fragment.FragmentLifeTrace;

/**
 * Forwards fragment lifecycle callbacks to the trace's background executor.
 */
public final class FragmentLifecycleCallbacksAdapter extends FragmentManager.FragmentLifecycleCallbacks {
    public final FragmentLifeTrace trace;

    public FragmentLifecycleCallbacksAdapter(FragmentLifeTrace traceV) {
        this.trace = traceV;
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        FragmentLifeTrace traceV = this.trace;
        // Each callback only enqueues work. The order in which a fragment's create, resume, stop
        // and destroy are handled is therefore the order the executor runs them.
        traceV.bgExecutor.execute(new FragmentCreatedRunnable(f, traceV));
    }

    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        FragmentLifeTrace traceV = this.trace;
        // The runnable looks the fragment up in the invisible map only, so a destroy handled
        // before the matching stop finds no entry there and does nothing.
        traceV.bgExecutor.execute(new FragmentDestroyedRunnable(traceV, f));
    }

    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment f) {
        FragmentLifeTrace traceV = this.trace;
        traceV.bgExecutor.execute(new FragmentStoppedRunnable(traceV, f));
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        FragmentLifeTrace traceV = this.trace;
        traceV.bgExecutor.execute(new FragmentResumeRunnable(traceV, f));
    }
}
