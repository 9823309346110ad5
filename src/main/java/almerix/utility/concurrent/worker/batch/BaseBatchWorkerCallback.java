package almerix.utility.concurrent.worker.batch;

import java.util.List;

/**
 * Called once per batch, after the processing function returns or its future completes; throwable
 * is set and result null on failure.
 */
@FunctionalInterface
interface BaseBatchWorkerCallback<D, V, W extends BaseSharedExecutorBatchWorker> {

    /**
     * Notifies whenever a batch is processed by its owning worker thread.
     * @param worker associated worker
     * @param data data that is processed
     * @param result result
     * @param throwable exception
     */
    void batchProcessed(W worker, List<D> data, V result, Throwable throwable);
}
