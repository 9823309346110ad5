/*
 * Builds the BatchTask that a BatchProcessor executes for each drained batch.
 */
package almerix.utility.concurrent.worker.batch;

import java.util.List;
import java.util.function.Function;

@FunctionalInterface
interface BatchTaskProducer<D,V> {
    BatchTask<D, V> produce(List<D> data, Function<List<D>, V> handler);
}
