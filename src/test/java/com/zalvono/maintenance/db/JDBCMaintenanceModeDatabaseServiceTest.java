/*
 * Tests the JDBC maintenance-mode database service against each live server that TestDatabase
 * lists. The setup test starts from a server with no database or user and runs the setup steps in
 * order, checking the status after each step. It then moves the stored version back so the upgrade
 * path runs. The other tests check that a second database lock blocks while the first is held, how
 * unusable URLs are reported, and how JDBCURL builds the root database URL. Every test builds the
 * service over a configuration file that TestDatabase writes and relies on the service seeing
 * later configuration.update and delete calls.
 */
package com.zalvono.maintenance.db;

import com.zalvono.configuration.ZalvonoConfiguration;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JDBCMaintenanceModeDatabaseServiceTest {
  @TempDir
  Path directory;

  @ParameterizedTest
  @EnumSource(TestDatabase.class)
  void setupFromAnEmptyServerThenUpgrade(TestDatabase db) throws Exception {
    // Dropping first removes what an earlier run left, so the NO_DATABASE assertion holds on every
    // run and not only on a fresh server.
    db.drop("zalvono_setup");
    // withRoot is false, so the file has no superuser credentials; the status helper and the setup
    // calls pass them in directly.
    JDBCMaintenanceModeDatabaseService service = service(db.configuration(directory, "zalvono_setup", false));
    assertEquals(DatabaseStatus.NO_DATABASE, status(service, db));

    // The order of the database configuration page.
    assertNull(service.createDatabase(db.rootUsername, db.rootPassword));
    // Each setup call returns null on success, and the status must then move exactly one stage
    // forward.
    assertEquals(DatabaseStatus.ORDINARY_USER_MISSING, status(service, db));
    assertNull(service.createOrdinaryUser(db.rootUsername, db.rootPassword));
    assertEquals(DatabaseStatus.ORDINARY_USER_MISSING_PRIVS, status(service, db));
    assertNull(service.grantOrdinaryUser(db.rootUsername, db.rootPassword));
    assertEquals(DatabaseStatus.NO_SCHEMA, status(service, db));
    assertNull(service.createSchema());
    assertEquals(DatabaseStatus.ACTIVE, status(service, db));
    // With null credentials the status still reads ACTIVE once the ordinary user, its privileges
    // and the schema exist.
    assertEquals(DatabaseStatus.ACTIVE, service.determineDatabaseStatus(null, null, false).status);

    // The version row is moved back as the superuser, so the next status check must report
    // OLD_VERSION and upgrade() must bring it back to ACTIVE.
    db.setVersion("zalvono_setup", "1.0.0");
    assertEquals(DatabaseStatus.OLD_VERSION, service.determineDatabaseStatus(null, null, true).status);
    assertNull(service.upgrade());
    assertEquals(DatabaseStatus.ACTIVE, service.determineDatabaseStatus(null, null, false).status);

    // No migration runs from a pre-release.
    db.setVersion("zalvono_setup", "1.0.0-RC.1");
    // A non-null return from upgrade() is the error text; a pre-release stored version such as
    // 1.0.0-RC.1 must be refused with this message.
    assertEquals("Unable to upgrade. Schema migrations are not supported from a pre-release", service.upgrade());
  }

  @ParameterizedTest
  @EnumSource(TestDatabase.class)
  void aSecondLockWaitsForTheFirst(TestDatabase db) throws Exception {
    JDBCMaintenanceModeDatabaseService service = service(db.configuration(directory, "zalvono_lock", false));
    DatabaseLock first = service.lockDatabase(db.rootUsername, db.rootPassword, true);
    // The second lock is requested on another thread while the first is still open.
    CompletableFuture<DatabaseLock> second = CompletableFuture.supplyAsync(() -> service.lockDatabase(db.rootUsername, db.rootPassword, true));
    // If the second call returned within one second, the lock would not be exclusive and this
    // assertion would fail.
    assertThrows(TimeoutException.class, () -> second.get(1, TimeUnit.SECONDS));

    first.close();
    // Closing the first lock must let the waiting call finish within ten seconds; that lock is
    // closed too, so none is left held.
    second.get(10, TimeUnit.SECONDS).close();
  }

  @Test
  void unusableURLs() throws Exception {
    // PostgreSQL only supplies a starting file here; each step below replaces or removes
    // database.url.
    ZalvonoConfiguration configuration = TestDatabase.POSTGRESQL.configuration(directory, "zalvono_url", false);
    JDBCMaintenanceModeDatabaseService service = service(configuration);

    // The oracle scheme must give BAD_URL.
    configuration.update(Map.of("database.url", "jdbc:oracle:thin://localhost:1521/zalvono"));
    assertEquals(DatabaseStatus.BAD_URL, service.determineDatabaseStatus(null, null, false).status);

    // Nothing is expected to listen on port 1, so a URL for a driver that is supported gives DOWN.
    configuration.update(Map.of("database.url", "jdbc:postgresql://localhost:1/zalvono"));
    assertEquals(DatabaseStatus.DOWN, service.determineDatabaseStatus(null, null, false).status);

    configuration.delete("database.url");
    assertEquals(DatabaseStatus.NOT_CONFIGURED, service.determineDatabaseStatus(null, null, false).status);
  }

  @Test
  void rootDatabaseURLKeepsTheAttributes() {
    JDBCURL url = JDBCURL.create("jdbc:mysql:loadbalance://db/zalvono?useSSL=false");
    // Worked example: host db has no port, so the default 3306 is added, the database zalvono
    // becomes mysql, and the loadbalance part and ?useSSL=false are kept.
    assertEquals("jdbc:mysql:loadbalance://db:3306/mysql?useSSL=false", url.rootDatabaseURL());
    // An empty host becomes localhost with port 5432, and the root database is postgres.
    assertEquals("jdbc:postgresql://localhost:5432/postgres", JDBCURL.create("jdbc:postgresql:///zalvono").rootDatabaseURL());
    // A port that is not a number makes create() return null.
    assertNull(JDBCURL.create("jdbc:postgresql://localhost:port/zalvono"));
  }

  private static JDBCMaintenanceModeDatabaseService service(ZalvonoConfiguration configuration) throws Exception {
    // The second argument is the query that reads the stored version, from the same
    // database_version table that TestDatabase.setVersion updates.
    return new JDBCMaintenanceModeDatabaseService(configuration, "SELECT version FROM database_version");
  }

  private static DatabaseStatus status(JDBCMaintenanceModeDatabaseService service, TestDatabase db) {
    // Passes the superuser credentials held by TestDatabase, because the file written with
    // withRoot false has none.
    return service.determineDatabaseStatus(db.rootUsername, db.rootPassword, false).status;
  }
}
