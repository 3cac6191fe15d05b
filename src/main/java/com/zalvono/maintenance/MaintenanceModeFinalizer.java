package com.zalvono.maintenance;

/**
 * A hook that runs when maintenance mode is done, before the server loads its main module.
 */
public interface MaintenanceModeFinalizer {
  /**
   * Declared to throw any exception, so callers must handle checked ones too.
   */
  void run() throws Exception;
}
