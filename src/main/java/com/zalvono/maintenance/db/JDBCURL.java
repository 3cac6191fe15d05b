/*
 * Parses a JDBC connection string into host, port, database, sub-protocol and query attributes,
 * and rebuilds URLs from those parts. Construction goes only through create, which returns null
 * instead of throwing when the input is null, malformed or names neither mysql nor postgresql.
 * toString rebuilds the application database URL, while rootDatabaseURL keeps host, port and
 * attributes but swaps in the server's administrative database.
 */
package com.zalvono.maintenance.db;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple basic JDBC URL parser, hacked to only support MySQL and Postgres.
 */
public class JDBCURL {
  private static final Logger logger = LoggerFactory.getLogger(JDBCURL.class);

  public final String attributes;

  public final String database;

  public final String dbType;

  public final String host;

  public final Integer port;

  public final String subProtocol;

  private JDBCURL(String host, Integer port, String dbType, String subProtocol, String database, String attributes) {
    this.host = host;
    this.port = port;
    this.database = database;
    this.dbType = dbType.toLowerCase();
    this.attributes = attributes;
    this.subProtocol = subProtocol;
  }

  public static JDBCURL create(String jdbcString) {
    if (jdbcString == null) {
      return null;
    }

    try {
      jdbcString = jdbcString.trim();
      String[] parts = jdbcString.split("/");
      String[] hostParts = parts[2].split(":");
      if (hostParts[0] == null || hostParts[0].trim().length() == 0) {
        hostParts[0] = "localhost";
      }

      String attributes = null;
      String database = parts[3];
      if (database.contains("?")) {
        String[] dbAndAttributes = database.split("\\?");
        database = dbAndAttributes[0];
        attributes = dbAndAttributes[1];
      }

      String[] subProtocolParts = parts[0].split(":");
      // Drops the leading "jdbc" so only the sub-protocol remains, e.g. "postgresql".
      subProtocolParts = Arrays.copyOfRange(subProtocolParts, 1, subProtocolParts.length);
      String subProtocol = String.join(":", subProtocolParts);

      // The last supported sub-protocol part determines the type
      String type = null;
      // When several parts match, the last one wins.
      for (String proto : subProtocolParts) {
        if ("mysql".equals(proto)) {
          type = proto; // Supported
        } else if ("postgresql".equals(proto)) {
          type = proto; // Supported
        }
      }

      if (type == null) {
        logger.error("Could not parse jdbcString [" + jdbcString + "]. Only MySQL and PostgreSQL are supported by this parser. ");
        return null;
      }

      // A host without ":port" gets 3306 for MySQL or 5432 for Postgres, so create never leaves
      // port null; a non-numeric port throws and yields null.
      int port = (hostParts.length == 1 ? (type.equalsIgnoreCase("mysql") ? 3306 : 5432) : Integer.parseInt(hostParts[1]));
      return new JDBCURL(hostParts[0], port, type, subProtocol, database, attributes);
    } catch (Exception e) {
      logger.error("Could not parse jdbcString [" + jdbcString + "]." , e);
    }

    return null;
  }

  public boolean isMysql() {
    return dbType.equals("mysql");
  }

  public boolean isPostgresql() {
    return dbType.equals("postgresql");
  }

  public String rootDatabaseURL() {
    // Connects to the built-in "mysql" or "postgres" database, which exists before the application
    // database is created.
    return toJDBCString(isMysql() ? "mysql" : "postgres");
  }

  @Override
  public String toString() {
    return toJDBCString(database);
  }

  private String toJDBCString(String dbName) {
    StringBuilder sb = new StringBuilder("jdbc:").append(subProtocol).append("://").append(host);
    if (port != null) {
      sb.append(":").append(port);
    }

    sb.append("/").append(dbName);
    if (attributes != null) {
      sb.append("?").append(attributes);
    }

    return sb.toString();
  }
}
