/*
 * Keeps one future worker per stream id and keeps their handler settings in step with the group's.
 * Workers are created lazily on first submission, copying the group's current default handler,
 * handler factory and waitOnFuture flag. The setters and removers, which change a group field and
 * then push the change to every existing worker, and worker creation all hold the group's monitor,
 * so a stream's worker cannot miss an update made around the time it is created. Cleared streams
 * keep their worker.
 */
package almerix.utility.concurrent.worker.single;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

public class SharedExecutorFutureWorkerGroup<T, U> {

  protected final ScheduledExecutorService executor;
  /**
   * Mutable and not volatile; the group reads it in createNewWorker only while holding its own
   * monitor, which every writer also holds.
   */
  protected Function<T, CompletableFuture<U>> defaultHandler;
  protected SharedExecutorFutureWorker.HandlerFactory<T, U> handlerFactory;

  /**
   * Entries are only ever added in this class, through computeIfAbsent.
   */
  private final ConcurrentHashMap<String, SharedExecutorFutureWorker<T, U>> workers;

  /**
   * Fixed for the group; every worker gets the same value.
   */
  private final boolean waitOnFuture;

  /**
   * Without an explicit flag, waitOnFuture defaults to true.
   */
  public SharedExecutorFutureWorkerGroup(ScheduledExecutorService executor) {
    this(executor, null, null, true);
  }

  public SharedExecutorFutureWorkerGroup(ScheduledExecutorService executor, boolean waitOnFuture) {
    this(executor, null, null, waitOnFuture);
  }

  public SharedExecutorFutureWorkerGroup(ScheduledExecutorService executor,
                                         Function<T, CompletableFuture<U>> defaultHandler) {
    this(executor, defaultHandler, null, true);
  }

  public SharedExecutorFutureWorkerGroup(ScheduledExecutorService executor,
                                         Function<T, CompletableFuture<U>> defaultHandler,
                                         boolean waitOnFuture) {
    this(executor, defaultHandler, null, waitOnFuture);
  }

  public SharedExecutorFutureWorkerGroup(ScheduledExecutorService executor,
                                         SharedExecutorFutureWorker.HandlerFactory<T, U> handlerFactory,
                                         boolean waitOnFuture) {
    this(executor, null, handlerFactory, waitOnFuture);
  }

  public SharedExecutorFutureWorkerGroup(ScheduledExecutorService executor,
                                         Function<T, CompletableFuture<U>> defaultHandler,
                                         SharedExecutorFutureWorker.HandlerFactory<T, U> handlerFactory,
                                         boolean waitOnFuture) {
    this.executor = executor;
    this.defaultHandler = defaultHandler;
    this.handlerFactory = handlerFactory;
    workers = new ConcurrentHashMap<>();
    this.waitOnFuture = waitOnFuture;
  }

  public CompletableFuture<U> submit(String streamId, T message, Function<T, CompletableFuture<U>> handler) {
    // A new stream's worker is created under the group's lock, so a handler set meanwhile
    // reaches it.
    SharedExecutorFutureWorker<T, U> worker = workers.get(streamId);
    if (worker == null) {
      synchronized (this) {
        worker = workers.computeIfAbsent(streamId, id -> createNewWorker(id));
      }
    }
    return worker.submit(message, handler);
  }

  public CompletableFuture<U> submit(String streamId, T message) {
    // The unlocked get is the fast path for known streams; only a miss takes the lock, where
    // computeIfAbsent rechecks before creating.
    SharedExecutorFutureWorker<T, U> worker = workers.get(streamId);
    if (worker == null) {
      synchronized (this) {
        worker = workers.computeIfAbsent(streamId, id -> createNewWorker(id));
      }
    }
    // With no handler of its own, the task is served by whatever factory or default handler the
    // worker holds when it is processed.
    return worker.submit(message);
  }

  public int clear(String streamId) {
    SharedExecutorFutureWorker<T, U> worker = workers.get(streamId);
    if (worker != null) {
      return worker.clear();
    } else {
      // -1 means no worker exists for the stream id; clearing never removes the worker.
      return -1;
    }
  }

  /**
   * Null is rejected here; use removeDefaultHandler to clear it. A worker created after the loop
   * picks up the new field value.
   */
  public synchronized void setDefaultHandler(Function<T, CompletableFuture<U>> defaultHandler) {
    if (defaultHandler == null) {
      throw new IllegalArgumentException("defaultHandler cannot be null.");
    }
    this.defaultHandler = defaultHandler;
    // use a working copy of the worker set
    Set<SharedExecutorFutureWorker<T, U>> allWorkers = new HashSet<>(workers.values());
    for (SharedExecutorFutureWorker<T, U> worker : allWorkers) {
      worker.setDefaultHandler(defaultHandler);
    }
  }

  /**
   * Unlike the setters, removal takes no argument and is allowed even when nothing is set.
   */
  public synchronized void removeDefaultHandler() {
    this.defaultHandler = null;
    // use a working copy of the worker set
    Set<SharedExecutorFutureWorker<T, U>> allWorkers = new HashSet<>(workers.values());
    for (SharedExecutorFutureWorker<T, U> worker : allWorkers) {
      // Each worker drops only its default handler; a handler factory, if set, keeps serving
      // tasks.
      worker.removeDefaultHandler();
    }
  }

  public synchronized void setHandlerFactory(SharedExecutorFutureWorker.HandlerFactory<T, U> handlerFactory) {
    if (handlerFactory == null) {
      throw new IllegalArgumentException("handlerFactory cannot be null.");
    }
    // A factory takes precedence over a default handler in each worker's lookup, so while a
    // factory is set the default handler is not used.
    this.handlerFactory = handlerFactory;
    // use a working copy of the worker set
    Set<SharedExecutorFutureWorker<T, U>> allWorkers = new HashSet<>(workers.values());
    for (SharedExecutorFutureWorker<T, U> worker : allWorkers) {
      worker.setHandlerFactory(handlerFactory);
    }
  }

  public synchronized void removeHandlerFactory() {
    this.handlerFactory = null;
    // use a working copy of the worker set
    Set<SharedExecutorFutureWorker<T, U>> allWorkers = new HashSet<>(workers.values());
    for (SharedExecutorFutureWorker<T, U> worker : allWorkers) {
      worker.removeHandlerFactory();
    }
  }

  public int getTotalStreams() {
    // Counts every stream ever submitted to, cleared ones included.
    return workers.size();
  }

  /**
   * Called only from the submit paths while the group's monitor is held, so it sees the latest
   * handler fields.
   */
  protected SharedExecutorFutureWorker<T, U> createNewWorker(String id) {
    return new SharedExecutorFutureWorker<>(executor, defaultHandler, handlerFactory, waitOnFuture);
  }
}
