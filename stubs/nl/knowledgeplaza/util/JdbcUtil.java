/*
 * Stand-in for the maker's utility library nl.knowledgeplaza.util, which can't be had: only the
 * members this project calls, written from their callers.
 */
package nl.knowledgeplaza.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * JDBC helpers.
 */
public class JdbcUtil {

	/**
	 * The columns of one row by name; empty when there was no row.
	 */
	public static class JdbcMap extends HashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		public Integer getInt(String column) {
			return ((Number) get(column)).intValue();
		}

		public String getString(String column) {
			Object value = get(column);
			return value == null ? null : value.toString();
		}
	}

	/**
	 * Runs a query with its parameters bound and keeps the first row.
	 * 
	 * @param conn
	 *            the connection
	 * @param sql
	 *            the query, with ? for each parameter
	 * @param params
	 *            the parameters in order
	 * @return the first row's columns by name
	 * @throws SQLException
	 */
	public static JdbcMap queryAsMap(Connection conn, String sql, Object[] params) throws SQLException {
		JdbcMap map = new JdbcMap();
		try (PreparedStatement statement = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					ResultSetMetaData meta = rs.getMetaData();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						map.put(meta.getColumnLabel(i), rs.getObject(i));
					}
				}
			}
		}
		return map;
	}
}
