package almerix.utility.concurrent;

/**
 * Callbacks run on the executor thread running call(), once per execution for before and after,
 * and once at the end for success or fail.
 */
public interface RetryListener {
    /**
     * Called before executing the abstract retriable task within the call method.
     * @param rt
     */
    void onBeforeRetry(RetriableTask<?> rt);
    /**
     * Called after executing the abstract retriable task within the call method.
     * @param rt
     */
    void onAfterRetry(RetriableTask<?> rt);
    /**
     * Called when the retriable task's result matches the expected result
     * @param rt
     */
    void onSuccess(RetriableTask<?> rt);
    /**
     * Called when retriable tasks fails and exhausts it's retry count
     * @param rt
     */
    void onFail(RetriableTask<?> rt);
}
