package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.JDBCTools;
import com.zalvono.jdbc.Select;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.SortedSet;
import java.util.UUID;
import java.util.function.Function;

import org.savantbuild.domain.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC implementation of the {@link MaintenanceModeDatabaseService}.
 */
public class JDBCMaintenanceModeDatabaseService implements MaintenanceModeDatabaseService {
  /**
   * True only when the MySQL driver class can be loaded at class-init time; status and lock checks
   * refuse MySQL URLs when it is false.
   */
  public static final boolean MysqlDriverExists = checkForClass("com.mysql.cj.jdbc.Driver");

  public static final boolean PostgresqlDriverExists = checkForClass("org.postgresql.Driver");

  /**
   * Short random tag put in front of every log line, so output from several nodes sharing one
   * database can be told apart.
   */
  private static final String LocalId;

  private static final Logger logger = LoggerFactory.getLogger(JDBCMaintenanceModeDatabaseService.class);

  static {
    // Four random bytes encode to six Base64 characters once padding is dropped.
    byte[] bytes = new byte[4];
    new SecureRandom().nextBytes(bytes);
    LocalId = Base64.getEncoder().withoutPadding().encodeToString(bytes);
  }

  private final ZalvonoConfiguration configuration;

  private final DatabaseJAR databaseJAR;

  private final String versionSelect;

  @Inject
  public JDBCMaintenanceModeDatabaseService(ZalvonoConfiguration configuration, @VersionSelect String versionSelect)
      throws IOException {
    this.configuration = configuration;
    this.versionSelect = versionSelect;
    this.databaseJAR = new DatabaseJAR();
  }

  /**
   * Loads the class only to probe the classpath; any class-init failure other than
   * ClassNotFoundException still propagates.
   */
  private static boolean checkForClass(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  private static String getCanonicalPathName(Path path) {
    try {
      return path.toFile().getCanonicalPath();
    } catch (IOException e) {
      return path.toString();
    }
  }

  @Override
  public String createDatabase(String rootUsername, String rootPassword) {
    // Assumes a parseable URL; a null from JDBCURL.create would fail here, so callers are expected
    // to have checked status first.
    JDBCURL url = JDBCURL.create(configuration.databaseURL());

    String create;
    if (url.isMysql()) {
      // utf8mb4 with binary collation keeps full Unicode and makes string comparison case- and
      // accent-sensitive.
      create = String.format("CREATE DATABASE %s CHARACTER SET = 'utf8mb4' COLLATE = 'utf8mb4_bin'", url.database);
    } else { // Postgres
      // template0 is required when the encoding or locale differs from the server's template1
      // defaults.
      create = String.format("CREATE DATABASE %s ENCODING 'UTF-8' LC_CTYPE 'en_US.UTF-8' LC_COLLATE 'en_US.UTF-8' TEMPLATE template0", url.database);
    }

    String rootURL = url.rootDatabaseURL();
    // Runs against the server's default database, because the application database does not exist
    // yet. A null result means success.
    String errorMessage = SQLExecutor.executeStatementWithError(rootURL, create, rootUsername, rootPassword, null);

    // If the first attempt fails on Postgres, retry with a different locale
    if (errorMessage != null && url.isPostgresql()) {
      // The second attempt uses Windows-style locale names, for servers where the POSIX
      // en_US.UTF-8 locale is not installed.
      create = String.format("CREATE DATABASE %s ENCODING 'UTF-8' LC_CTYPE 'English_United States' LC_COLLATE 'English_United States' TEMPLATE template0;", url.database);
      errorMessage = SQLExecutor.executeStatementWithError(rootURL, create, rootUsername, rootPassword, null);
    }

    // Null on success; otherwise the message from the last attempt, so on Postgres the first error
    // is discarded.
    return errorMessage;
  }

  @Override
  public String createOrdinaryUser(String rootUsername, String rootPassword) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL()); // Re-read from the config again
    String rootURL = url.rootDatabaseURL();
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();
    logger.info("[{}] Creating DB user/role [{}]", LocalId, username);
    String create;
    Function<Exception, Boolean> exceptionHandler;

    if (url.isMysql()) {
      create = String.format("CREATE USER %s IDENTIFIED BY '%s'", username, password);
      // Returning true makes SQLExecutor report success. A failure whose cause message contains
      // "failed" is taken to mean the user already exists, and its password is left unchanged.
      exceptionHandler = (exception) -> {
        if (exception.getCause() == null || !(exception.getCause().getMessage().contains("failed"))) {
          logger.error("Exception caught creating DB user/role [" + username + "]", exception);
          return false;
        }

        // Verify MySQL cause
        logger.debug("Role [{}] already exists. Use existing role, password will remain unchanged.", username);
        return true;
      };
    } else { // Postgres
      create = String.format("CREATE ROLE %s WITH LOGIN PASSWORD '%s'", username, password);
      exceptionHandler = (exception) -> {
        // An existing role counts as success, so running setup again does not fail.
        if (isPostgreSQLUserExistsError(username, exception)) {
          return true;
        }

        logger.error("Exception caught creating DB user/role [" + username + "]", exception);
        return false;
      };
    }

    return SQLExecutor.executeStatementWithError(rootURL, create, rootUsername, rootPassword, exceptionHandler);
  }

  @Override
  public String createSchema() {
    logger.info("[{}] Creating database schema using version [{}]", LocalId, databaseJAR.latestVersion());
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();

    String errorMessage;

    if (url.isMysql()) {
      // The script is run as the ordinary user against the application database, so the tables are
      // owned by that user.
      errorMessage = SQLExecutor.executeSQLScriptWithError(url.toString(), databaseJAR.mysqlScript, username, password);
    } else { // Postgres
      errorMessage = SQLExecutor.executeSQLScriptWithError(url.toString(), databaseJAR.postgresqlScript, username, password);
    }

    return errorMessage;
  }

  @Override
  public DatabaseStatusResult determineDatabaseStatus(String rootUsername, String rootPassword, boolean logInfoMessages) {
    String url = configuration.databaseURL();
    if (url == null) {
      logger.error("Configuration [database.url] is missing.");
      return new DatabaseStatusResult(null, DatabaseStatus.NOT_CONFIGURED);
    }

    // Verify URL
    JDBCURL jdbcURL = JDBCURL.create(url);
    if (jdbcURL == null) {
      logger.error("Configuration [database.url] is invalid. It must begin with jdbc: and use either 'mysql' or 'postgresql' as the sub-protocol.");
      return new DatabaseStatusResult(null, DatabaseStatus.BAD_URL);
    }

    if (jdbcURL.isMysql() && !MysqlDriverExists) {
      return new DatabaseStatusResult(null, DatabaseStatus.MYSQL_DRIVER_MISSING);
    }

    // First try a socket connection. This will confirm port and host
    if (!canConnectViaSocket(jdbcURL)) {
      // A one-second socket probe reports DOWN quickly instead of waiting for a JDBC login
      // timeout.
      return new DatabaseStatusResult(null, DatabaseStatus.DOWN);
    }

    // If we have a root username, check for the application database and the ordinary user
    if (rootUsername != null) {
      // Check if the database exists, and the root user can connect to it
      try {
        // Connects to the application database itself; failure is read as the database not
        // existing.
        Connection ignore = DriverManager.getConnection(url, rootUsername, rootPassword);
        if (ignore != null) {
          ignore.close();
        }
      } catch (SQLException e) {
        logger.debug("Unable to connect to the application database using the root username [" + rootUsername + "] to the URL [" + url + "]", e);
        return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.NO_DATABASE);
      }

      // Database appears to exists, check for the ordinary user
      String rootURL = jdbcURL.rootDatabaseURL();
      String userSelect;
      if (jdbcURL.isMysql()) {
        // Mysql user check
        userSelect = "SELECT USER FROM user WHERE USER = ? AND Host = ?";
      } else { // Postgres user check
        userSelect = "SELECT rolname FROM pg_roles WHERE rolname = ?";
      }

      // The lookup runs against the root database URL, where the MySQL user table and pg_roles can
      // be read.
      try (Connection c = DriverManager.getConnection(rootURL, rootUsername, rootPassword);
           PreparedStatement ps = c.prepareStatement(userSelect)) {
        ps.setString(1, configuration.databaseUsername());
        if (jdbcURL.isMysql()) {
          ps.setString(2, "%");
        }

        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) {
            return new DatabaseStatusResult(null, DatabaseStatus.ORDINARY_USER_MISSING);
          }
        }
      } catch (SQLException e) {
        return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.BAD_CONNECTION);
      }
    }

    // Does the configured user have permissions to create tables, and if so then the database exists
    try (Connection conn = DriverManager.getConnection(url, configuration.databaseUsername(), configuration.databasePassword())) {
      // Exceptions on the inability to create tables will be captured and the DatabaseStatus
      // will be DatabaseStatus.ORDINARY_USER_MISSING_PRIVS
      if (jdbcURL.isMysql()) {
        // A failure here throws SQLException, which the catch below maps to
        // ORDINARY_USER_MISSING_PRIVS.
        canCreateTablesMysql(conn);
      } else {
        canCreateTablesPostgresql(conn);
      }

      // The user must well...exist
      Version latestMigrationVersion = databaseJAR.latestVersion();
      // Null means the version query failed, usually because the schema has not been created yet.
      Version dbVersion = getDbVersion(conn, versionSelect);

      if (dbVersion == null) {
        return new DatabaseStatusResult(null, DatabaseStatus.NO_SCHEMA);
      }

      if (logInfoMessages) {
        logger.info("[{}] Database Version [{}]", LocalId, dbVersion);
        // "N/A" is chosen from the Postgres migration set even when the database is MySQL.
        logger.info("[{}] Latest Migration Version [{}]", LocalId, (databaseJAR.postgresqlMigrations.isEmpty() ? "N/A" : latestMigrationVersion));
      }

      // Only an older version means OLD_VERSION; a version equal to or newer than the latest
      // migration is ACTIVE.
      if (dbVersion.compareTo(latestMigrationVersion) < 0) {
        if (logInfoMessages) {
          logger.info("[{}] Database out-of-date", LocalId);
        }

        return new DatabaseStatusResult(null, DatabaseStatus.OLD_VERSION);
      } else {
        if (logInfoMessages) {
          logger.info("[{}] Database is already current, no migrations required", LocalId);
        }

        return new DatabaseStatusResult(null, DatabaseStatus.ACTIVE);
      }
    } catch (SQLException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Unable to connect to [" + url + "] with user [" + configuration.databaseUsername() + "]. Either the [" + jdbcURL.database + "] does not exist, or the user does not have user does not have authority.", e);
      }

      return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.ORDINARY_USER_MISSING_PRIVS);
    }
  }

  @Override
  public String grantOrdinaryUser(String rootUsername, String rootPassword) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL()); // Re-read from the config again
    String rootURL = url.rootDatabaseURL();
    String username = configuration.databaseUsername();
    logger.info("[{}] Granting DB privileges to user/role [{}]", LocalId, username);
    String grant;

    if (url.isMysql()) {
      // CODE NOTE - DO NOT CHANGE the following block to use PreparedStatement
      // This method should be used to create a String that is used as the input
      // to SQLExecutor.executeStatementWithError(). That method DOES NOT support
      // the use of PreparedStatement
      grant = String.format("GRANT ALL ON %s.* TO '%s'@'%%';", url.database, username);
      return SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);
    } else { // Postgres
      String errorMessage;
      // CODE NOTE - DO NOT CHANGE the following block to use PreparedStatement
      // This method should be used to create a String that is used as the input
      // to SQLExecutor.executeStatementWithError(). That method DOES NOT support
      // the use of PreparedStatement
      grant = String.format("GRANT %s TO %s", username, rootUsername);
      // Each grant runs only if the one before it succeeded; the first error is returned and the
      // rest are skipped.
      errorMessage = SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);
      if (errorMessage != null) {
        return errorMessage;
      }

      // CODE NOTE - DO NOT CHANGE the following block to use PreparedStatement
      // This method should be used to create a String that is used as the input
      // to SQLExecutor.executeStatementWithError(). That method DOES NOT support
      // the use of PreparedStatement
      grant = String.format("GRANT ALL PRIVILEGES ON DATABASE %s TO %s", url.database, username);
      errorMessage = SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);
      if (errorMessage != null) {
        return errorMessage;
      }

      // CODE NOTE - DO NOT CHANGE the following block to use PreparedStatement
      // This method should be used to create a String that is used as the input
      // to SQLExecutor.executeStatementWithError(). That method DOES NOT support
      // the use of PreparedStatement
      grant = String.format("ALTER DATABASE %s OWNER TO %s", url.database, username);
      errorMessage = SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);
      if (errorMessage != null) {
        return errorMessage;
      }

      // Explicitly grant create on the "public" schema of the application database
      grant = String.format("GRANT CREATE ON SCHEMA public TO %s", username);
      // Runs against the application database URL, not the root one, because schema grants apply
      // to the database you are connected to.
      errorMessage = SQLExecutor.executeStatementWithError(url.toString(), grant, rootUsername, rootPassword, null);
      return errorMessage;
    }
  }

  @Override
  public DatabaseLock lockDatabase(String username, String password, boolean rootConnection) {
    // Holds a database lock on a dedicated connection so that only one node performs maintenance at a time

    JDBCURL url = JDBCURL.create(configuration.databaseURL()); // Re-read from the config again
    if (url == null) {
      throw new IllegalStateException("Invalid database URL [" + configuration.databaseURL() + "]");
    }

    if (url.isMysql() && !MysqlDriverExists) {
      throw new IllegalStateException("MySQL driver is missing but the database configuration is pointing to a MySQL database.");
    }

    Connection conn = null;
    try {
      String connectURL = rootConnection ? url.rootDatabaseURL() : url.toString();
      // The connection is deliberately not closed once the lock is held: the lock lives as long as
      // this session, and DatabaseLock takes ownership of it.
      conn = DriverManager.getConnection(connectURL, username, password);
      logger.info("[{}] Attempting to lock database to support multi-node configurations", LocalId);
      Statement statement = conn.createStatement();
      if (url.isMysql()) {
        // This will prevent any other process from acting on this. MariaDB answers a negative
        // timeout with NULL at once, so the wait is a year rather than -1 (forever on MySQL only).
        statement.execute("SELECT GET_LOCK('fusionauth-maintenance-mode', 31536000);");

        ResultSet resultSet = statement.getResultSet();
        // GET_LOCK returns 1 when acquired, 0 on timeout and NULL on error; anything other than 1
        // is treated as failure.
        if (resultSet.next() && resultSet.getInt(/*return value*/ 1) == 1) {
          // Locked
        } else {
          conn.close();
          // We shouldn't be able to get here. But if something changes wrt Mysql behavior, this gives a heads up
          throw new IllegalStateException("Unable to capture database lock. This indicates that the database either doesn't support locks or is misconfigured.");
        }
      } else {
        // Exclusive, session-level lock
        // Other sessions requesting the same lock wait until it is released
        statement.execute("SELECT PG_ADVISORY_LOCK(9833609);");
      }

      logger.info("[{}] Obtained a database lock", LocalId);
      return new DatabaseLock(conn, this);
    } catch (SQLException e) {
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException ignore) {
        }
      }

      throw new IllegalStateException("Unable to capture database lock. This indicates that the database either doesn't support locks or is misconfigured.", e);
    }
  }

  @Override
  public boolean testRootConnection(String rootUsername, String rootPassword) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    if (url == null) {
      return false;
    }

    if (url.isMysql() && !MysqlDriverExists) {
      return false;
    }

    String rootURL = url.rootDatabaseURL();
    // This is a quick check to see if the root connection credentials work.

    try (Connection ignore = DriverManager.getConnection(rootURL, rootUsername, rootPassword)) {
      return true;
    } catch (SQLException e) {
      logger.debug("Unable to connect using the root username [" + rootUsername + "] to the URL [" + rootURL + "]", e);
    }

    return false;
  }

  @Override
  public void unlockDatabase(Connection connection) {
    try {
      logger.info("[{}] Attempting to unlock database to support multi-node configurations", LocalId);
      // Closing the session releases both the MySQL GET_LOCK and the Postgres advisory lock. This
      // connection must be the one returned inside DatabaseLock.
      connection.close();  // Closing the connection releases the session lock
      logger.info("[{}] Unlock completed", LocalId);
    } catch (SQLException e) {
      throw new IllegalStateException("Unable to release database lock. This indicates that the database is misconfigured.", e);
    }
  }

  @Override
  public String upgrade() {
    String url = configuration.databaseURL();
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();

    try (Connection connection = DriverManager.getConnection(url, username, password)) {
      Version dbVersion = getDbVersion(connection, this.versionSelect);

      if (dbVersion == null) { // How did we get here?
        throw new RuntimeException("Unable to find the version table");
      } else if (dbVersion.isPreRelease()) {
        logger.info("[{}] Unable to upgrade. Schema migrations are not supported from a pre-release version.", LocalId);
        return "Unable to upgrade. Schema migrations are not supported from a pre-release";
      }

      // Scripts come from a SortedSet, so they are applied in ascending version order.
      SortedSet<DatabaseJAR.Script> scripts = url.startsWith("jdbc:mysql") ? databaseJAR.mysqlMigrations : databaseJAR.postgresqlMigrations;
      for (DatabaseJAR.Script script : scripts) {
        // Scripts at or below the current version are skipped; for example, with the database at
        // 1.2.0, only scripts newer than 1.2.0 run.
        if (script.version.compareTo(dbVersion) <= 0) {
          continue;
        }

        logger.info("[{}] Execute migration script [{}]", LocalId, script.version);
        // Each script opens its own connection. A failure stops the loop, leaving every earlier
        // script applied.
        String errorMessage = SQLExecutor.executeSQLScriptWithError(url, script.script, username, password);
        if (errorMessage != null) {
          logger.info("[{}] An error was returned when executing migration script [{}]\n{}", LocalId, script.version, errorMessage);
          return errorMessage;
        }

        // Repeat and keep going
        logger.info("[{}] Migration script executed successfully [{}]", LocalId, script.version);
      }
    } catch (SQLException e) {
      logger.error("Unable to reconnect to the database [{}] to perform the upgrade.", url);
      return e.getMessage();
    }

    return null;
  }

  private boolean canConnectViaSocket(JDBCURL jdbcURL) {
    try {
      // Falls back to the driver's default port when none is given: 3306 for MySQL, 5432 for
      // Postgres.
      int port = jdbcURL.port == null ? (jdbcURL.isMysql() ? 3306 : 5432) : jdbcURL.port;
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(jdbcURL.host, port), 1_000);
        logger.debug("Connection established to [{}]", jdbcURL.host + ":" + port);
      }

      return true;
    } catch (Exception e) {
      logger.debug("Cannot connect to database via URL [" + jdbcURL + "]", e);
      return false;
    }
  }

  private void canCreateTablesMysql(Connection conn) throws SQLException {
    // A random UUID suffix without dashes keeps concurrent probes from different nodes from
    // colliding on the table name.
    String tableName = "test_create_table_" + UUID.randomUUID().toString().replace("-", "");
    try (Statement st = conn.createStatement()) {
      st.executeUpdate("CREATE TABLE " + tableName + "(id INT)");
      st.executeUpdate("DROP TABLE " + tableName);
    } catch (SQLException e) {
      logger.debug("Could not create test table", e);
      throw e;
    }
  }

  private void canCreateTablesPostgresql(Connection conn) throws SQLException {
    boolean canCreate = false;
    try (Statement st = conn.createStatement();
        ResultSet resultSet = st.executeQuery("SELECT has_schema_privilege(current_schema(), 'CREATE')")) {
      // Postgres
      while (resultSet.next()) {
        // Check if the user has the ability to create tables in the current schema
        canCreate = resultSet.getBoolean(1);
      }
      if (canCreate) {
        return;
      }

      logger.debug("Lacked permissions to create tables");
      throw new SQLException("User does not have permissions to create tables");
    } catch (SQLException e) {
      logger.debug("Exception occurred while testing for ability to create tables", e);
      throw e;
    }
  }

  /**
   * Fetches the current database version.
   *
   * @param conn   the database connection.
   * @param select the syntax of the select statement to fetch the version row.
   * @return The database version or null if failed.
   */
  private Version getDbVersion(Connection conn, String select) {
    try {
      // Only the first column of a single row is read and parsed as a Version. Any failure,
      // including no row, results in null.
      return new Select(conn, select).singleResult(rs -> new Version(JDBCTools.get(rs, 1).toString()));
    } catch (Exception e) {
      logger.debug("Could not get DB version. Likely that the database_version table does not exist", e);
    }

    return null;
  }

  /**
   * For Postgres, attempt to determine if user already exists based on message
   *
   * <p/>
   * This should work for most cases, but doesn't work if a user was created initially with the wrong case.
   */
  private boolean isPostgreSQLUserExistsError(String username, Exception exception) {
    if (exception.getCause() == null) {
      return false;
    }

    String exceptionMessage = "ERROR: role \"" + username + "\" already exists";
    // Postgres folds unquoted identifiers to lower case, so the lower-cased name is also matched.
    String exceptionMessageLc = "ERROR: role \"" + username.toLowerCase() + "\" already exists";
    // Assumes the cause carries a non-null message; a null message would throw here.
    if (exception.getCause().getMessage().contains(exceptionMessage)
        || exception.getMessage().contains(exceptionMessage)
        || exception.getCause().getMessage().contains(exceptionMessageLc)
        || exception.getMessage().contains(exceptionMessageLc)) {
      // already exists
      logger.debug("Role [{}] already exists. Use existing role, password will remain unchanged.", username);
      return true;
    }

    return false;
  }
}
