/*
 * Works out which maintenance page comes next, checking the database first and search second. It
 * also runs the silent database setup when superuser credentials are configured. Both paths read
 * status through the injected database service. The silent setup reads the status again before
 * each step, so every step sees the result of the one before it. Stages are returned as path
 * strings, and /maintenance-mode-done means nothing is left to do.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.db.DatabaseLock;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService.SearchStatusResult;
import com.zalvono.maintenance.search.SearchStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stages of maintenance mode, and the silent setup that completes them without a person.
 */
public class MaintenanceModeWorkflow {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeWorkflow.class);

  private final ZalvonoConfiguration configuration;

  private final MaintenanceModeDatabaseService databaseService;

  private final MaintenanceModeSearchService searchService;

  @Inject
  public MaintenanceModeWorkflow(ZalvonoConfiguration configuration, MaintenanceModeDatabaseService databaseService,
                                 MaintenanceModeSearchService searchService) {
    this.configuration = configuration;
    this.databaseService = databaseService;
    this.searchService = searchService;
  }

  public String getCurrentStage() {
    return getCurrentStage(false);
  }

  /**
   * @return the path of the stage to complete, /maintenance-mode-done when there is none. Missing
   *     search indexes are created on the way.
   */
  public String getCurrentStage(boolean logInfoMessages) {
    // Null root credentials check only what the ordinary user can see.
    DatabaseStatus databaseStatus = databaseService.determineDatabaseStatus(null, null, logInfoMessages).status;
    // OLD_VERSION is tested before the general non-ACTIVE case, so an outdated schema goes to the
    // upgrade page rather than the configuration page.
    if (databaseStatus == DatabaseStatus.OLD_VERSION) {
      return "/maintenance-mode-upgrade";
    }

    if (databaseStatus != DatabaseStatus.ACTIVE) {
      return "/maintenance-mode-database-configuration";
    }

    // With search disabled, an ACTIVE database is enough to finish.
    if (searchService.isEnabled()) {
      SearchStatusResult result = searchService.determineSearchStatus(logInfoMessages);
      if (result.status == SearchStatus.MISSING_INDEX) {
        // Whatever status the index creation returns replaces the checked one, so only a creation
        // that leaves search ACTIVE gets past the next test.
        result = searchService.initializeIndex();
      }

      if (result.status != SearchStatus.ACTIVE) {
        if (logInfoMessages) {
          logger.info("Search is not ready [{}] [{}]", result.status, result.errorMessage);
        }

        return "/maintenance-mode-search";
      }
    }

    return "/maintenance-mode-done";
  }

  /**
   * With the database superuser credentials configured, creates what the database lacks, in the order
   * of the configuration page, and upgrades an old schema, while holding the database lock.
   *
   * @return false when a step fails; true when it succeeds or there are no superuser credentials.
   */
  public boolean performSilentConfiguration() {
    String rootUsername = configuration.databaseRootUsername();
    String rootPassword = configuration.databaseRootPassword();
    // Only the username decides; a configured username with a null password still goes on to the
    // lock.
    if (rootUsername == null) {
      return true;
    }

    logger.info("Silent configuration of the database with the configured superuser [{}].", rootUsername);
    // The lock is held across every step below, and closing it at the end of the block releases
    // it.
    try (DatabaseLock ignore = databaseService.lockDatabase(rootUsername, rootPassword, true)) {
      String errorMessage = null;
      // Each step reads the status again. For example, on an empty server NO_DATABASE leads to
      // createDatabase, then the next read may show ORDINARY_USER_MISSING, and so on down to
      // OLD_VERSION. Once any step returns an error message, the later steps are skipped.
      if (status(rootUsername, rootPassword) == DatabaseStatus.NO_DATABASE) {
        errorMessage = databaseService.createDatabase(rootUsername, rootPassword);
      }

      if (errorMessage == null && status(rootUsername, rootPassword) == DatabaseStatus.ORDINARY_USER_MISSING) {
        errorMessage = databaseService.createOrdinaryUser(rootUsername, rootPassword);
      }

      if (errorMessage == null && status(rootUsername, rootPassword) == DatabaseStatus.ORDINARY_USER_MISSING_PRIVS) {
        errorMessage = databaseService.grantOrdinaryUser(rootUsername, rootPassword);
      }

      if (errorMessage == null && status(rootUsername, rootPassword) == DatabaseStatus.NO_SCHEMA) {
        errorMessage = databaseService.createSchema();
      }

      if (errorMessage == null && status(rootUsername, rootPassword) == DatabaseStatus.OLD_VERSION) {
        errorMessage = databaseService.upgrade();
      }

      if (errorMessage != null) {
        logger.error("Silent configuration failed. {}", errorMessage);
        return false;
      }

      return true;
    } catch (RuntimeException e) {
      logger.error("Silent configuration failed.", e);
      return false;
    }
  }

  /**
   * Reads the status as the superuser, without info logging.
   */
  private DatabaseStatus status(String rootUsername, String rootPassword) {
    return databaseService.determineDatabaseStatus(rootUsername, rootPassword, false).status;
  }
}
