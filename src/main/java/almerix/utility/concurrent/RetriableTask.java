package almerix.utility.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Runs execute() on an executor and resubmits itself after a delay until the result compares equal
 * to the expected value or the retries run out; the first run does not count as a retry.
 */
public abstract class RetriableTask<T extends Comparable<T>> implements Callable<T> {
    private AtomicInteger numRetries;
    private int retryInterval;
    private boolean randomizingInterval = false;
    private int randomizingRangeLower;
    private int randomizingRangeUpper;
    private T expected;
    private ExecutorService es;
    /**
     * Future of the most recent submission; it is replaced on every retry, so readers must re-read
     * it.
     */
    private volatile Future<T> cf;
    private static final AtomicReferenceFieldUpdater<RetriableTask, Future> CF =
            AtomicReferenceFieldUpdater.newUpdater(RetriableTask.class, Future.class, "cf");
    private boolean started;
    private volatile boolean done;
    private volatile boolean cancelled;
    private RetryListener retryListener;
    private int totalRetries;
    private volatile T lastResult;

    /**
     * Future handed to callers; its get() and isDone() follow the whole retry sequence instead of
     * a single run.
     */
    private class RetriableFuture extends FutureTask<T> {

        public RetriableFuture(Callable<T> callable) {
            super(callable);
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            return getResult();
        }

        @Override
        public T get(long timeOut, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return getResult(timeOut, unit);
        }

        @Override
        public boolean cancel(boolean interrupted) {
            // A finished sequence cannot be cancelled; otherwise the flag stops getResult loops
            // and only the current submission is cancelled.
            if (done) {
                return false;
            } else {
                cancelled = true;
                // The retry already chained from call() still runs, because cancelled is not
                // checked there.
                if (cf != null) {
                    return cf.cancel(interrupted);
                } else {
                    //doesn't matter
                    return true;
                }
            }

        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Creates a new Retriable Task for a given {@link ExecutorService}
     * @param numRetries Number of retries retriable task will send in an attempt to finish the task.
     * @param retryInterval Retry interval in milliseconds
     * @param expected Result that finishes the retriable task without further retries.
     * @param es Executor service where asynchronous execution to be done.
     */
    public RetriableTask(int numRetries, int retryInterval, T expected, ExecutorService es) {
        // Kept so retries used can be computed as totalRetries minus what remains.
        this.totalRetries = numRetries;
        this.numRetries = new AtomicInteger(numRetries);
        this.retryInterval = retryInterval;
        this.expected = expected;
        this.es = es;
        this.started = false;
        this.done = false;
        this.cancelled = false;
        this.lastResult = null;
    }

    /**
     * Submit task to the thread pool immediately or on a given delay (scheduled thread pool)
     *
     * @param delay Interval in milliseconds till submitting task in ScheduledExecutorService. Will have no effect if
     *              retriable task was created for a non-scheduled thread pool.
     * @return the future of the submitted task
     */
    private Future<T> submitTask(long delay) {
        // Only a scheduled executor honours the delay; a plain executor runs the task as soon as
        // it can, and a run that resubmits before this call returns keeps its newer future.
        Future<T> before = this.cf;
        Future<T> submitted;
        if (es instanceof ScheduledExecutorService) {
            submitted = ((ScheduledExecutorService) es).schedule(this, delay, TimeUnit.MILLISECONDS);
        } else {
            submitted = es.submit(this);
        }
        CF.compareAndSet(this, before, submitted);

        return cf;
    }

    /**
     * Starts the retriable task asynchronously on a separate thread.
     * @param initialDelay Delay before task starts and submitted to the executor service in milliseconds.
     *                     Does not have an effect if retriable task was created using an immediate executor
     * @return A future containing the result that retrial operation satisfying the expectations.
     */
    public Future<T> start(long initialDelay) {
        submitTask(initialDelay);
        // Set after submission, so a getResult call racing with start() may see false and return
        // null.
        started = true;
        // The wrapped callable is never run by this future; it only exposes get and cancel.
        return new RetriableFuture(this);

    }

    /**
     * Executes the abstract task once, resubmits it if the result doesn't match and retries remain,
     * and returns the result.
     * @return Result of this execution.
     * @throws Exception If {@link #execute() } throws an exception.
     */
    @Override
    public final T call() throws Exception {
        if (retryListener != null) {
            retryListener.onBeforeRetry(this);
        }
        T _lastResult;
        try {
            _lastResult = execute();
        } catch (RuntimeException e) {
            // A run that throws ends the task as failed.
            this.done = true;
            if (retryListener != null) {
                retryListener.onFail(this);
            }
            throw e;
        }
        this.lastResult = _lastResult;

        if (retryListener != null) {
            retryListener.onAfterRetry(this);
        }

        // Reference equality covers both being null; otherwise compareTo decides, so a null
        // expected with a non-null result needs compareTo to accept null.
        boolean resultMatch = ((_lastResult == this.expected) || (_lastResult != null && _lastResult.compareTo(expected) == 0));
        // With numRetries 3 there are four executions at most: the first run plus three retries.
        boolean _done = (this.numRetries.get() <= 0) || resultMatch;

        // Written before the resubmit below so waiters see done before the last future completes.
        this.done = _done;
        if (_done) {
            if (retryListener != null) {
                if (resultMatch)
                    retryListener.onSuccess(this);
                else
                    retryListener.onFail(this);
            }

        } else {
            // Decremented before resubmitting, so getNumRetriesSubmited counts the retry that is
            // about to be scheduled.
            this.numRetries.decrementAndGet();
            // an empty range falls back to its lower bound
            int _retryInterval = randomizingInterval
                    ? (randomizingRangeUpper > randomizingRangeLower ? ThreadLocalRandom.current().nextInt(randomizingRangeLower, randomizingRangeUpper) : randomizingRangeLower)
                    : retryInterval;
            this.submitTask(_retryInterval);
        }

        // Returned from every run, so a waiter may receive an intermediate result of the current
        // future and loop again; once done, the waiter takes lastResult instead.
        return this.lastResult;

    }

    /**
     * Gets the result of async execution of the retriable task. Blocks current thread if
     * execution is not finished and/or number or retries are not exhausted.
     * @return Result of the operation or null if operation is cancelled
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private T getResult() throws InterruptedException, ExecutionException {
        // Returns null when not started or already cancelled.
        T value = null;
        if (started && !cancelled) {
            if (!cancelled) {
                // Each pass waits on the current submission's future; the loop goes on while later
                // retries are scheduled.
                do {
                    value = cf.get();

                } while (!done && !cancelled);
            }
            return done ? lastResult : value;
        }
        return null;
    }

    /**
     * Gets the result of async execution of the retriable task. Blocks current thread if
     * execution is not finished and/or number of retries are not exhausted and/or timeout is not over.
     * @param timeOut wait until <code>timeout</code>
     * @param unit timeout unit
     * @return Result of the operation or null if operation is cancelled
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException If timeout is reached and if execution is not finished and/or number of retries is not exhausted
     */
    private T getResult(long timeOut, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        T value = null;
        if (started && !cancelled) {
            if (!cancelled) {
                // Budget is converted to milliseconds once and shared across all retries.
                timeOut = unit.toMillis(timeOut);
                do {
                    long start = System.currentTimeMillis();
                    value = cf.get(timeOut, TimeUnit.MILLISECONDS);
                    long end = System.currentTimeMillis();
                    long waitedTime = (end - start);
                    //next successive wait timeout is reduced by the amount of time that we waited for the input
                    timeOut = timeOut - waitedTime;
                    // With 1000 ms budget and a run taking 1200 ms the budget becomes -200 and the
                    // wait ends here unless done.
                    if (timeOut <= 0 && (!done && !cancelled)) {
                        throw new TimeoutException("A retriable task cannot complete before timeout");
                    }
                } while (!done && !cancelled);
            }
            return done ? lastResult : value;
        }
        return null;
    }

    /**
     * Sets a retry listener to receive retry callbacks. Retry listener call backs are invoked
     * by the thread that executes the task.
     * @param l
     */
    public void setRetryListener(RetryListener l) {
        this.retryListener = l;
    }

    public void removeRetryListener() {
        this.retryListener = null;
    }

    /**
     * Checks if the task has been retried at least once and is not done yet.
     * @return true if the task is retrying, false otherwise
     */
    public boolean isRetrying() {
        // False before the first retry and after completion.
        return this.numRetries.get() < this.totalRetries && !this.done;
    }

    /**
     * Checks if the task has started
     * @return true if the task has started, false otherwise
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Returns the number of retries submitted so far.
     * @return number of retries submitted so far.
     */
    public int getNumRetriesSubmited() {
        return this.totalRetries - this.numRetries.get();
    }

    /**
     * Last result returned by the {@link #execute() } method;
     * @return Result of the last invocation of {@link #execute() } method or null if no result is yet available
     */
    public T getLastResult() {
        return lastResult;
    }

    /**
     * Expected result of the retriable task in order to consider it successfully resolved.
     * @return Expected result of {@link #execute() } in order to consider retriable task as done.
     */
    public T getExpectedResult() {
        return expected;
    }

    /**
     * Actual operation asynchronously performed with retries and compared against a user given expected result.
     * @return The result of execution
     */
    public abstract T execute();

    /**
     * Checks if interval between ticks is randomized between upper and lower bounds.
     * @return True if randomized interval is enabled, false otherwise.
     */
    public boolean isRandomizingInterval() {
        return randomizingInterval;
    }

    /**
     * Enable randomized interval between ticks.
     * @param randomizingInterval
     */
    public void setRandomizingInterval(boolean randomizingInterval) {
        this.randomizingInterval = randomizingInterval;
    }

    /**
     * Specifies a range for the time interval between ticks so that retriable task will randomly tick within this range.
     * Will have no effect if {@link #setRandomizingInterval(boolean) } was called with <code>false</code> or {@link #setRandomizingInterval(boolean) }
     * was not called.
     * @param lower Lower bound of the interval range.
     * @param upper Upper bound of the interval range.
     * @return True of range is specified successfully, false otherwise.
     */
    public boolean setRandomizingIntervalRange(int lower, int upper) {
        // Must be called after enabling randomisation; a range with upper below lower is rejected
        // and earlier bounds remain.
        if (!randomizingInterval || upper < lower) {
            return false;
        }
        this.randomizingRangeLower = lower;
        this.randomizingRangeUpper = upper;
        return true;
    }
}
