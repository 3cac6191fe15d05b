/*
 * Runs a background check that repeatedly asks MaintenanceModeThreadSafeHelper.areWeDoneYet
 * whether maintenance mode can end. The check starts as soon as Guice constructs the poller, on
 * one daemon thread, first after 5 seconds and then every 10 seconds. The same executor wrapper is
 * handed to each check, so the check can shut the poller down itself once it finishes, while
 * close() stops it from outside.
 */
package com.zalvono.maintenance;

import com.google.inject.Inject;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterative Maintenance mode status poller.
 */
public class MaintenanceModePoller implements Closeable {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModePoller.class);

  private final ExecutorServiceDelegate<ScheduledExecutorService> executorService;

  private final MaintenanceModeService maintenanceModeService;

  @Inject
  public MaintenanceModePoller(MaintenanceModeService maintenanceModeService) {
    this.maintenanceModeService = maintenanceModeService;

    // A daemon thread keeps this poller from holding the JVM open if the process exits while
    // maintenance mode is still pending.
    executorService = new ExecutorServiceDelegate<>(() -> Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "MaintenanceModeService State Poller");
      t.setDaemon(true);
      return t;
    }));

    logger.info("Poller started to Wait for configuration to be completed.");

    // A periodic task that throws has its later runs suppressed, so the check must not throw;
    // areWeDoneYet catches every Exception and returns false.
    this.executorService.get().scheduleAtFixedRate(() -> {
      logger.debug("Wake up and check status to see if maintenance mode can be exited.");
      MaintenanceModeThreadSafeHelper.areWeDoneYet(this.executorService);
    }, 5, 10, TimeUnit.SECONDS);
  }

  @Override
  public void close() {
    logger.info("Maintenance mode poller is shutting down.");
    // shutdown() lets a check already running finish, but no later periodic run is started.
    executorService.get().shutdown();
  }
}
