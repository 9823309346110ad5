package almerix.utility.concurrent.worker.single;

import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

/**
 * Feeds one task queue to a shared executor with at most one processor running for this worker,
 * so the tasks of one worker run one at a time. The worker is also the handler factory that its
 * processor asks for the handler of a task that came without one.
 */
public abstract class BaseSharedExecutorWorker<D, V, T extends Task<D, V>, HF extends BaseHandlerFactory<D, V>>
        implements BaseHandlerFactory<D, V> {

    /**
     * Task queue where all incoming tasks are enqueued, thread safe.
     */
    protected final Queue<T> taskQueue;
    /**
     * Executor service that the worker delegates its processor to
     */
    protected final ScheduledExecutorService executor;
    /**
     * Handler used for tasks without their own handler when there is no handler factory
     */
    protected volatile Function<D, V> defaultHandler;
    /**
     * Picks the handler of a task without its own handler; takes precedence over the default handler
     */
    protected volatile HF handlerFactory;
    /**
     * The scheduled processor, null when none is scheduled
     */
    protected volatile Processor<D, V, T, HF> processor;
    /**
     * Exclusive lock object for synchronized access
     */
    protected final Object processorLock = new Object();

    /**
     * Either handler may be null. Tasks that come without their own handler then stay queued until
     * a handler or factory is set.
     */
    BaseSharedExecutorWorker(ScheduledExecutorService executor,
            Queue<T> taskQueue,
            Function<D, V> defaultHandler,
            HF handlerFactory) {
        this.executor = executor;
        this.taskQueue = taskQueue;
        this.defaultHandler = defaultHandler;
        this.handlerFactory = handlerFactory;
    }

    public Function<D, V> getDefaultHandler() {
        return defaultHandler;
    }

    public HF getHandlerFactory() {
        return handlerFactory;
    }

    /**
     * Tasks that wait in the queue for a handler run once it is set.
     */
    public void setDefaultHandler(Function<D, V> defaultHandler) {
        this.defaultHandler = defaultHandler;
        scheduleIfWaiting();
    }

    public void removeDefaultHandler() {
        this.defaultHandler = null;
    }

    /**
     * Tasks that wait in the queue for a handler run once it is set.
     */
    public void setHandlerFactory(HF handlerFactory) {
        this.handlerFactory = handlerFactory;
        scheduleIfWaiting();
    }

    public void removeHandlerFactory() {
        this.handlerFactory = null;
    }

    /**
     * Clears the content of this worker's task queue
     * @return number of tasks removed
     */
    public int clear() {
        // Polls one task at a time rather than clearing, so the count covers only tasks this call
        // actually took out while others may still be enqueued or taken concurrently.
        int removeCount = 0;
        while (taskQueue.poll() != null) {
            removeCount++;
        }
        return removeCount;
    }

    /**
     * Schedules a processor only if none is scheduled; only a single processor could be scheduled
     * at a time for this worker.
     * @param currentProcessor processor to reuse, or null to create a new one
     */
    protected void scheduleProcessor(Processor<D, V, T, HF> currentProcessor) {
        // The unlocked volatile read skips the lock on the common path. The recheck under the lock
        // keeps two threads from both scheduling, which would run this worker's tasks in parallel.
        if (processor == null) {
            synchronized (processorLock) {
                if (processor == null) {
                    // Reusing the calling processor saves one allocation per task.
                    processor = (currentProcessor != null) ? currentProcessor : new Processor<>(this, this);
                    executor.execute(processor);
                }
            }
        }
    }

    private void scheduleIfWaiting() {
        // With an empty queue there is nothing waiting for the new handler.
        if (!taskQueue.isEmpty()) {
            scheduleProcessor(null);
        }
    }

    /**
     * Called when the processor found no task it could run
     */
    void processorDone() {
        // Does not reschedule: the queued tasks had nothing to run them. Setting a handler or
        // factory reschedules through scheduleIfWaiting.
        processor = null;
    }

    /**
     * Called when a task is done, so that the next task can be processed
     */
    void next(Processor<D, V, T, HF> callingProcessor) {
        // Cleared first, otherwise scheduleProcessor would see this processor still set and skip
        // rescheduling.
        processor = null;
        if (!taskQueue.isEmpty()) {
            scheduleProcessor(callingProcessor);
        }
    }

    T peek() {
        return taskQueue.peek();
    }

    /**
     * Task does not override equals, so this removes that very instance, not another task with
     * equal data.
     */
    void remove(Task<D, V> task) {
        taskQueue.remove(task);
    }
}
