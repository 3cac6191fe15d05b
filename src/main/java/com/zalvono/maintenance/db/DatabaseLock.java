package com.zalvono.maintenance.db;

import java.io.Closeable;
import java.sql.Connection;

/**
 * The connection that holds the maintenance lock; closing it releases the lock.
 */
public class DatabaseLock implements Closeable {
  private final Connection connection;

  private final MaintenanceModeDatabaseService databaseService;

  public DatabaseLock(Connection connection, MaintenanceModeDatabaseService databaseService) {
    this.connection = connection;
    this.databaseService = databaseService;
  }

  @Override
  public void close() {
    // The service receives the same connection that took the lock.
    databaseService.unlockDatabase(connection);
  }
}
