/*
 * Runs SQL against a JDBC URL and reports failure as a returned message instead of an exception,
 * with null meaning success. executeSQLScriptWithError sends a whole script through MyBatis
 * ScriptRunner, while executeStatementWithError runs one statement and lets a caller-supplied
 * handler treat an error as success. Each call opens and closes its own connection.
 */
package com.zalvono.maintenance.db;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;

import org.apache.ibatis.jdbc.RuntimeSqlException;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes SQL scripts and statements while capturing exception information.
 */
public class SQLExecutor {
  private static final Logger logger = LoggerFactory.getLogger(SQLExecutor.class);

  public static String executeSQLScriptWithError(String url, String script, String username, String password) {
    if (url.startsWith("jdbc:mysql")) {
      // Allow the full script to be sent to MySQL as a single multi-statement query
      if (url.contains("?")) {
        url = url + "&allowMultiQueries=true";
      } else {
        url = url + "?allowMultiQueries=true";
      }
    }

    try (Connection c = DriverManager.getConnection(url, username, password)) {
      ScriptRunner runner = new ScriptRunner(c);
      runner.setAutoCommit(true);
      runner.setStopOnError(true);
      runner.setSendFullScript(true);

      // Disable console writer
      runner.setLogWriter(new PrintWriter(new NoOpOutputStream()));

      // Removes the psql meta-command, which is client syntax the server would reject.
      runner.runScript(new StringReader(sanitize(script)));
    } catch (SQLException e) {
      logger.debug("Could not connect to database", e);
      return e.getMessage();
    } catch (RuntimeSqlException e) {
      logger.debug("Could not execute SqlScript \n\n" + script + "\n\n", e);
      return e.getMessage();
    }

    return null;
  }

  public static String executeStatementWithError(String url, String statement, String username, String password, Function<Exception, Boolean> exceptionHandler) {
    try (Connection c = DriverManager.getConnection(url, username, password)) {
      c.setAutoCommit(true);
      try (Statement s = c.createStatement()) {
        s.execute(statement);
      }
    } catch (SQLException e) {
      // A handler returning true, such as for a role that already exists, turns the failure into
      // success.
      if (exceptionHandler != null && exceptionHandler.apply(e)) {
        return null;
      }

      return e.getMessage();
    }

    return null;
  }

  private static String sanitize(String script) {
    return script.replace("\\set ON_ERROR_STOP true", "");
  }

  /**
   * Discards every byte so ScriptRunner's logging produces no output.
   */
  private static class NoOpOutputStream extends OutputStream {
    @Override
    public void write(int b) {
      // no-op
    }
  }
}
