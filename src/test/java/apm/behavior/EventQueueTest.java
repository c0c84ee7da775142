/*
 * Checks EventQueue batching and overflow with small sizes, by feeding four events and watching
 * its listener and its queue.
 */
package apm.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellara.behaviortrace.models.AppLaunchEvent;

import kotlin.Unit;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventQueueTest {

    @Test
    public void handsOneBatchAtATimeToItsListenerAndDropsTheOldestBeyondItsSize() {
        EventQueue queue = new EventQueue(2, 3, 2);
        List<EventQueue.EventBatch> batches = new ArrayList<>();
        queue.listener = batch -> {
            batches.add(batch);
            return Unit.INSTANCE;
        };
        for (long i = 1; i <= 4; i++) {
            queue.add(new AppLaunchEvent(i, i, "", 1L, null, null));
        }

        // After four adds, one batch of two has gone to the listener and no second batch is ready.
        // The queue holds three events, the oldest (time 1) dropped, so time 2 comes first.
        assertEquals(1, batches.size());
        assertEquals(2, batches.get(0).events.size());
        assertNull(queue.takeBatch());
        assertEquals(3, queue.queue.size());
        assertEquals(2L, queue.queue.peekFirst().getEventTime());
    }
}
