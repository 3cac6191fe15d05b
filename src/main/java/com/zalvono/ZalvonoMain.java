/*
 * Starts the server from the properties file named by the first argument, or from
 * zalvono.properties in the working directory when there is none, and gives that path to the
 * maintenance modules that the base class chooses between.
 */
package com.zalvono;

import com.zalvono.maintenance.BaseMaintenanceModePrimeMain;
import com.zalvono.maintenance.MaintenanceModeModules;

import java.nio.file.Path;

/**
 * Starts the server with the configuration file that it is given.
 */
public class ZalvonoMain extends BaseMaintenanceModePrimeMain {
  private final Path configurationFile;

  public ZalvonoMain(Path configurationFile) {
    this.configurationFile = configurationFile;
  }

  public static void main(String[] args) throws Exception {
    // The instance is stored before start so that the base class can reach it.
    Instance = new ZalvonoMain(Path.of(args.length > 0 ? args[0] : "zalvono.properties"));
    Instance.start();
  }

  @Override
  protected MaintenanceModeModules getMaintenanceModeModules() {
    return new MaintenanceModeModules(configurationFile);
  }
}
