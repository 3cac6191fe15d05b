package com.zalvono.maintenance;

import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * An executor service that is built on first use, and can be built anew after a reset.
 */
public class ExecutorServiceDelegate<T extends ExecutorService> {
  private final Supplier<T> supplier;

  private T executorService;

  public ExecutorServiceDelegate(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  public synchronized T get() {
    if (executorService == null) {
      executorService = supplier.get();
    }

    return executorService;
  }

  /**
   * The next get() builds a fresh executor from the supplier.
   */
  public synchronized void reset() {
    shutdownNow();
    executorService = null;
  }

  /**
   * The reference is kept, so get() still returns the stopped executor until reset().
   */
  public synchronized void shutdownNow() {
    if (executorService != null) {
      executorService.shutdownNow();
    }
  }
}
