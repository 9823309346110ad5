/*
 * Tests the single-message workers and groups. Each message runs with its own handler, the default
 * handler or the one a factory picks, and one without any handler waits until one is set. A
 * handler's failure affects only its message, and future handlers either hold the stream until
 * their future completes or let it go on at once. Priority groups take waiting messages in
 * comparator order, handlers set while a stream's worker is being created still reach it, and null
 * messages are refused. Each test uses its own four-thread scheduler, stopped afterwards.
 */
package almerix.callers;

import static org.junit.jupiter.api.Assertions.*;

import almerix.utility.concurrent.worker.single.SharedExecutorFutureWorker;
import almerix.utility.concurrent.worker.single.SharedExecutorFutureWorkerGroup;
import almerix.utility.concurrent.worker.single.SharedExecutorPriorityFutureWorkerGroup;
import almerix.utility.concurrent.worker.single.SharedExecutorPriorityWorkerGroup;
import almerix.utility.concurrent.worker.single.SharedExecutorWorker;
import almerix.utility.concurrent.worker.single.SharedExecutorWorkerGroup;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SingleWorkerTest {

    private final ScheduledExecutorService ses = Executors.newScheduledThreadPool(4);

    @AfterEach
    void shutdown() {
        ses.shutdownNow();
    }

    /**
     * Bounding the wait makes a message that is never handled fail the test instead of hanging it.
     */
    private static <V> V get(CompletableFuture<V> future) throws Exception {
        return future.get(5, TimeUnit.SECONDS);
    }

    @Test
    void messageHandledByOwnHandlerDefaultHandlerOrHandlerFactory() throws Exception {
        Function<String, String> upper = String::toUpperCase;
        SharedExecutorWorkerGroup<String, String> group = new SharedExecutorWorkerGroup<>(ses, upper);

        // The message's own handler is used instead of the default upper-casing. "b" has no
        // handler of its own, so the default applies.
        assertEquals("a!", get(group.submit("s", "a", m -> m + "!")));
        assertEquals("B", get(group.submit("s", "b")));
        // The factory returns a handler only for messages starting with "x", and for those it wins
        // over the default.
        group.setHandlerFactory(m -> m.startsWith("x") ? m2 -> m2 + "?" : null);
        assertEquals("x?", get(group.submit("t", "x")));
    }

    @Test
    void messageWithoutHandlerWaitsUntilOneIsSet() throws Exception {
        SharedExecutorWorker<String, String> worker = new SharedExecutorWorker<>(ses);

        // This worker has neither a default handler nor a factory, so the message stays queued.
        // setDefaultHandler then sees the queue is not empty and schedules a processor.
        CompletableFuture<String> result = worker.submit("a");
        Thread.sleep(100);
        assertFalse(result.isDone());
        worker.setDefaultHandler(String::toUpperCase);
        assertEquals("A", get(result));
    }

    @Test
    void handlerThatThrowsFailsOnlyItsMessage() throws Exception {
        SharedExecutorWorkerGroup<String, String> group = new SharedExecutorWorkerGroup<>(ses);

        // Task.execute completes the failing message's future exceptionally and still moves to the
        // next task, so "b" runs.
        CompletableFuture<String> failed = group.submit("s", "a", m -> { throw new IllegalStateException("boom"); });
        CompletableFuture<String> next = group.submit("s", "b", String::toUpperCase);

        ExecutionException e = assertThrows(ExecutionException.class, () -> get(failed));
        assertEquals("boom", e.getCause().getMessage());
        assertEquals("B", get(next));
    }

    @Test
    void futureHandlerWithWaitOnFutureHoldsTheNextMessage() throws Exception {
        CompletableFuture<String> pending = new CompletableFuture<>();
        // With waitOnFuture on, FutureTask moves to the next task only once the handler's future
        // completes. "b" therefore waits behind the pending future.
        SharedExecutorFutureWorkerGroup<String, String> group = new SharedExecutorFutureWorkerGroup<>(ses, true);

        CompletableFuture<String> first = group.submit("s", "a", m -> pending);
        CompletableFuture<String> second = group.submit("s", "b", m -> CompletableFuture.completedFuture("B"));
        Thread.sleep(100);
        assertFalse(second.isDone());
        pending.complete("A");
        assertEquals("A", get(first));
        assertEquals("B", get(second));
    }

    @Test
    void futureHandlerWithoutWaitOnFutureGoesOnAtOnce() throws Exception {
        CompletableFuture<String> pending = new CompletableFuture<>();
        // With waitOnFuture off, the next task starts as soon as the handler returns its future.
        // "b" completes while "a" is pending, and a's later failure still reaches its caller.
        SharedExecutorFutureWorkerGroup<String, String> group = new SharedExecutorFutureWorkerGroup<>(ses, false);

        CompletableFuture<String> first = group.submit("s", "a", m -> pending);
        assertEquals("B", get(group.submit("s", "b", m -> CompletableFuture.completedFuture("B"))));
        assertFalse(first.isDone());
        pending.completeExceptionally(new IllegalStateException("late"));
        ExecutionException e = assertThrows(ExecutionException.class, () -> get(first));
        assertEquals("late", e.getCause().getMessage());
    }

    @Test
    void priorityWorkersTakeWaitingMessagesInComparatorOrder() throws Exception {
        BlockingQueue<String> order = new LinkedBlockingQueue<>();
        SharedExecutorPriorityWorkerGroup<String, String> group =
                new SharedExecutorPriorityWorkerGroup<>(ses, Comparator.<String>naturalOrder());
        // No handler is set yet, so all three messages wait in the queue. Once the handler is set,
        // they are taken smallest first by the comparator, whatever order they were submitted in.
        for (String m : List.of("c", "a", "b")) {
            group.submit("s", m);
        }
        group.setDefaultHandler(m -> { order.add(m); return m; });
        for (String expected : List.of("a", "b", "c")) {
            assertEquals(expected, order.poll(5, TimeUnit.SECONDS));
        }

        // The reverse comparator yields z, y, x. With waitOnFuture on, each message's future
        // completes before the next is taken.
        SharedExecutorPriorityFutureWorkerGroup<String, String> futureGroup =
                new SharedExecutorPriorityFutureWorkerGroup<>(ses, Comparator.<String>reverseOrder(), true);
        for (String m : List.of("y", "z", "x")) {
            futureGroup.submit("s", m);
        }
        futureGroup.setDefaultHandler(m -> { order.add(m); return CompletableFuture.completedFuture(m); });
        for (String expected : List.of("z", "y", "x")) {
            assertEquals(expected, order.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void handlerSetWhileAStreamsWorkerIsCreatedReachesIt() throws Exception {
        // The latch opens once both groups are inside createNewWorker. The handlers are then set
        // while each new worker is held back 300 ms before its group stores it, and they must
        // still reach those workers.
        CountDownLatch creating = new CountDownLatch(2);
        SharedExecutorWorkerGroup<String, String> group = new SharedExecutorWorkerGroup<>(ses) {
            @Override
            protected SharedExecutorWorker<String, String> createNewWorker(String id) {
                return slowly(creating, super.createNewWorker(id));
            }
        };
        SharedExecutorFutureWorkerGroup<String, String> futureGroup = new SharedExecutorFutureWorkerGroup<>(ses) {
            @Override
            protected SharedExecutorFutureWorker<String, String> createNewWorker(String id) {
                return slowly(creating, super.createNewWorker(id));
            }
        };

        // Submitting on scheduler threads leaves the test thread free to set handlers while the
        // workers are being created.
        CompletableFuture<CompletableFuture<String>> first = CompletableFuture.supplyAsync(() -> group.submit("s", "a"), ses);
        CompletableFuture<CompletableFuture<String>> second = CompletableFuture.supplyAsync(() -> futureGroup.submit("s", "b"), ses);
        creating.await();
        group.setDefaultHandler(String::toUpperCase);
        // The factory's handler returns the message unchanged in a completed future, so "b" stays
        // lowercase.
        futureGroup.setHandlerFactory(m -> CompletableFuture::completedFuture);
        // The outer future yields the result future that submit returned, and the inner one the
        // handled value.
        assertEquals("A", get(get(first)));
        assertEquals("b", get(get(second)));
    }

    /** Holds a new worker back for a while before its group stores it, as a slow creation would. */
    private static <W> W slowly(CountDownLatch creating, W worker) {
        // The count goes down before the delay, so the test knows creation has begun while the
        // worker is still withheld. An interrupt during the sleep is restored on the thread.
        creating.countDown();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return worker;
    }

    @Test
    void nullMessageIsRefused() {
        SharedExecutorWorkerGroup<String, String> group = new SharedExecutorWorkerGroup<>(ses);

        // Both the plain and the future group refuse a null message with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> group.submit("s", null));
        assertThrows(IllegalArgumentException.class,
                () -> new SharedExecutorFutureWorkerGroup<String, String>(ses).submit("s", null));
    }
}
