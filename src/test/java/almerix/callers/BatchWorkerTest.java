/*
 * Tests the batch worker groups. Messages of one stream reach the handler as lists no longer than
 * the batch size, and each batch's result or thrown error reaches the callback. The future variant
 * holds the next batch until the handler's future completes, and unknown streams and null messages
 * are refused. Each test uses its own four-thread scheduler, which is stopped afterwards.
 */
package almerix.callers;

import static org.junit.jupiter.api.Assertions.*;

import almerix.utility.concurrent.worker.batch.SharedExecutorBatchFutureWorkerGroup;
import almerix.utility.concurrent.worker.batch.SharedExecutorBatchWorkerGroup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BatchWorkerTest {

    private final ScheduledExecutorService ses = Executors.newScheduledThreadPool(4);

    @AfterEach
    void shutdown() {
        // shutdownNow interrupts anything still queued or running, so a handler left waiting
        // cannot outlive its test.
        ses.shutdownNow();
    }

    @Test
    void messagesReachHandlerInBatchesAndEachBatchReachesCallback() throws Exception {
        BlockingQueue<String> reported = new LinkedBlockingQueue<>();
        // The handler List::size returns each batch's length, and the batch size is 2. The
        // callback records each batch as "data=result/error".
        SharedExecutorBatchWorkerGroup<String, Integer> group = new SharedExecutorBatchWorkerGroup<>(ses,
                List::size, 2, (worker, data, result, error) -> reported.add(data + "=" + result + "/" + error));

        // Five messages with a batch size of 2 split into [a, b], [c, d] and a short last batch
        // [e], each reported in submit order.
        group.submit("s", List.of("a", "b", "c", "d", "e"));

        // A bounded poll makes a missing batch fail the test instead of hanging it.
        assertEquals("[a, b]=2/null", reported.poll(5, TimeUnit.SECONDS));
        assertEquals("[c, d]=2/null", reported.poll(5, TimeUnit.SECONDS));
        assertEquals("[e]=1/null", reported.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void handlerThatThrowsReachesCallbackAsThrowable() throws Exception {
        BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
        // The handler always throws. The callback then gets no result and receives the exception
        // itself in its error argument.
        SharedExecutorBatchWorkerGroup<String, Integer> group = new SharedExecutorBatchWorkerGroup<>(ses,
                data -> { throw new IllegalStateException("boom"); }, 10,
                (worker, data, result, error) -> errors.add(error));

        group.submit("s", "a");

        assertEquals("boom", errors.poll(5, TimeUnit.SECONDS).getMessage());
    }

    @Test
    void futureWorkerWaitsOnFutureBeforeNextBatch() throws Exception {
        BlockingQueue<List<String>> handled = new LinkedBlockingQueue<>();
        List<CompletableFuture<Integer>> futures = Collections.synchronizedList(new ArrayList<>());
        BlockingQueue<Integer> reported = new LinkedBlockingQueue<>();
        // The batch size is 1 and the last argument turns waitOnFuture on. The handler leaves each
        // future open until the test completes it.
        SharedExecutorBatchFutureWorkerGroup<String, Integer> group = new SharedExecutorBatchFutureWorkerGroup<>(ses,
                data -> {
                    CompletableFuture<Integer> f = new CompletableFuture<>();
                    futures.add(f);
                    handled.add(data);
                    return f;
                }, 1, (worker, data, result, error) -> reported.add(result), true);

        group.submit("s", List.of("a", "b"));

        assertEquals(List.of("a"), handled.poll(5, TimeUnit.SECONDS));
        // While the first batch's future is still open, no second batch reaches the handler within
        // 200 ms.
        assertNull(handled.poll(200, TimeUnit.MILLISECONDS));
        // Completing the future with 7 both reports 7 to the callback and lets the batch [b]
        // through.
        futures.get(0).complete(7);
        assertEquals(7, reported.poll(5, TimeUnit.SECONDS));
        assertEquals(List.of("b"), handled.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void unknownStreamAndNullMessage() {
        SharedExecutorBatchFutureWorkerGroup<String, Integer> group = new SharedExecutorBatchFutureWorkerGroup<>(ses,
                data -> CompletableFuture.completedFuture(1), 1, (worker, data, result, error) -> { }, false);

        // A stream that was never submitted to gives -1 from clear, not 0.
        assertEquals(-1, group.clear("unknown"));
        // The cast selects the single-message overload of submit. A null message is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> group.submit("s", (String) null));
    }
}
