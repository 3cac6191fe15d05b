/*
 * Holds the two local database servers that the tests run against, with their superuser logins,
 * and gives helpers that write a configuration file, drop leftovers and rewrite the stored version
 * through the superuser. Each helper takes a name that is used for the database, the ordinary user
 * and the file.
 */
package com.zalvono.maintenance.db;

import com.zalvono.configuration.ZalvonoConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The database servers that .ci/run starts on localhost, with their superusers.
 */
public enum TestDatabase {
  /**
   * %s in the URL is filled with a database name by url(); each password comes from its
   * environment variable if set, and otherwise falls back to the default.
   */
  POSTGRESQL("jdbc:postgresql://localhost:5432/%s", "postgres", System.getenv().getOrDefault("TEST_POSTGRES_PASSWORD", "zalvono")),
  MARIADB("jdbc:mysql://localhost:3306/%s?serverTimezone=UTC&useSSL=false&allowPublicKeyRetrieval=true", "root",
      System.getenv().getOrDefault("TEST_MARIADB_PASSWORD", "zalvono"));

  public final String rootPassword;

  public final String rootUsername;

  private final String url;

  TestDatabase(String url, String rootUsername, String rootPassword) {
    this.url = url;
    this.rootUsername = rootUsername;
    this.rootPassword = rootPassword;
  }

  /**
   * Writes a configuration file for the database and ordinary user of that name, with or without
   * the superuser credentials, and reads it.
   */
  public ZalvonoConfiguration configuration(Path directory, String name, boolean withRoot) throws IOException {
    Path file = directory.resolve(name + ".properties");
    // Colons in the URL are escaped as in the Java properties format, where \: reads back as :.
    // For the name zalvono_setup, the ordinary user is zalvono_setup with the password
    // Secret-zalvono_setup.
    Files.writeString(file, String.join("\n",
        "http.port=9059",
        "database.url=" + url(name).replace(":", "\\:"),
        "database.username=" + name,
        "database.password=Secret-" + name,
        withRoot ? "database.root.username=" + rootUsername : "",
        withRoot ? "database.root.password=" + rootPassword : "",
        "search.servers=http\\://localhost\\:9259"));
    return new ZalvonoConfiguration(file);
  }

  /**
   * Drops the database and the user of that name that an earlier run left.
   */
  public void drop(String name) throws SQLException {
    // Connects to the server's own postgres or mysql database, since the database being dropped
    // cannot be the one that is connected.
    try (Connection c = DriverManager.getConnection(url(this == POSTGRESQL ? "postgres" : "mysql"), rootUsername, rootPassword);
         Statement s = c.createStatement()) {
      // The name is joined into the SQL unquoted, so callers pass plain identifiers such as
      // zalvono_setup.
      s.execute("DROP DATABASE IF EXISTS " + name);
      // PostgreSQL calls the user a role, so the statement differs by server.
      s.execute("DROP " + (this == POSTGRESQL ? "ROLE" : "USER") + " IF EXISTS " + name);
    }
  }

  /**
   * Updates every row of database_version in the named database, using the superuser login.
   */
  public void setVersion(String name, String version) throws SQLException {
    try (Connection c = DriverManager.getConnection(url(name), rootUsername, rootPassword);
         PreparedStatement ps = c.prepareStatement("UPDATE database_version SET version = ?")) {
      ps.setString(1, version);
      ps.executeUpdate();
    }
  }

  public String url(String database) {
    return String.format(url, database);
  }
}
