package almerix.utility.concurrent.worker.single;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * One message with its handler, or null until the processor picks one, and the future handed to
 * the caller.
 */
class Task<D, V> {

    protected final D data;
    /**
     * Volatile because the processor may set the handler on another thread after the task was
     * queued.
     */
    protected volatile Function<D, V> func;
    protected final CompletableFuture<V> result;

    Task(D data, Function<D, V> func, CompletableFuture<V> result) {
        this.data = data;
        this.func = func;
        this.result = result;
    }

    D getData() {
        return data;
    }

    Function<D, V> getFunc() {
        return func;
    }

    void setFunc(Function<D, V> func) {
        this.func = func;
    }

    /**
     * Applies the handler and completes the future with its result, or exceptionally with what it
     * threw; then the processor goes on to the next task.
     */
    void execute(Processor<D, V, ?, ?> processor) {
        try {
            result.complete(func.apply(data));
        } catch (Throwable e) {
            result.completeExceptionally(e);
        } finally {
            processor.next();
        }
    }
}
