/*
 * Decides whether the server must start in maintenance mode. A database that is not ACTIVE is
 * enough on its own; otherwise search counts only when it is enabled and not ACTIVE.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.SearchStatus;

/**
 * Determines whether the server has to start in maintenance mode.
 */
public class MaintenanceModeEnabledChecker {
  private final MaintenanceModeDatabaseService databaseService;

  private final MaintenanceModeSearchService searchService;

  @Inject
  public MaintenanceModeEnabledChecker(MaintenanceModeDatabaseService databaseService, MaintenanceModeSearchService searchService) {
    this.databaseService = databaseService;
    this.searchService = searchService;
  }

  public boolean isEnabled() {
    // Null root credentials check only what the ordinary user can see, and no info messages are
    // logged.
    if (databaseService.determineDatabaseStatus(null, null, false).status != DatabaseStatus.ACTIVE) {
      return true;
    }

    return searchService.isEnabled() && searchService.determineSearchStatus(false).status != SearchStatus.ACTIVE;
  }
}
