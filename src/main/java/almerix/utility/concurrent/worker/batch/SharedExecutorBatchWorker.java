/*
 * Puts submitted messages on a queue and, after each non-empty submission, calls the inherited
 * scheduleProcessor so the shared executor picks them up. produce is the hook that turns a list of
 * messages and a handler into a BatchTask carrying this worker's callback.
 */
package almerix.utility.concurrent.worker.batch;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

public class SharedExecutorBatchWorker<T, U> extends BaseSharedExecutorBatchWorker<T, U> {

    /**
     * Uses a ConcurrentLinkedQueue, so many threads can add messages without locking.
     */
    public SharedExecutorBatchWorker(ScheduledExecutorService executor,
                                     Function<List<T>, U> defaultHandler,
                                     int maxBatchSize,
                                     BatchWorkerCallback<T, U> callback) {
        this(executor, new ConcurrentLinkedQueue<>(), defaultHandler, maxBatchSize, callback);
    }

    /**
     * Package-private so code in this package can supply a different queue implementation.
     */
    SharedExecutorBatchWorker(ScheduledExecutorService executor,
                              Queue<T> dataQueue,
                              Function<List<T>, U> defaultHandler,
                              int maxBatchSize,
                              BatchWorkerCallback<T, U> callback) {
        super(executor, dataQueue, defaultHandler, maxBatchSize, callback);
        this.defaultHandler = defaultHandler;
    }

    /**
     * Null is refused before anything is queued; each accepted message triggers a
     * scheduleProcessor call.
     */
    public void submit(T message) {
        if (message == null) {
            throw new IllegalArgumentException("message cannot be null.");
        }

        dataQueue.offer(message);
        scheduleProcessor(null);
    }

    public void submit(List<T> messages) {
        if (messages == null) {
            throw new IllegalArgumentException("messages cannot be null.");
        }
        // An empty list is accepted but queues and schedules nothing; only the list reference is
        // null-checked, and its elements go straight to the queue.
        if (!messages.isEmpty()) {
            dataQueue.addAll(messages);
            scheduleProcessor(null);
        }
    }

    @Override
    public BatchTask<T, U> produce(List<T> data, Function<List<T>, U> handler) {
        // Every task shares the one callback given at construction.
        return new BatchTask<>(data, handler, batchWorkerCallback);
    }


    /**
     * Pins the worker type parameter of BaseBatchWorkerCallback to this class.
     */
    @FunctionalInterface
    public interface BatchWorkerCallback<T, U> extends BaseBatchWorkerCallback<T, U, SharedExecutorBatchWorker<T, U>> {

    }
}
