package apm.cache;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Start and stop hooks for scheduled work. getState exposes a flag that callers read and set.
 */
public interface Schedulable {

    AtomicBoolean getState();

    void onStart();

    void onStop();
}
