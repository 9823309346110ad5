/*
 * Tests RetriableTask, which reruns execute until it returns the expected value or its retries run
 * out. The task reports each step to a RetryListener, and accepts a randomized interval range only
 * once randomizing is on and the range is ordered. Its future's get returns the expected or last
 * result, a timed get can time out, and after cancel get returns null. Each test uses its own
 * two-thread scheduler, which is stopped afterwards.
 */
package almerix.callers;

import static org.junit.jupiter.api.Assertions.*;

import almerix.utility.concurrent.RetriableTask;
import almerix.utility.concurrent.RetryListener;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RetriableTaskTest {

    private final ScheduledExecutorService ses = Executors.newScheduledThreadPool(2);

    @AfterEach
    void shutdown() {
        ses.shutdownNow();
    }

    /** Counts its runs; each run returns the count. */
    private RetriableTask<Integer> counting(int numRetries, int retryInterval, int expected) {
        // Run n returns n, so an expected value k arrives on run k.
        AtomicInteger runs = new AtomicInteger();
        return new RetriableTask<>(numRetries, retryInterval, expected, ses) {
            @Override
            public Integer execute() {
                return runs.incrementAndGet();
            }
        };
    }

    /**
     * The listener counts onBeforeRetry calls and records how the task ended. end is volatile
     * because the callbacks run on scheduler threads.
     */
    private static class Outcome implements RetryListener {
        final AtomicInteger before = new AtomicInteger();
        volatile String end;

        public void onBeforeRetry(RetriableTask<?> rt) { before.incrementAndGet(); }
        public void onAfterRetry(RetriableTask<?> rt) { }
        public void onSuccess(RetriableTask<?> rt) { end = "success"; }
        public void onFail(RetriableTask<?> rt) { end = "fail"; }
    }

    @Test
    void getWaitsForTheExpectedResult() throws Exception {
        RetriableTask<Integer> task = counting(5, 10, 3);
        Outcome outcome = new Outcome();
        task.setRetryListener(outcome);
        // A range is rejected while randomizing is off, and also when min exceeds max. Only 5..20
        // with randomizing on is accepted.
        assertFalse(task.setRandomizingIntervalRange(5, 20));
        task.setRandomizingInterval(true);
        assertFalse(task.setRandomizingIntervalRange(20, 5));
        assertTrue(task.setRandomizingIntervalRange(5, 20));

        // start(0) starts with no delay, and the expected 3 comes on the third run. By that point
        // the listener has seen three before-retry calls, and two retries were submitted.
        assertEquals(3, task.start(0).get());
        assertEquals("success", outcome.end);
        assertEquals(3, outcome.before.get());
        assertEquals(2, task.getNumRetriesSubmited());
    }

    @Test
    void getGivesTheExpectedResultThatArrivedWhileTheWaiterWokeUp() throws Exception {
        // Each future hands its value over 200 ms late, as a waiter that wakes up slowly takes it.
        ScheduledThreadPoolExecutor slowWakeups = new ScheduledThreadPoolExecutor(2) {
            @Override
            @SuppressWarnings("unchecked")
            protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable, RunnableScheduledFuture<V> future) {
                return (RunnableScheduledFuture<V>) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {RunnableScheduledFuture.class}, (proxy, method, args) -> {
                            Object result = method.invoke(future, args);
                            if (method.getName().equals("get")) {
                                Thread.sleep(200);
                            }
                            return result;
                        });
            }
        };
        AtomicInteger runs = new AtomicInteger();
        RetriableTask<Integer> task = new RetriableTask<>(3, 50, 2, slowWakeups) {
            @Override
            public Integer execute() {
                // The first run is held 100 ms and returns 1, not the expected 2. The retry 50 ms
                // later returns 2 while the waiter is still inside a delayed get.
                if (runs.get() == 0) {
                    LockSupport.parkNanos(100_000_000L);
                }
                return runs.incrementAndGet();
            }
        };

        // get must still yield 2, not the stale 1.
        assertEquals(2, task.start(0).get());
        slowWakeups.shutdownNow();
    }

    @Test
    void usedUpRetriesGiveTheLastResult() throws Exception {
        // The expected value 100 never comes. Two retries mean three runs, so get returns the last
        // result, 3, and the listener ends with fail.
        RetriableTask<Integer> task = counting(2, 10, 100);
        Outcome outcome = new Outcome();
        task.setRetryListener(outcome);

        assertEquals(3, task.start(0).get(5, TimeUnit.SECONDS));
        assertEquals("fail", outcome.end);
    }

    @Test
    void getTimesOutAndCancelStopsWaiting() throws Exception {
        // The expected -1 is never returned, and 1000 retries 50 ms apart keep the task running
        // long past the 120 ms timed get.
        RetriableTask<Integer> task = counting(1000, 50, -1);
        Future<Integer> future = task.start(0);

        assertThrows(TimeoutException.class, () -> future.get(120, TimeUnit.MILLISECONDS));
        // After cancel with interruption, the future reports cancelled but not done, and get
        // returns null without waiting.
        future.cancel(true);
        assertTrue(future.isCancelled());
        assertFalse(future.isDone());
        assertNull(future.get());
    }
}
