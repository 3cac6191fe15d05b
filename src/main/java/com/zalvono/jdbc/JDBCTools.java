package com.zalvono.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Static helpers for reading JDBC results; it holds no state.
 */
public class JDBCTools {
  /**
   * @return the value of the column at the 1-based index, or null when it is SQL NULL.
   */
  public static Object get(ResultSet rs, int column) throws SQLException {
    return rs.getObject(column);
  }
}
