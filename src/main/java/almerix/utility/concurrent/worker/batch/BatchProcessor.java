package almerix.utility.concurrent.worker.batch;

import java.util.List;
import java.util.function.Function;

/**
 * One run takes one batch from the worker and executes it; the task must call next() to free the
 * worker's single processor slot.
 */
class BatchProcessor<D,V> implements Runnable{
    private final BaseSharedExecutorBatchWorker<D,V> worker;
    private final BatchTaskProducer<D,V> taskProducer;

    /**
     * Creates a new batch processor task
     * @param worker Worker to run this processor
     * @param taskProducer task produced by this batch processor
     */
    public BatchProcessor(BaseSharedExecutorBatchWorker<D,V> worker, BatchTaskProducer<D,V> taskProducer) {
        this.worker = worker;
        this.taskProducer = taskProducer;
    }

    /**
     * Safely runs the batch processor
     */
    @Override
    public void run() {
        //safe to use, volatile
        Function<List<D>,V> handler = worker.getDefaultHandler();

        //use this thread to produce the next batch, cause we don't have constraint
        //invoked from the executor threads
        List<D> data = worker.nextBatch();
        // An empty queue ends the chain; otherwise the task, not this method, releases the slot.
        if(!data.isEmpty()) {
            BatchTask task = taskProducer.produce(data,handler);
            task.execute(this);
        } else {
            worker.processorDone();
        }
    }

    /**
     * Marks the current processors's run as done, every batch processor must call
     * this method when it is done with it's task for successful callbacks and corret processor handling or scheduling
     */
    public void next(){
        worker.next(this);
    }

    /**
     * Owner of this processor
     * @return worker of the task
     */
    public BaseSharedExecutorBatchWorker<D,V> getWorker(){
        return worker;
    }
}
