/*
 * Worker whose pending tasks are kept in a PriorityBlockingQueue ranked by a comparator over their
 * data, rather than in arrival order. It only adds constructors; the rest comes from
 * SharedExecutorWorker, with the default handler or handler factory, either of which may be null,
 * passed straight through.
 */
package almerix.utility.concurrent.worker.single;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

public class SharedExecutorPriorityWorker<T, U> extends SharedExecutorWorker<T, U> {

    /**
     * Starting capacity only; the queue grows without a bound.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 11;

    public SharedExecutorPriorityWorker(ScheduledExecutorService executor,
                                        Comparator<T> priorityComparator,
                                        Function<T, U> defaultHandler) {
        this(executor, priorityComparator, defaultHandler, null);
    }

    public SharedExecutorPriorityWorker(ScheduledExecutorService executor,
                                        Comparator<T> priorityComparator,
                                        HandlerFactory<T, U> handlerFactory) {
        this(executor, priorityComparator, null, handlerFactory);
    }

    public SharedExecutorPriorityWorker(ScheduledExecutorService executor,
                                        Comparator<T> priorityComparator) {
        this(executor, priorityComparator, null, null);
    }

    SharedExecutorPriorityWorker(ScheduledExecutorService executor,
                               Comparator<T> priorityComparator,
                               Function<T, U> defaultHandler,
                               HandlerFactory<T, U> handlerFactory) {
        // The comparator is wrapped to compare tasks by getData; ties have no guaranteed order.
        super(executor,
                new PriorityBlockingQueue<>(DEFAULT_INITIAL_CAPACITY,
                        (o1, o2) -> priorityComparator.compare(o1.getData(), o2.getData())),
                defaultHandler, handlerFactory);
    }
}
