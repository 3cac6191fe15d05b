/*
 * Decides whether maintenance mode can end, and ends it. areWeDoneYet finds the running main
 * instance and its injector, reads the workflow's current stage, then checks database and search
 * status. If no stage remains it only shuts the executor down; if both statuses are ACTIVE it
 * calls MaintenanceModeService.done() and then shuts the executor down. Both methods lock on the
 * class, so getStage never runs during a check.
 */
package com.zalvono.maintenance;

import com.google.inject.Injector;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.SearchStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread safe helper.
 */
public class MaintenanceModeThreadSafeHelper {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeThreadSafeHelper.class);

  /**
   * Determine if things are all complete, if so, allow the service to exit maintenance mode.
   *
   * @param executorService The executor service to shutdown.
   * @return a boolean as to whether the maintenance mode process is complete.
   */
  public static synchronized boolean areWeDoneYet(ExecutorServiceDelegate<?> executorService) {
    try {

      BaseMaintenanceModePrimeMain instance = BaseMaintenanceModePrimeMain.getInstance();
      // With no instance the check reports done without touching the executor.
      if (instance == null) {
        logger.debug("Prime MVC is already shutdown, no instance was available, therefore nothing to check.");
        return true;
      }

      Injector injector = instance.getInjector();
      // A false result changes nothing, so the next scheduled tick simply tries again.
      if (injector == null) {
        logger.debug("injector does not yet exist, Prime MVC is likely still starting up, not done yet.");
        return false;
      }

      MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);
      String stage = workflow.getCurrentStage();
      // A null stage skips done() entirely; only the executor is stopped.
      if (stage == null) {
        logger.info("Maintenance mode complete (no further stages left to execute), shutting down executor service");
        executorService.shutdownNow();
        return true;
      }

      MaintenanceModeDatabaseService databaseService = injector.getInstance(MaintenanceModeDatabaseService.class);
      MaintenanceModeDatabaseService.DatabaseStatusResult dbResult = databaseService.determineDatabaseStatus(null, null, false);

      MaintenanceModeSearchService searchService = injector.getInstance(MaintenanceModeSearchService.class);
      // Defaults to ACTIVE so that with search disabled only the database status decides the
      // outcome.
      MaintenanceModeSearchService.SearchStatusResult searchResult = new MaintenanceModeSearchService.SearchStatusResult(null, SearchStatus.ACTIVE);
      if (searchService.isEnabled()) {
        searchResult = searchService.determineSearchStatus(false);
      }

      logger.debug("Database status [" + dbResult.status + "], Search status [" + searchResult.status + "]");
      // Both must be ACTIVE; an ACTIVE database with any other search status returns false and
      // waits for the next tick.
      if (dbResult.status == DatabaseStatus.ACTIVE && searchResult.status == SearchStatus.ACTIVE) {
        // The finally block stops the executor even if done() throws; that exception then reaches
        // the outer catch, which returns false.
        try {
          logger.info("Maintenance mode has completed.");
          MaintenanceModeService maintenanceModeService = injector.getInstance(MaintenanceModeService.class);
          maintenanceModeService.done();
        } finally {
          logger.debug("Shutdown the executor service.");
          executorService.shutdownNow();
        }
        return true;
      }

      logger.debug("Maintenance mode has not yet completed.");
      return false;
    } catch (Exception e) {
      // Not rethrown: an exception would stop the poller's schedule, and with it every later check.
      logger.error("Problem with areWeDoneYet", e);
      return false;
    }
  }

  /**
   * Shares the class lock with areWeDoneYet, so a stage read waits for any check in progress to
   * finish.
   */
  public static synchronized String getStage(Injector injector) {
    MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);
    return workflow.getCurrentStage();
  }
}
