/*
 * Picks the handler function to use for one data item.
 */
package almerix.utility.concurrent.worker.single;

import java.util.function.Function;

@FunctionalInterface
interface BaseHandlerFactory<D, V> {
  Function<D, V> getHandler(D data);
}
