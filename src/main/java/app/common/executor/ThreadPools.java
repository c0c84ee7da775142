package app.common.executor;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class ThreadPools {

    /** The app's IO pool, made on first get(): a thread per waiting task, idle threads end after 60 s. */
    public static final Supplier<ThreadPoolExecutor> IO_THREAD_POOL = new Supplier<ThreadPoolExecutor>() {
        private ThreadPoolExecutor pool;

        @Override
        public synchronized ThreadPoolExecutor get() {
            if (pool == null) {
                pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
            }
            return pool;
        }
    };
}
