package almerix.utility.concurrent.worker.batch;

import java.util.List;
import java.util.function.Function;

/**
 * Synchronous batch: applies the function, reports the result or error and releases the processor
 * on this thread.
 */
class BatchTask<D, V> {

    /**
     * The batch of data to be processed
     */
    protected final List<D> data;
    /**
     * Function to process the data
     */
    protected final Function<List<D>, V> func;
    /**
     * Callback reference for notifying task completions
     */
    protected final BaseBatchWorkerCallback callback;

    /**
     * Creates a simple batch task for executing a task in batches
     *
     * @param data data to be processed
     * @param func data pocessing function
     * @param callback callback for batch completion
     */
    BatchTask(List<D> data, Function<List<D>, V> func, BaseBatchWorkerCallback callback) {
        this.data = data;
        this.func = func;
        this.callback = callback;
    }

    /**
     * Executes the task
     *
     * @param processor Asociated task producer
     * @return whether the execution was succesful
     */
    boolean execute(BatchProcessor processor) {
        try {
            V result = func.apply(data);
            // If the callback throws, it is called a second time with that throwable from the
            // catch.
            callback.batchProcessed(processor.getWorker(), data, result, null);
        } catch (Throwable e) {
            //delegate exception
            callback.batchProcessed(processor.getWorker(), data, null, e);
            return true;
        } finally {
            //no matter what happens  next batch is processed
            processor.next();
        }
        return true;
    }
}
