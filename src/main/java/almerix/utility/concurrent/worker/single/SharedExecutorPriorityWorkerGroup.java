/*
 * Worker group whose per-stream workers are priority workers sharing one comparator. Everything
 * but worker creation is inherited from SharedExecutorWorkerGroup; the override builds each new
 * worker from the group's executor, default handler and handler factory as they stand when it is
 * called.
 */
package almerix.utility.concurrent.worker.single;

import java.util.Comparator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

public class SharedExecutorPriorityWorkerGroup<T, U> extends SharedExecutorWorkerGroup<T, U> {

    private final Comparator<T> priorityComparator;

    public SharedExecutorPriorityWorkerGroup(ScheduledExecutorService executor,
                                             Comparator<T> priorityComparator) {
        this(executor, priorityComparator, null, null);
    }

    public SharedExecutorPriorityWorkerGroup(ScheduledExecutorService executor,
                                             Comparator<T> priorityComparator,
                                             Function<T, U> defaultHandler) {
        this(executor, priorityComparator, defaultHandler, null);
    }

    public SharedExecutorPriorityWorkerGroup(ScheduledExecutorService executor,
                                             Comparator<T> priorityComparator,
                                             SharedExecutorWorker.HandlerFactory<T, U> handlerFactory) {
        this(executor, priorityComparator, null, handlerFactory);

    }

    /**
     * Package-private full constructor that the public ones delegate to, with null for whichever
     * handler is not given.
     */
    SharedExecutorPriorityWorkerGroup(ScheduledExecutorService executor, Comparator<T> priorityComparator,
                                    Function<T, U> defaultHandler,
                                    SharedExecutorWorker.HandlerFactory<T, U> handlerFactory) {
        super(executor, defaultHandler, handlerFactory);
        this.priorityComparator = priorityComparator;
    }

    @Override
    protected SharedExecutorWorker<T, U> createNewWorker(String id) {
        // The id argument is ignored, so every stream is ordered by the same comparator.
        return new SharedExecutorPriorityWorker<>(executor, priorityComparator, defaultHandler, handlerFactory);
    }
}
