/*
 * Checks that the single-item worker handles a task submitted just as its processing run peeks an
 * empty queue. A gate task blocks the executor's only thread while the early task is submitted and
 * cleared. The overridden peek then submits the late task the first time it finds no head, and the
 * test waits on that task's future.
 */
package almerix.utility.concurrent.worker.single;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class EmptyRunTest {

    private volatile SharedExecutorWorker<String, String> worker;
    private volatile CompletableFuture<String> late;

    @Test
    void messageSubmittedWhileARunFindsTheQueueEmptyIsStillHandled() throws Exception {
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
        // A submit from another thread lands right after the processor has found the queue empty.
        ConcurrentLinkedQueue<Task<String, String>> queue = new ConcurrentLinkedQueue<>() {
            @Override
            public Task<String, String> peek() {
                Task<String, String> head = super.peek();
                // The late field doubles as a once-only flag, so later empty peeks submit nothing
                // more.
                if (head == null && late == null) {
                    late = worker.submit("late");
                }
                return head;
            }
        };
        worker = new SharedExecutorWorker<>(ses, queue, String::toUpperCase, null);
        CountDownLatch gate = new CountDownLatch(1);
        // Holds the single thread so any processing run waits behind this task until the early
        // task has been cleared.
        ses.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });

        worker.submit("early");
        assertEquals(1, worker.clear());
        gate.countDown();

        // Waits for the run that found the queue empty, which makes the late submit.
        ses.schedule(() -> { }, 0, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS);
        // The expected value is the input passed through String::toUpperCase; the get times out if
        // the late task is never run.
        assertEquals("LATE", late.get(5, TimeUnit.SECONDS));
        ses.shutdownNow();
    }
}
