package com.zalvono.maintenance.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.SortedSet;
import java.util.TreeSet;

import org.savantbuild.domain.Version;

/**
 * The schema scripts and migrations that ship in the database/ resources. The migrations are listed,
 * one version a line, in database/migrations/versions; each has a mysql.sql and a postgresql.sql.
 */
public class DatabaseJAR {
  public final SortedSet<Script> mysqlMigrations = new TreeSet<>();

  public final String mysqlScript;

  public final SortedSet<Script> postgresqlMigrations = new TreeSet<>();

  public final String postgresqlScript;

  public DatabaseJAR() throws IOException {
    mysqlScript = read("/database/mysql.sql");
    postgresqlScript = read("/database/postgresql.sql");
    // Versions may be separated by any whitespace. Leading whitespace yields an empty first entry,
    // which is skipped.
    for (String version : read("/database/migrations/versions").split("\\s+")) {
      if (!version.isEmpty()) {
        // A listed version without both scripts fails the constructor with an IOException. A
        // version listed twice keeps its first entry, because the set doesn't replace on add.
        mysqlMigrations.add(new Script(new Version(version), read("/database/migrations/" + version + "/mysql.sql")));
        postgresqlMigrations.add(new Script(new Version(version), read("/database/migrations/" + version + "/postgresql.sql")));
      }
    }
  }

  /**
   * @return the version of the newest migration, which the schema scripts create.
   */
  public Version latestVersion() {
    // Throws NoSuchElementException when the versions list is empty.
    return postgresqlMigrations.last().version;
  }

  private static String read(String resource) throws IOException {
    try (InputStream is = DatabaseJAR.class.getResourceAsStream(resource)) {
      if (is == null) {
        throw new IOException("Missing resource [" + resource + "]");
      }

      return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public static class Script implements Comparable<Script> {
    public final String script;

    public final Version version;

    public Script(Version version, String script) {
      this.version = version;
      this.script = script;
    }

    @Override
    public int compareTo(Script other) {
      // Ordered and deduplicated by version alone; the script text plays no part.
      return version.compareTo(other.version);
    }
  }
}
