/*
 * Routes messages by stream id to one SharedExecutorWorker per stream, so each stream's messages
 * go through their own worker and queue while all workers share one executor. A worker is created
 * on the first submit for its id and is never removed, so getTotalStreams counts every stream id
 * submitted so far. Setting or removing the default handler or handler factory updates the group's
 * own field and every existing worker. These setters, like worker creation, run under the group's
 * monitor, so no worker ends up missing a change.
 */
package almerix.utility.concurrent.worker.single;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

public class SharedExecutorWorkerGroup<T, U> {

    protected final ScheduledExecutorService executor;
    /**
     * Mutable and read by createNewWorker when a stream's first worker is built, so later streams
     * start with the latest value.
     */
    protected Function<T, U> defaultHandler;
    protected SharedExecutorWorker.HandlerFactory<T, U> handlerFactory;
    private final ConcurrentHashMap<String, SharedExecutorWorker<T, U>> workers;

    public SharedExecutorWorkerGroup(
            final ScheduledExecutorService executor) {

        this(executor, null, null);
    }

    public SharedExecutorWorkerGroup(
            final ScheduledExecutorService executor,
            final Function<T, U> defaultHandler) {

        this(executor, defaultHandler, null);
    }

    public SharedExecutorWorkerGroup(
            final ScheduledExecutorService executor,
            final SharedExecutorWorker.HandlerFactory<T, U> handlerFactory) {

        this(executor, null, handlerFactory);
    }

    public SharedExecutorWorkerGroup(
            final ScheduledExecutorService executor,
            final Function<T, U> defaultHandler,
            final SharedExecutorWorker.HandlerFactory<T, U> handlerFactory) {
        this.executor = executor;
        this.defaultHandler = defaultHandler;
        this.handlerFactory = handlerFactory;
        this.workers = new ConcurrentHashMap<>();
    }

    public CompletableFuture<U> submit(String streamId, T message, Function<T, U> handler) {
        // computeIfAbsent creates at most one worker per stream id even under concurrent submits,
        // so messages of one stream share one worker and its queue.
        // A new stream's worker is created under the group's lock, so a handler set meanwhile
        // reaches it.
        SharedExecutorWorker<T, U> worker = workers.get(streamId);
        // The lock-free get serves streams that already have a worker; the monitor is taken only
        // on a miss.
        if (worker == null) {
            synchronized (this) {
                worker = workers.computeIfAbsent(streamId, id -> createNewWorker(id));
            }
        }
        return worker.submit(message, handler);
    }

    public CompletableFuture<U> submit(String streamId, T t) {
        SharedExecutorWorker<T, U> worker = workers.get(streamId);
        if (worker == null) {
            synchronized (this) {
                worker = workers.computeIfAbsent(streamId, id -> createNewWorker(id));
            }
        }
        // No handler is passed, so the worker falls back to its factory or default handler and
        // fails the call if neither is set.
        return worker.submit(t);
    }

    public int clear(String streamId) {
        SharedExecutorWorker<T, U> worker = workers.get(streamId);
        if (worker != null) {
            return worker.clear();
        }
        // -1 means no worker exists for this stream id, which is distinct from any count a
        // worker's clear returns.
        return -1;
    }

    public synchronized void setDefaultHandler(Function<T, U> defaultHandler) {
        // Null is rejected here; removeDefaultHandler is the way to unset it.
        if (defaultHandler == null) {
            throw new IllegalArgumentException("defaultHandler cannot be null.");
        } else {
            this.defaultHandler = defaultHandler;
            // The values are copied into a snapshot before the loop, so each worker present when
            // the lock was taken is updated exactly once.
            Set<SharedExecutorWorker<T, U>> allWorkers = new HashSet<>(workers.values());
            for (SharedExecutorWorker<T, U> worker : allWorkers) {
                worker.setDefaultHandler(defaultHandler);
            }
        }
    }

    public synchronized void removeDefaultHandler() {
        defaultHandler = null;
        Set<SharedExecutorWorker<T, U>> allWorkers = new HashSet<>(workers.values());
        for (SharedExecutorWorker<T, U> worker : allWorkers) {
            worker.removeDefaultHandler();
        }
    }

    public synchronized void setHandlerFactory(SharedExecutorWorker.HandlerFactory<T, U> handlerFactory) {
        if (handlerFactory == null) {
            throw new IllegalArgumentException("handlerFactory cannot be null.");
        } else {
            this.handlerFactory = handlerFactory;
            Set<SharedExecutorWorker<T, U>> allWorkers = new HashSet<>(workers.values());
            for (SharedExecutorWorker<T, U> worker : allWorkers) {
                worker.setHandlerFactory(handlerFactory);
            }
        }
    }

    /**
     * Workers keep their default handler if one is set, so with the factory gone they fall back to
     * it.
     */
    public synchronized void removeHandlerFactory() {
        handlerFactory = null;
        Set<SharedExecutorWorker<T, U>> allWorkers = new HashSet<>(workers.values());
        for (SharedExecutorWorker<T, U> worker : allWorkers) {
            worker.removeHandlerFactory();
        }
    }

    public int getTotalStreams() {
        return workers.size();
    }

    /**
     * The id is unused, and every worker gets the group's executor plus whatever handler and
     * factory the group holds now. Since submit calls this inside the synchronized block, it
     * cannot interleave with the setters.
     */
    protected SharedExecutorWorker<T, U> createNewWorker(String id) {
        return new SharedExecutorWorker<>(executor, defaultHandler, handlerFactory);
    }
}
