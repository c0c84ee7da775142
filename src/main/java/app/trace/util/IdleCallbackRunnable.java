/*
 * Adapts a Kotlin no-argument function to a Runnable: run invokes the stored callback and throws
 * first if that callback is null.
 */
package app.trace.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class IdleCallbackRunnable implements Runnable {
    public final Function0 callback;

    public IdleCallbackRunnable(Function0 function0) {
        this.callback = function0;
    }

    @Override
    public final void run() {
        Function0 idleListener = this.callback;
        Intrinsics.checkNotNullParameter(idleListener, "$idleListener");
        idleListener.invoke();
    }
}
