package almerix.utility.concurrent.worker.single;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Task whose handler returns a future; the caller's future completes with it. With waitOnFuture
 * the next task starts only when the handler's future completes, without it at once.
 */
class FutureTask<T, U> extends Task<T, CompletableFuture<U>> {

    private final CompletableFuture<U> taskResult;
    private final boolean waitOnFuture;

    FutureTask(T data, Function<T, CompletableFuture<U>> func, CompletableFuture<U> taskResult, boolean waitOnFuture) {
        super(data, func, null);
        this.taskResult = taskResult;
        this.waitOnFuture = waitOnFuture;
    }

    @Override
    void execute(Processor<T, CompletableFuture<U>, ?, ?> processor) {
        try {
            // If the handler returns null, calling whenComplete throws, and the catch below fails
            // the caller's future.
            func.apply(data).whenComplete((u, t) -> {
                try {
                    if (t != null) {
                        taskResult.completeExceptionally(t);
                    } else {
                        taskResult.complete(u);
                    }
                } finally {
                    // In finally so that, when waiting on the future, the worker goes on even if
                    // completing the caller's future throws.
                    if (waitOnFuture) {
                        processor.next();
                    }
                }
            });
        } catch (Throwable e) {
            taskResult.completeExceptionally(e);
            // With waitOnFuture no callback was attached, so the next task has to be released
            // here.
            if (waitOnFuture) {
                processor.next();
            }
        } finally {
            // Without waitOnFuture, next runs as soon as the handler returns, while its future may
            // still be pending. Each path calls next exactly once.
            if (!waitOnFuture) {
                processor.next();
            }
        }
    }
}
