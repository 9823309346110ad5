package almerix.utility.concurrent.worker.batch;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

/**
 * A group of workers that produce batches to be run
 * on a shared scheduled executor.
 *
 * Creates new workers from incoming message streams as identified
 * by their stream ids.
 * Highly concurrent, asynchronous processing.
 * Thread safe.
 *
 * @param <T> Type of incoming messages
 * @param <U> Type of outgoing batch messages
 */
public class SharedExecutorBatchFutureWorkerGroup<T, U> {

    /**
     * Shared executor that workers run their tasks with
     */
    private final ScheduledExecutorService executor;
    /**
     * Default handler function to be be used for running batch sends
     */
    private final Function<List<T>, CompletableFuture<U>> defaultHandler;
    /**
     * Abstraction for logic that will be executed after batch message
     * is processed.
     */
    private final SharedExecutorBatchFutureWorker.BatchWorkerCallback<T, U> batchWorkerCallback;
    /**
     * Workers of worker group, unique to the stream id of message source
     */
    private final ConcurrentHashMap<String, SharedExecutorBatchFutureWorker<T, U>> workers;
    /**
     * Flag to indicate to the batch processor to wait for the entire batch to be completed
     * or else parallel processing is allowed.
     */
    private final boolean waitOnFuture;
    /**
     * Max batch size
     */
    private final int maxBatchSize;

    /**
     * Creates a new group of workers processing data fed from message
     * streams
     *
     * @param executor Executor for delegating tasks where the concurrency
     * is handled by the consumer. Task priority is handled by the executor.
     * @param defaultHandler Default batch handling function
     * @param maxBatchSizePerWorker Max batch size that each worker can aggregate and
     * process
     * @param batchWorkerCallback Function call to be called when a batch is processed
     * and results available
     * @param waitOnFuture Once set to true, enforces the batch processor to wait the future
     * task to complete and results available before processing the next batch message. False allows processors to
     * schedule in parallel while they are processed asynchronously. Caution, might saturate underlying thread pool.
     */
    public SharedExecutorBatchFutureWorkerGroup(ScheduledExecutorService executor,
            Function<List<T>, CompletableFuture<U>> defaultHandler,
            int maxBatchSizePerWorker,
            SharedExecutorBatchFutureWorker.BatchWorkerCallback<T, U> batchWorkerCallback,
            boolean waitOnFuture) {
        this.executor = executor;
        this.defaultHandler = defaultHandler;
        this.batchWorkerCallback = batchWorkerCallback;
        // Workers are created on the first submit per stream id and never removed here.
        this.workers = new ConcurrentHashMap();
        this.maxBatchSize = maxBatchSizePerWorker;
        this.waitOnFuture = waitOnFuture;
    }

    /**
     * Submits a task to the worker mapped to the stream id
     * @param streamId message stream identifier, must be unique to the
     * msg source
     * @param message new message to be enqueued, must not be null
     */
    public void submit(String streamId, T message) {
        SharedExecutorBatchFutureWorker<T, U> worker
                = workers.computeIfAbsent(streamId, id -> createNewWorker(id));
        worker.submit(message);
    }

    /**
     * Submits a task to the worker mapped to the stream id
     * @param streamId message stream identifier, must be unique to the
     * msg source
     * @param messages new messages to be enqueued, must not be null
     */
    public void submit(String streamId, List<T> messages) {
        SharedExecutorBatchFutureWorker<T, U> worker
                = workers.computeIfAbsent(streamId, id -> createNewWorker(id));
        worker.submit(messages);
    }

    /**
     * Clears all the pending data on the worker
     * @param streamId unique identifier of the worker
     * @return number of data deleted, or -1 if there is no worker for the stream
     */
    public int clear(String streamId) {
        SharedExecutorBatchFutureWorker<T, U> worker = workers.get(streamId);
        if (worker != null) {
            return worker.clear();
        }
        // -1 tells apart an unknown stream from a known stream with an empty queue, which returns
        // 0.
        return -1;
    }

    /**
     * Total number of streams subscribed to the group
     *
     * @return number of streams
     */
    public int getTotalStreams() {
        return workers.size();
    }

    /**
     * Creates a new worker for the stream
     *
     * @param id stream id
     * @return new worker linked to the stream id
     */
    protected SharedExecutorBatchFutureWorker<T, U> createNewWorker(String id) {
        // Every worker uses the same executor, handler, size limit, callback and waiting mode.
        return new SharedExecutorBatchFutureWorker(executor, defaultHandler,
                maxBatchSize,
                batchWorkerCallback, waitOnFuture);
    }
}
