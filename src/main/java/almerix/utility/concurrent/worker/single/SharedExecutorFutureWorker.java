/*
 * Queues messages for handling on a shared executor, each through a handler that returns a
 * CompletableFuture, and gives the caller a future for the result. A submission wraps the message,
 * its handler if any, a fresh result future and the waitOnFuture flag in a FutureTask, queues it
 * and asks the inherited scheduleProcessor to run. Tasks submitted without a handler get one at
 * processing time, and getHandler resolves it from the handler factory first and the default
 * handler second.
 */
package almerix.utility.concurrent.worker.single;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

public class SharedExecutorFutureWorker<T, U> extends BaseSharedExecutorWorker<T, CompletableFuture<U>, FutureTask<T, U>, SharedExecutorFutureWorker.HandlerFactory<T, U>> {

    /**
     * Handed unchanged to every FutureTask this worker creates; the one-argument constructor sets
     * it to true.
     */
    private final boolean waitOnFuture;

    public SharedExecutorFutureWorker(ScheduledExecutorService executor) {
        this(executor, new ConcurrentLinkedQueue<>(), null, null, true);
    }

    public SharedExecutorFutureWorker(ScheduledExecutorService executor, Function<T, CompletableFuture<U>> defaultHandler, boolean waitOnFuture) {
        this(executor, new ConcurrentLinkedQueue<>(), defaultHandler, null, waitOnFuture);
    }

    public SharedExecutorFutureWorker(ScheduledExecutorService executor, HandlerFactory<T, U> handlerFactory, boolean waitOnFuture) {
        this(executor, new ConcurrentLinkedQueue<>(), null, handlerFactory, waitOnFuture);
    }

    public SharedExecutorFutureWorker(ScheduledExecutorService executor,
                                      Function<T, CompletableFuture<U>> defaultHandler,
                                      HandlerFactory<T, U> handlerFactory,
                                      boolean waitOnFuture) {
        this(executor, new ConcurrentLinkedQueue<>(), defaultHandler, handlerFactory, waitOnFuture);
    }

    /**
     * Package-private so subclasses in this package can pass an ordered queue, as the priority
     * worker does.
     */
    SharedExecutorFutureWorker(ScheduledExecutorService executor,
                               Queue<FutureTask<T, U>> taskQueue,
                               Function<T, CompletableFuture<U>> defaultHandler,
                               HandlerFactory<T, U> handlerFactory,
                               boolean waitOnFuture) {
        super(executor, taskQueue, defaultHandler, handlerFactory);
        this.defaultHandler = defaultHandler;
        this.handlerFactory = handlerFactory;
        this.waitOnFuture = waitOnFuture;
    }


    public CompletableFuture<U> submit(T message, Function<T, CompletableFuture<U>> handler) {
        return submit(message, handler, false);
    }


    public CompletableFuture<U> submit(T message) {
        // No handler is stored on the task; one is looked up when the task is processed.
        return submit(message, null, true);
    }

    @Override
    public Function<T, CompletableFuture<U>> getHandler(T data) {
        // Each field is read once, so one call works from a single consistent pair even if a
        // setter runs meanwhile.
        HandlerFactory<T, U> currentHF = handlerFactory;
        Function<T, CompletableFuture<U>> currentDH = defaultHandler;

        Function<T, CompletableFuture<U>> result = null;
        // A factory, when present, wins outright: if it returns null the default handler is not
        // tried and the result is null.
        if (currentHF != null) {
            result = currentHF.getHandler(data);
        } else if (currentDH != null) {
            result = currentDH;
        }
        return result;
    }

    private CompletableFuture<U> submit(T message, Function<T, CompletableFuture<U>> handler, boolean allowNullHandler) {
        // Handler is checked before message, so submit(null, null) through the two-argument
        // overload reports the missing handler.
        if (handler == null && !allowNullHandler) {
            throw new IllegalArgumentException("handler cannot be null.");
        }

        if (message == null) {
            throw new IllegalArgumentException("message cannot be null.");
        }

        CompletableFuture<U> taskResult = new CompletableFuture<>();
        FutureTask<T, U> newTask = new FutureTask<>(message, handler, taskResult, waitOnFuture);
        // The task is queued before scheduling, so the processor that scheduleProcessor starts can
        // already find it.
        taskQueue.offer(newTask);
        scheduleProcessor(null);

        return taskResult;
    }


    public interface HandlerFactory<T, U> extends BaseHandlerFactory<T, CompletableFuture<U>> {
        @Override
        Function<T, CompletableFuture<U>> getHandler(T data);
    }
}
