/*
 * Checks that the batching worker still handles an item submitted at the moment its processing run
 * sees an empty queue. A gate task holds the single executor thread while the early item is
 * submitted and cleared. Once armed, the overridden isEmpty submits a late item on its first empty
 * result.
 */
package almerix.utility.concurrent.worker.batch;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class EmptyRunTest {

    private volatile SharedExecutorBatchWorker<String, Integer> worker;
    /**
     * Set only after clear, so no earlier isEmpty call can fire the injection; it is reset before
     * submitting so the late item is added once.
     */
    private volatile boolean armed;

    @Test
    void messageSubmittedWhileARunFindsTheQueueEmptyIsStillHandled() throws Exception {
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
        BlockingQueue<List<String>> handled = new LinkedBlockingQueue<>();
        // A submit from another thread lands right after the processor has found the queue empty.
        ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>() {
            @Override
            public boolean isEmpty() {
                boolean empty = super.isEmpty();
                if (empty && armed) {
                    armed = false;
                    worker.submit("late");
                }
                return empty;
            }
        };
        // The handler just records each delivered batch's data, so the poll below sees exactly
        // what was processed.
        worker = new SharedExecutorBatchWorker<>(ses, queue, List::size, 10, (w, data, result, error) -> handled.add(data));
        CountDownLatch gate = new CountDownLatch(1);
        // Occupies the executor's only thread until the gate opens, so no worker run can start
        // before the queue is emptied and armed.
        ses.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });

        worker.submit("early");
        assertEquals(1, worker.clear());
        armed = true;
        gate.countDown();

        // The poll returns null after five seconds if the late item is never handled, which fails
        // the assertion.
        assertEquals(List.of("late"), handled.poll(5, TimeUnit.SECONDS));
        ses.shutdownNow();
    }
}
