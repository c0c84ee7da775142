package apm.cache

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Start and stop hooks for scheduled work. state exposes a flag that callers read and set.
 */
interface Schedulable {

    val state: AtomicBoolean

    fun onStart()

    fun onStop()
}
