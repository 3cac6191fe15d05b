package com.zalvono.maintenance.db;

import java.sql.Connection;

/**
 * Determines whether the database is ready to be used, and creates or upgrades what is missing.
 * Each create, grant and upgrade method returns null on success, else the error message.
 */
public interface MaintenanceModeDatabaseService {

  String createDatabase(String rootUsername, String rootPassword);

  String createOrdinaryUser(String rootUsername, String rootPassword);

  /**
   * Unlike the other create methods, it takes no superuser credentials.
   */
  String createSchema();

  /**
   * @param rootUsername the superuser, or null to check only what the ordinary user can see.
   */
  DatabaseStatusResult determineDatabaseStatus(String rootUsername, String rootPassword, boolean logInfoMessages);

  String grantOrdinaryUser(String rootUsername, String rootPassword);

  /**
   * Waits until no other node holds the maintenance lock, then holds it until the lock is closed.
   */
  DatabaseLock lockDatabase(String username, String password, boolean rootConnection);

  boolean testRootConnection(String rootUsername, String rootPassword);

  /**
   * Called by DatabaseLock.close with the connection that took the lock.
   */
  void unlockDatabase(Connection connection);

  String upgrade();

  /**
   * Pairs a status with the message that explains it, if there is one.
   */
  class DatabaseStatusResult {

    public String errorMessage;

    public DatabaseStatus status;

    public DatabaseStatusResult(String errorMessage, DatabaseStatus status) {
      this.errorMessage = errorMessage;
      this.status = status;
    }
  }
}
