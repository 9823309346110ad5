package almerix.utility.concurrent.worker.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

/**
 * Feeds one queue to a shared executor with at most one processor running for this worker, so
 * batches from one worker are not processed concurrently.
 */
public abstract class BaseSharedExecutorBatchWorker<D, V> implements BatchTaskProducer<D, V> {

    /**
     * Message queue where all incoming messages are enqueued, thread safe.
     */
    protected final Queue<D> dataQueue;
    /**
     * Executor service that worker delegates it's tasks
     */
    protected final ScheduledExecutorService executor;
    /**
     * Callback, that is called by the batch task when the task is done
     * or produce an error.
     */
    protected final BaseBatchWorkerCallback batchWorkerCallback;
    /**
     * Once there is data in {@link #dataQueue} and no running {@link #processor},
     * a new batch processor is scheduled, thread safe.
     */
    protected volatile BatchProcessor<D, V> processor;
    /**
     * Exclusive lock object for synchronized access
     */
    protected final Object processorLock = new Object();
    /**
     * Maximum batch size, batches with the size larger than this will be divided
     * into multiple batches with the {@link #maxBatchSize}
     */
    protected final int maxBatchSize;

    /**
     * Batch processor used when not explicity defined
     */
    protected volatile Function<List<D>, V> defaultHandler;

    /**
     * Default constructor
     *
     * @param executor Scheduled executor service to execute the tasks
     * @param dataQueue Queue to store data, must be thread safe
     * @param defaultHandler default batch processor function
     * @param maxBatchSize upper batch size limit
     * @param batchWorkerCallback Callback that is called by return values of the batch processors
     */
    BaseSharedExecutorBatchWorker(ScheduledExecutorService executor,
            Queue<D> dataQueue,
            Function<List<D>, V> defaultHandler,
            int maxBatchSize,
            BaseBatchWorkerCallback batchWorkerCallback) {
        this.dataQueue = dataQueue;
        this.executor = executor;
        this.defaultHandler = defaultHandler;
        this.maxBatchSize = maxBatchSize;
        this.batchWorkerCallback = batchWorkerCallback;
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    public BaseBatchWorkerCallback getBatchWorkerCallback() {
        return batchWorkerCallback;
    }

    public Function<List<D>, V> getDefaultHandler(){
        return defaultHandler;
    }

    /**
     * Clears the content of this worker's data queue
     * @return number of data removed
     */
    public int clear() {
        int removeCount = 0;
        // Counts only what this thread polled; messages added concurrently may or may not be
        // removed.
        while (dataQueue.poll() != null) {
            removeCount++;
        }
        return removeCount;
    }

    /**
     * Schedules a processor only if {@link #processor} is null, namely no processor is currently scheduled.
     * Only a single processor could be scheduled at a time for this worker.
     * @param currentProcessor processor to reuse, or null to create a new one
     */
    protected void scheduleProcessor(BatchProcessor currentProcessor) {
        // Unlocked check first to skip locking in the common case where a processor is already
        // scheduled.
        if (processor == null) {
            //in case if processor is changed, becomes null
            synchronized (processorLock) {
                //nail down the processor, cant change within this block
                if (processor == null) {
                    // Reuses the calling processor when given one, so a drained worker continues
                    // with the same object.
                    processor = (currentProcessor != null) ? currentProcessor : new BatchProcessor(this, this);
                    executor.execute(processor);
                }
            }
        }
    }

    /**
     * Called when processor is done and released by a batch processor
     */
    void processorDone() {
        // Releases the slot after an empty batch as next() does, so a message that arrived
        // meanwhile, whose submit found the slot still taken, gets a new processor.
        next(null);
    }

    /**
     * Called whenever a batch is produced and ran by the executor service,
     * signals that current processor is no longer running.
     */
    void next(BatchProcessor callingProcessor) {
        //now, the next processor can be scheduled
        processor = null;
        if (!dataQueue.isEmpty()) {
            scheduleProcessor(callingProcessor);
        }
    }

    /**
     * Retrieves the next batch to be processed from the queue with a size that doesn't exceed
     * the maximum batch size that is specified with construction
     * @return next batch of messages
     */
    List<D> nextBatch() {
        List<D> data = new ArrayList();
        // Stops at maxBatchSize; with 250 queued and size 100 the batches are 100, 100 and 50.
        while (!dataQueue.isEmpty() && data.size() < maxBatchSize) {
            data.add(dataQueue.poll());
        }
        return data;
    }
}
