package almerix.utility.concurrent.worker.batch;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

/**
 * Worker mechanism that process data asynchronously in batches
 * The executor may be shared between workers; each worker has its own queue
 * and runs at most a single processor at a time.
 *
 * Allows asynchronous processing.
 *
 * Thread safe.
 *
 * @param <T>
 * @param <U>
 */
public class SharedExecutorBatchFutureWorker<T, U> extends BaseSharedExecutorBatchWorker<T, CompletableFuture<U>> {

    private final boolean waitOnFuture;

    /**
     * <P>Simple batch worker using a default batch handling logic</p>
     *
     * @param executor
     * @param defaultHandler
     * @param maxBatchSize
     * @param callback
     */
    public SharedExecutorBatchFutureWorker(ScheduledExecutorService executor,
            Function<List<T>, CompletableFuture<U>> defaultHandler,
            int maxBatchSize,
            BatchWorkerCallback<T, U> callback) {
        // Defaults to waiting on each future before taking the next batch.
        this(executor, new ConcurrentLinkedQueue(), defaultHandler, maxBatchSize, callback, true);
    }

    /**
     * <P>Simple batch worker using a default batch handling logic</p>
     * @param executor
     * @param defaultHandler
     * @param maxBatchSize
     * @param callback
     * @param waitOnFuture
     */
    public SharedExecutorBatchFutureWorker(ScheduledExecutorService executor,
            Function<List<T>, CompletableFuture<U>> defaultHandler,
            int maxBatchSize,
            BatchWorkerCallback<T, U> callback,
            boolean waitOnFuture) {
        this(executor, new ConcurrentLinkedQueue(), defaultHandler, maxBatchSize, callback, waitOnFuture);
    }

    /**
     * <P>Simple batch worker using a default batch handling logic</p>
     * @param executor
     * @param dataQueue
     * @param defaultHandler
     * @param maxBatchSize
     * @param callback
     * @param waitOnFuture
     */
    public SharedExecutorBatchFutureWorker(ScheduledExecutorService executor,
            Queue<T> dataQueue,
            Function<List<T>, CompletableFuture<U>> defaultHandler,
            int maxBatchSize,
            BatchWorkerCallback<T, U> callback,
            boolean waitOnFuture) {

        super(executor, dataQueue, defaultHandler, maxBatchSize, callback);
        this.defaultHandler = defaultHandler;
        this.waitOnFuture = waitOnFuture;
    }

    /**
     * Submits a task into the task queue, typically processed in the execution order of submission.
     * However, a longer latency operation may take longer, therefore priority inversions
     * may occur.
     * @param message Non-null message to be queued
     */
    public void submit(T message) {
        // Null is rejected because the batch loop cannot tell a null element from an empty poll.
        if (message == null) {
            throw new IllegalArgumentException("message cannot be null.");
        }
        dataQueue.offer(message);
        scheduleProcessor(null);
    }

    /**
     * Submits a batch of new messages to the queue.
     * @param messages Non-null messages to be queued, an empty list is ignored
     */
    public void submit(List<T> messages) {
        if (messages == null) {
            throw new IllegalArgumentException("messages cannot be null.");
        }
        // An empty list schedules nothing.
        if (!messages.isEmpty()) {
            dataQueue.addAll(messages);
            scheduleProcessor(null);
        }
    }

    @Override
    public BatchTask<T, CompletableFuture<U>> produce(List<T> data, Function<List<T>, CompletableFuture<U>> handler) {
        return new BatchFutureTask(data, handler, batchWorkerCallback, waitOnFuture);
    }

    @FunctionalInterface
    public static interface BatchWorkerCallback<T, U> extends BaseBatchWorkerCallback<T, U, SharedExecutorBatchFutureWorker<T, U>> {

    }
}
