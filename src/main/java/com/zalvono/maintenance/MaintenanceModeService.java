/*
 * Finishes maintenance mode and holds a shared single-thread executor for maintenance work. done()
 * runs every bound finalizer, then hups the running main instance so it loads the main module,
 * clears the futures stored in the singleton, and clears the ResourceBundle cache. Finalizers are
 * optional setter injection, so the field stays null where none are bound.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;

import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintenance mode helper service.
 */
public class MaintenanceModeService {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeService.class);

  /**
   * Static and shared by every instance, on one daemon thread; resetForTestsOnly() is the only
   * place it is reset.
   */
  public static ExecutorServiceDelegate<ExecutorService> EXECUTOR_SERVICE = new ExecutorServiceDelegate<>(() -> Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "Maintenance Mode Executor Thread");
    t.setDaemon(true);
    return t;
  }));

  private final MaintenanceModeModules maintenanceModeModules;

  private final MaintenanceModeSingleton singleton;

  private Set<MaintenanceModeFinalizer> finalizers;

  @Inject
  public MaintenanceModeService(MaintenanceModeModules maintenanceModeModules, MaintenanceModeSingleton singleton) {
    this.maintenanceModeModules = maintenanceModeModules;
    this.singleton = singleton;
  }

  public static void resetForTestsOnly() {
    EXECUTOR_SERVICE.reset();
  }

  /**
   * Finalizers run before the hup so their work is done before the main module loads; a failing
   * finalizer is only logged, so the ones after it and the hup still run.
   */
  public void done() {
    if (finalizers != null) {
      finalizers.forEach(this::runFinalizer);
    }

    // HUP MVC to load the main module and eventually start the server.
    logger.debug("HUP the server and load the main Guice module, this should only occur once when exiting maintenance mode.");
    // getInstance() returns the static instance, which areWeDoneYet has already checked is
    // non-null before reaching this call.
    BaseMaintenanceModePrimeMain.getInstance().hup();

    logger.debug("Clear any remaining Maintenance Mode futures.");
    singleton.clearFutures();

    // Drops cached bundles so later message lookups load them again instead of reusing entries
    // cached during maintenance mode.
    ResourceBundle.clearCache();

    logger.debug("Done and done.");
  }

  /**
   * Allow finalizers to be set. This makes them optional, they will only exist where they are bound.
   *
   * @param finalizers the finalizers.
   */
  @Inject(optional = true)
  public void setFinalizers(Set<MaintenanceModeFinalizer> finalizers) {
    this.finalizers = finalizers;
  }

  /**
   * Only Exception is caught; an Error thrown by a finalizer still propagates out of done().
   */
  private void runFinalizer(MaintenanceModeFinalizer finalizer) {
    try {
      finalizer.run();
    } catch (Exception e) {
      logger.error("Finalizer [" + finalizer.getClass().getName() + "] failed.", e);
    }
  }
}
