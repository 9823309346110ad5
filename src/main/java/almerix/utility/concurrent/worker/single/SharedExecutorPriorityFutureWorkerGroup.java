/*
 * Future worker group whose streams each get a priority future worker ordered by one shared
 * comparator. Submission, clearing and the handler setters are inherited, so handler changes still
 * reach every stream's worker. Only worker creation changes, through the createNewWorker override.
 */
package almerix.utility.concurrent.worker.single;

import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

public class SharedExecutorPriorityFutureWorkerGroup<T, U> extends SharedExecutorFutureWorkerGroup<T, U> {

    private final Comparator<T> priorityComparator;
    /**
     * A separate copy is kept because the parent's field is private and the override needs it.
     */
    private final boolean waitOnFuture;

    public SharedExecutorPriorityFutureWorkerGroup(ScheduledExecutorService executor,
                                                   Comparator<T> priorityComparator,
                                                   boolean waitOnFuture) {
        this(executor, priorityComparator, null, null, waitOnFuture);
    }

    public SharedExecutorPriorityFutureWorkerGroup(ScheduledExecutorService executor,
                                                   Comparator<T> priorityComparator,
                                                   Function<T, CompletableFuture<U>> defaultHandler,
                                                   boolean waitOnFuture) {
        this(executor, priorityComparator, defaultHandler, null, waitOnFuture);
    }

    public SharedExecutorPriorityFutureWorkerGroup(ScheduledExecutorService executor,
                                                   Comparator<T> priorityComparator,
                                                   SharedExecutorFutureWorker.HandlerFactory<T, U> handlerFactory,
                                                   boolean waitOnFuture) {
        this(executor, priorityComparator, null, handlerFactory, waitOnFuture);

    }

    SharedExecutorPriorityFutureWorkerGroup(ScheduledExecutorService executor, Comparator<T> priorityComparator,
                                    Function<T, CompletableFuture<U>> defaultHandler,
                                    SharedExecutorFutureWorker.HandlerFactory<T, U> handlerFactory,
                                    boolean waitOnFuture) {
        super(executor, defaultHandler, handlerFactory, waitOnFuture);
        this.priorityComparator = priorityComparator;
        this.waitOnFuture = waitOnFuture;
    }

    /**
     * Runs under the parent's lock from the submit paths, so the handler fields read here are
     * current. The stream id is not used; all streams share one comparator.
     */
    @Override
    protected SharedExecutorFutureWorker<T, U> createNewWorker(String id) {
        return new SharedExecutorPriorityFutureWorker<>(executor, priorityComparator, defaultHandler, handlerFactory, waitOnFuture);
    }
}
