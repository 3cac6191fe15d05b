package com.zalvono.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query on a connection that stays open.
 */
public class Select {
  private final Connection connection;

  private final String sql;

  public Select(Connection connection, String sql) {
    this.connection = connection;
    this.sql = sql;
  }

  /**
   * @return the first row mapped, or null when there is none.
   */
  public <T> T singleResult(RowMapper<T> mapper) throws SQLException {
    // The statement and result set close on return, but the connection stays open for the caller.
    // Rows after the first are ignored.
    try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet rs = statement.executeQuery()) {
      return rs.next() ? mapper.map(rs) : null;
    }
  }

  public interface RowMapper<T> {
    T map(ResultSet rs) throws SQLException;
  }
}
