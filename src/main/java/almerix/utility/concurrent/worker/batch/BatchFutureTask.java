package almerix.utility.concurrent.worker.batch;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Task whose handler returns a future; when the processor is released depends on waitOnFuture.
 */
class BatchFutureTask<D, V> extends BatchTask<D, CompletableFuture<V>> {

    private final boolean waitOnFuture;

    /**
     * Used by {@link SharedExecutorBatchFutureWorker}
     *
     * @param data data
     * @param func batch processor function
     * @param callback callback
     * @param waitOnFuture Once set to true, enforces the batch processor to wait the future
     * task to complete and results available before processing the next batch message. False allows processors to
     * schedule in parallel while they are processed asynchronously. Caution, will process each batch
     * as soon as they are runned by the thread pool.
     */
    public BatchFutureTask(List<D> data, Function<List<D>, CompletableFuture<V>> func, BaseBatchWorkerCallback callback, boolean waitOnFuture) {
        super(data, func, callback);
        this.waitOnFuture = waitOnFuture;
    }

    @Override
    boolean execute(BatchProcessor processor) {
        try {
            // A throw here, before any future exists, goes to the catch block, which reports and
            // releases in its place.
            CompletableFuture<V> result = func.apply(data);
            //if desired configuration is to process the next batch only when
            //current process is done, wait for current to complete
            result.whenComplete((u, t) -> {
                try {
                    callback.batchProcessed(processor.getWorker(), data, u, t);
                } finally {
                    // Releasing in finally keeps the worker from stalling if the callback throws.
                    if (waitOnFuture) {
                        //next batch is processed
                        processor.next();
                    }
                }
            });
        } catch (Throwable e) {
            try {
                callback.batchProcessed(processor.getWorker(), data, null, e);
            } finally {
                //no future to wait on, release the processor
                if (waitOnFuture) {
                    processor.next();
                }
            }
            return true;
        } finally {
            //if finished, set free for next processor
            if (!waitOnFuture) {
                //next batch is processed
                processor.next();
            }
        }
        return true;
    }
}
