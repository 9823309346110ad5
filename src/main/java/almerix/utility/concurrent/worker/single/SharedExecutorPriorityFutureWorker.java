/*
 * Variant of the future worker whose pending tasks wait in a PriorityBlockingQueue instead of a
 * FIFO queue. Tasks are ranked by the caller's comparator applied to their messages, so the head
 * of the queue is the task whose message compares lowest. It adds only constructors; submission
 * and handler lookup are inherited unchanged.
 */
package almerix.utility.concurrent.worker.single;

import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

public class SharedExecutorPriorityFutureWorker<T, U> extends SharedExecutorFutureWorker<T, U> {

    /**
     * Only the starting array size; the queue grows as needed and is not bounded.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 11;

    public SharedExecutorPriorityFutureWorker(ScheduledExecutorService executor,
                                              Comparator<T> priorityComparator,
                                              Function<T, CompletableFuture<U>> defaultHandler,
                                              boolean waitOnFuture) {
        this(executor, priorityComparator, defaultHandler, null, waitOnFuture);
    }

    public SharedExecutorPriorityFutureWorker(ScheduledExecutorService executor,
                                              Comparator<T> priorityComparator,
                                              HandlerFactory<T, U> handlerFactory,
                                              boolean waitOnFuture) {
        this(executor, priorityComparator, null, handlerFactory, waitOnFuture);
    }

    public SharedExecutorPriorityFutureWorker(ScheduledExecutorService executor,
                                              Comparator<T> priorityComparator,
                                              boolean waitOnFuture) {
        this(executor, priorityComparator, null, null, waitOnFuture);
    }

    SharedExecutorPriorityFutureWorker(ScheduledExecutorService executor,
                               Comparator<T> priorityComparator,
                               Function<T, CompletableFuture<U>> defaultHandler,
                               HandlerFactory<T, U> handlerFactory,
                               boolean waitOnFuture) {
        // Equal-ranked messages have no guaranteed order among themselves. A null comparator is
        // not rejected here; it would fail only when the queue first compares two tasks.
        super(executor,
                new PriorityBlockingQueue<>(DEFAULT_INITIAL_CAPACITY,
                        (o1, o2) -> priorityComparator.compare(o1.getData(), o2.getData())),
                defaultHandler, handlerFactory, waitOnFuture);
    }
}
