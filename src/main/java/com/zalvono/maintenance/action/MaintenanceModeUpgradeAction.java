/*
 * Drives the database upgrade page. post() starts databaseService.upgrade through the inherited
 * execute() and shows the page again. get() reads the future from the inherited getFuture(): a
 * null result means the upgrade succeeded, and a non-null string is an error message that is shown
 * and sets failure. Both return "success" at once when the workflow stage is not the upgrade
 * stage.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeSingleton;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;

import java.util.concurrent.Future;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;

/**
 * Action to upgrade the database.
 */
@Action(overridable = true)
public class MaintenanceModeUpgradeAction extends BaseMaintenanceModeAction {
  private final MaintenanceModeDatabaseService databaseService;

  @Inject
  public MaintenanceModeUpgradeAction(ZalvonoConfiguration configuration,
                                      Injector injector,
                                      MessageProvider messageProvider,
                                      MessageStore messageStore,
                                      MaintenanceModeSingleton singleton,
                                      MaintenanceModeDatabaseService databaseService) {
    super(configuration, injector, messageProvider, messageStore, singleton);
    this.databaseService = databaseService;
  }

  public String get() throws Exception {
    String stage = MaintenanceModeThreadSafeHelper.getStage(injector);
    if (!"/maintenance-mode-upgrade".equals(stage)) {
      return "success";
    }

    // With no future the page is shown without any result.
    Future<String> future = getFuture();
    if (future == null) {
      return "input";
    }

    // A future still running also falls through to "input"; get() is called only once the future
    // is done, so it returns without waiting, though an ExecutionException still propagates.
    if (future.isDone()) {
      String errorMessage = future.get();
      if (errorMessage == null) {
        return "success";
      }

      addGeneralError("[error]", errorMessage);
      failure = true;
    }

    return "input";
  }

  /**
   * True whenever the inherited getFuture() returns non-null, including after the upgrade has
   * finished.
   */
  public boolean isUpgrading() {
    return getFuture() != null;
  }

  public String post() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(injector);
    if (!"/maintenance-mode-upgrade".equals(stage)) {
      return "success";
    }

    // The result is not awaited here; a later get() reads it from the future.
    execute(databaseService::upgrade);
    return "input";
  }
}
