package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.db.JDBCMaintenanceModeDatabaseService;

import io.fusionauth.http.server.HTTPListenerConfiguration;
import io.fusionauth.http.server.HTTPServerConfiguration;

import java.time.Duration;

import org.primeframework.mvc.BasePrimeMain;
import org.primeframework.mvc.guice.GuiceBootstrap;

/**
 * Main class responsible for MVC and all thing maintenance mode,
 * including determining whether to go into maintenance mode or not.
 */
public abstract class BaseMaintenanceModePrimeMain extends BasePrimeMain {

  /**
   * Static and only ever set to true, by failMaintenanceMode(); nothing here resets it.
   */
  public static boolean MaintenanceModeFailed = false;

  /**
   * getInstance() returns null until this is assigned; areWeDoneYet() treats null as already shut
   * down.
   */
  protected static BaseMaintenanceModePrimeMain Instance;

  public static BaseMaintenanceModePrimeMain getInstance() {
    return Instance;
  }

  @Inject
  public ZalvonoConfiguration configuration;

  private Module module;

  @Override
  public HTTPServerConfiguration[] configuration() {
    return new HTTPServerConfiguration[]{new HTTPServerConfiguration().withListener(new HTTPListenerConfiguration(configuration.httpPort()))
        .withInitialReadTimeout(Duration.ofMillis(configuration.httpReadTimeout()))};
  }

  /**
   * @return a module containing Maintenance mode specific modules.
   */
  protected abstract MaintenanceModeModules getMaintenanceModeModules();

  @Override
  protected Module[] modules() {
    MaintenanceModeModules modules = getMaintenanceModeModules();

    // A short-lived injector built only from the initial module, used to choose which module set
    // the real start-up gets.
    Injector injector = GuiceBootstrap.initialize(modules.initialModule());
    MaintenanceModeEnabledChecker maintenanceModeEnabledChecker = injector.getInstance(MaintenanceModeEnabledChecker.class);
    if (!maintenanceModeEnabledChecker.isEnabled()) {
      // Skip initial stuff, only the base module exists, just go to the main module.
      // However, if we are configured to mysql and the mysql driver is not installed
      // we need to prevent continuing further.
      ZalvonoConfiguration config = injector.getInstance(ZalvonoConfiguration.class);
      // The driver check applies only to URLs starting with "jdbc:mysql"; any other URL goes
      // straight to the main module.
      if (config.databaseURL().startsWith("jdbc:mysql") && !JDBCMaintenanceModeDatabaseService.MysqlDriverExists) {
        return failMaintenanceMode();
      }

      return new Module[]{modules.mainModule()};
    }

    // Run silent workflow by turning off interactive mode and attempting to complete configuration.
    injector = GuiceBootstrap.initialize(modules.silentModeModule());
    MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);
    // False means silent configuration could not finish, so start-up takes the failure path.
    boolean result = workflow.performSilentConfiguration();

    if (!result) {
      return failMaintenanceMode();
    }

    // This injector is only used to read the current stage; the module returned below is a fresh
    // interactiveModeModule(true).
    Module interactiveModule = modules.interactiveModeModule(false);
    injector = GuiceBootstrap.initialize(interactiveModule);

    workflow = injector.getInstance(MaintenanceModeWorkflow.class);
    String stage = workflow.getCurrentStage(true);
    // Only the exact stage "/maintenance-mode-done" skips interactive mode.
    if (stage.equals("/maintenance-mode-done")) {
      // Configuration is already complete, go straight to the main module.
      return new Module[]{modules.mainModule()};
    }

    return new Module[]{modules.interactiveModeModule(true)};
  }

  /**
   * Loads the interactive mode module which displays a web page.
   */
  private Module[] failMaintenanceMode() {
    // Static flag, so it stays true for the life of the class once set here.
    MaintenanceModeFailed = true;
    MaintenanceModeModules modules = getMaintenanceModeModules();
    return new Module[]{modules.interactiveModeModule(false)};
  }
}
