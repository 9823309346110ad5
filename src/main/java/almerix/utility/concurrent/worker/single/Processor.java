package almerix.utility.concurrent.worker.single;

import java.util.function.Function;

class Processor<D, V, T extends Task<D, V>, HF extends BaseHandlerFactory<D, V>> implements Runnable {

  private final BaseSharedExecutorWorker<D, V, T, HF> worker;
  private final BaseHandlerFactory<D, V> defaultFuncSupplier;

  public Processor(BaseSharedExecutorWorker<D, V, T, HF> worker,
                   BaseHandlerFactory<D, V> defaultFuncSupplier) {
    this.worker = worker;
    this.defaultFuncSupplier = defaultFuncSupplier;
  }


  /**
   * Runs at most one task from the head of the queue. A task is removed only once a handler for it
   * is known.
   */
  @Override
  public void run() {
    // this is the current state of the worker
    Function<D, V> beforeDefaultHandler = worker.getDefaultHandler();
    HF beforeHandlerFactory = worker.getHandlerFactory();

    Task<D, V> task = worker.peek();
    Function<D, V> func = null;
    if (task != null) {
      func = task.getFunc();
      if (func == null) {
        func = defaultFuncSupplier.getHandler(task.getData());
        task.setFunc(func);
      }
      if (func != null) {
        // The task is removed before it executes, so a second run cannot take the same task.
        worker.remove(task);
        task.execute(this);
      } else {
        // The task stays queued. The processor continues only if a handler appeared during this
        // run; otherwise the worker goes idle until the next submit.
        boolean handlerSet =
            // before there was no default handler to begin with
            (beforeDefaultHandler == null
                && beforeHandlerFactory == null)
                &&
                // but now known default handler
                (worker.getDefaultHandler() != null
                    || worker.getHandlerFactory() != null);

        if (handlerSet) {
          next();
        } else {
          worker.processorDone();
        }
      }
    } else {
      // A task that arrived after the empty peek gets a processor, since its submit found the
      // slot still taken.
      next();
    }
  }

  public void next() {
    worker.next(this);
  }
}
