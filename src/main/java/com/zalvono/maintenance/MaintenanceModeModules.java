package com.zalvono.maintenance;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.action.MaintenanceModeDatabaseConfigurationAction;
import com.zalvono.maintenance.action.MaintenanceModeUpgradeAction;
import com.zalvono.maintenance.action.MaintenanceModeWorkflowAction;
import com.zalvono.maintenance.db.JDBCMaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.VersionSelect;
import com.zalvono.maintenance.primeframework.MaintenanceModePrimeWorkflow;
import com.zalvono.maintenance.search.ElasticsearchMaintenanceModeSearchService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

import java.nio.file.Path;

import org.primeframework.mvc.workflow.Workflow;

/**
 * The modules that the server chooses between on start and on reload.
 */
public class MaintenanceModeModules {
  private final Path configurationFile;

  public MaintenanceModeModules(Path configurationFile) {
    this.configurationFile = configurationFile;
  }

  /**
   * @return the configuration and the services that tell whether the database and search are ready.
   */
  public Module initialModule() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        // Lets injected code reach these modules to build the next injector.
        bind(MaintenanceModeModules.class).toInstance(MaintenanceModeModules.this);
        // A new configuration is read on each injector build, so each injector sees the file as it
        // is at that moment.
        bind(ZalvonoConfiguration.class).toInstance(new ZalvonoConfiguration(configurationFile));
        // Injected wherever a String annotated with @VersionSelect is asked for.
        bind(String.class).annotatedWith(VersionSelect.class).toInstance("SELECT version FROM database_version");
        bind(MaintenanceModeDatabaseService.class).to(JDBCMaintenanceModeDatabaseService.class);
        bind(MaintenanceModeSearchService.class).to(ElasticsearchMaintenanceModeSearchService.class);
      }
    };
  }

  /**
   * @param startPoller whether the poller that reloads the server once everything is ready starts with
   *     the injector.
   * @return the maintenance pages, and the workflow that redirects every other request to them.
   */
  public Module interactiveModeModule(boolean startPoller) {
    return new AbstractModule() {
      @Override
      protected void configure() {
        // Includes every binding of the initial module, so the pages get the same configuration
        // and status services.
        install(initialModule());
        bind(MaintenanceModeDatabaseConfigurationAction.class);
        bind(MaintenanceModeUpgradeAction.class);
        bind(MaintenanceModeWorkflowAction.class);
        // The Multibinder adds this workflow to the set of Prime workflows rather than replacing
        // the set.
        Multibinder.newSetBinder(binder(), Workflow.class).addBinding().to(MaintenanceModePrimeWorkflow.class);
        if (startPoller) {
          // Eager, so the poller is built and started with the injector without anything asking
          // for it.
          bind(MaintenanceModePoller.class).asEagerSingleton();
        }
      }
    };
  }

  /**
   * @return the program after maintenance mode; it has no pages of its own.
   */
  public Module mainModule() {
    // The same bindings as the initial module: after maintenance mode only the configuration and
    // status services are bound.
    return initialModule();
  }

  /**
   * @return what the silent setup needs.
   */
  public Module silentModeModule() {
    return initialModule();
  }
}
