/*
 * A Guice singleton holding one map of futures keyed by name, created on first request;
 * clearFutures empties the existing map and leaves it in place.
 */
package com.zalvono.maintenance;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

@Singleton
public class MaintenanceModeSingleton {

  private Map<String, Future<?>> futures;

  public void clearFutures() {
    if (futures != null) {
      futures.clear();
    }
  }

  public Map<String, Future<?>> getMaintenanceModeFutures() {
    if (futures == null) {
      futures = new HashMap<>();
    }

    return futures;
  }
}
