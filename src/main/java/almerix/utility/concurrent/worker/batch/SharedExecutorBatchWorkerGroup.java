/*
 * Routes messages to one batch worker per stream id, creating each worker on first use with the
 * group's executor, handler, batch size and callback. Every worker has its own queue but runs on
 * the same executor. Nothing here removes a worker, so clear empties a stream but keeps its entry.
 */
package almerix.utility.concurrent.worker.batch;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

public class SharedExecutorBatchWorkerGroup<T, U> {

  protected final ScheduledExecutorService executor;
  protected final Function<List<T>, U> defaultHandler;
  protected final int maxBatchSize;
  protected final SharedExecutorBatchWorker.BatchWorkerCallback<T, U> batchWorkerCallback;

  /**
   * Keyed by stream id; entries are added by computeIfAbsent and never removed in this class.
   */
  protected final ConcurrentHashMap<String, SharedExecutorBatchWorker<T, U>> workers;

  public SharedExecutorBatchWorkerGroup(ScheduledExecutorService executor,
                                        Function<List<T>, U> defaultHandler,
                                        int maxBatchSizePerWorker,
                                        SharedExecutorBatchWorker.BatchWorkerCallback<T, U> batchWorkerCallback) {
    this.executor = executor;
    this.defaultHandler = defaultHandler;
    this.batchWorkerCallback = batchWorkerCallback;

    workers = new ConcurrentHashMap<>();
    // The size applies to each worker separately, not to the group as a whole.
    maxBatchSize = maxBatchSizePerWorker;
  }

  public void submit(String streamId, T message) {
    // computeIfAbsent is atomic per key, so two first submissions for one stream share one worker.
    SharedExecutorBatchWorker<T, U> worker = workers.computeIfAbsent(streamId,
        id -> createNewWorker(id));
    worker.submit(message);
  }

  public void submit(String streamId, List<T> messages) {
    SharedExecutorBatchWorker<T, U> worker = workers.computeIfAbsent(streamId,
        id -> createNewWorker(id));
    worker.submit(messages);
  }

  public int clear(String streamId) {
    SharedExecutorBatchWorker<T, U> worker = workers.get(streamId);
    if (worker != null) {
      return worker.clear();
    } else {
      // -1 marks a stream id that has never been submitted to; otherwise the worker's own clear()
      // result is passed through.
      return -1;
    }
  }

  public int getTotalStreams() {
    // Counts every stream ever submitted to, cleared ones included.
    return workers.size();
  }

  /**
   * Ignores the id; protected so a subclass can return another worker type.
   */
  protected SharedExecutorBatchWorker<T, U> createNewWorker(String id) {
    return new SharedExecutorBatchWorker<>(executor, defaultHandler, maxBatchSize, batchWorkerCallback);
  }
}
