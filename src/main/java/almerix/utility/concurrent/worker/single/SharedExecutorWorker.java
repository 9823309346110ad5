/*
 * Queues messages and runs each one's handler later on a shared ScheduledExecutorService,
 * returning a CompletableFuture for the result. Every public constructor feeds a fresh
 * ConcurrentLinkedQueue to the package-private one, which lets a caller supply its own queue. A
 * submit either names its own handler or leaves it null. A null handler is resolved through
 * getHandler, which prefers the handler factory over the default handler. Each accepted submit
 * builds a task holding the message, handler and future, queues it, then asks the base class to
 * schedule processing.
 */
package almerix.utility.concurrent.worker.single;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

/**
 * The worker takes messages to be handled and the handlers themselves.
 * This handler will be executed against the message at a later time
 * using a different thread from ExecutorService.
 */
public class SharedExecutorWorker<T, U> extends BaseSharedExecutorWorker<T, U, Task<T, U>, SharedExecutorWorker.HandlerFactory<T, U>> {

    public SharedExecutorWorker(ScheduledExecutorService executor) {
        this(executor, new ConcurrentLinkedQueue<>(), null, null);
    }

    public SharedExecutorWorker(ScheduledExecutorService executor,
                                Function<T, U> defaultHandler) {
        this(executor, new ConcurrentLinkedQueue<>(), defaultHandler, null);
    }

    public SharedExecutorWorker(ScheduledExecutorService executor,
                                HandlerFactory<T, U> handlerFactory) {
        this(executor, new ConcurrentLinkedQueue<>(), null, handlerFactory);
    }

    public SharedExecutorWorker(ScheduledExecutorService executor,
                                Function<T, U> defaultHandler,
                                HandlerFactory<T, U> handlerFactory) {
        this(executor, new ConcurrentLinkedQueue<>(), defaultHandler, handlerFactory);
    }

    SharedExecutorWorker(ScheduledExecutorService executor,
                         Queue<Task<T, U>> msgQueue,
                         Function<T, U> defaultHandler,
                         HandlerFactory<T, U> handlerFactory) {
        // The handler and factory are also stored in this worker's fields, which getHandler reads,
        // after the base constructor has received them.
        super(executor, msgQueue, defaultHandler, handlerFactory);
        this.defaultHandler = defaultHandler;
        this.handlerFactory = handlerFactory;
    }

    /**
     * An explicit handler is required here, so a null handler is rejected rather than falling back
     * to the default handler or factory.
     */
    public CompletableFuture<U> submit(T message, Function<T, U> handler) {
        return submit(message, handler, false);
    }

    /**
     * The task carries a null handler, so whether a handler exists is settled only when getHandler
     * runs, not at submit time.
     */
    public CompletableFuture<U> submit(T message) {
        return submit(message, null, true);
    }

    @Override
    public Function<T, U> getHandler(T data) {
        // Each field is read once into a local, so a concurrent set or remove between the null
        // check and its use cannot change the outcome. A factory wins even if it returns null for
        // this message; the result is null when neither is set.
        HandlerFactory<T, U> currentHF = handlerFactory;
        Function<T, U> currentDH = defaultHandler;
        Function<T, U> result = null;

        if (currentHF != null) {
            result = currentHF.getHandler(data);
        } else if (currentDH != null) {
            result = currentDH;
        }
        return result;
    }

    private CompletableFuture<U> submit(T message, Function<T, U> handler, boolean allowNullHandler) {
        // The handler is checked before the message, so a call with both missing reports the
        // handler.
        if (handler == null && !allowNullHandler) {
            throw new IllegalArgumentException("handler cannot be null.");
        }

        if (message == null) {
            throw new IllegalArgumentException("message cannot be null.");
        }

        CompletableFuture<U> taskResult = new CompletableFuture<>();
        Task<T, U> newTask = new Task<>(message, handler, taskResult);
        // The task is queued before scheduleProcessor is called, so it is already in the queue
        // when processing is requested.
        taskQueue.offer(newTask);
        scheduleProcessor(null);
        return taskResult;
    }

    public static interface HandlerFactory<T, U> extends BaseHandlerFactory<T, U> {
        Function<T, U> getHandler(T data);
    }
}
