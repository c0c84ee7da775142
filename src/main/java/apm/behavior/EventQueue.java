/*
 * Bounded deque of behavior events that hands out at most one batch at a time. add appends an
 * event and trims the deque to maxSize, and once minSize events are queued, takeBatch copies the
 * first batchSize of them and sets isReporting. Events leave the queue only by trimming or through
 * the report task's removeAll on success, so an unreported batch stays at the head.
 */
package apm.behavior;

import com.wellara.behaviortrace.models.Event;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EventQueue {
    public final int minSize;
    public final int maxSize;
    public final int batchSize;
    public final LinkedBlockingDeque<Event> queue;
    public final AtomicBoolean isRunning;
    /**
     * True from a successful takeBatch until the report task clears it; while set, no further
     * batch is handed out.
     */
    public final AtomicBoolean isReporting;
    /**
     * While this is null, add only queues and trims, and never batches.
     */
    public Function1<? super EventBatch, Unit> listener;

    public final class EventBatch {
        public final List<Event> events;

        public EventBatch(List<? extends Event> events) {
            this.events = (List<Event>) events;
        }

        // The queue this batch was taken from.
        public EventQueue getEventQueue() {
            return EventQueue.this;
        }
    }

    public EventQueue(int minSize, int maxSize, int batchSize) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.batchSize = batchSize;
        queue = new LinkedBlockingDeque<Event>();
        isRunning = new AtomicBoolean(false);
        isReporting = new AtomicBoolean(false);
    }

    /**
     * Queues an event, dropping the oldest ones beyond maxSize. Once minSize events are queued, a
     * batch goes to the listener (if one is set and no other batch is reporting).
     */
    public final void add(Event event) {
        queue.add(event);
        while (queue.size() > maxSize) {
            // Example: with maxSize 500, the 501st add drops the single oldest event.
            queue.pollFirst();
        }
        Function1<? super EventBatch, Unit> l = listener;
        if (l != null && queue.size() >= minSize) {
            EventBatch batch = takeBatch();
            if (batch != null) {
                l.invoke(batch);
            }
        }
    }

    public final EventBatch takeBatch() {
        List<Event> items = CollectionsKt.take(queue, batchSize);
        // compareAndSet lets only one caller obtain a batch; the copied events remain in the
        // queue.
        if (items.isEmpty() || !this.isReporting.compareAndSet(false, true)) {
            return null;
        } else {
            return new EventBatch(items);
        }
    }
}
