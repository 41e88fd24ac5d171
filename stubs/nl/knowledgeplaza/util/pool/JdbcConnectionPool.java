/*
 * Stand-in for the maker's utility library nl.knowledgeplaza.util, which can't be had: only the
 * members this project calls, written from their callers.
 */
package nl.knowledgeplaza.util.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import nl.knowledgeplaza.util.ConfigurationProperties;

/**
 * A pool of JDBC connections, configured by the keys NAME.url, NAME.user and
 * NAME.password. Connections are handed out with auto-commit off.
 */
public class JdbcConnectionPool {
	private final String name;
	private final Deque<Connection> idle = new ArrayDeque<Connection>();

	JdbcConnectionPool(String name) {
		this.name = name;
	}

	/**
	 * @return an idle connection, or a new one
	 */
	public synchronized Connection borrowConnection() {
		if (!idle.isEmpty()) {
			return idle.pop();
		}
		ConfigurationProperties config = ConfigurationProperties.get();
		try {
			Connection conn = DriverManager.getConnection(config.get(name + ".url"), config.get(name + ".user"),
					config.get(name + ".password"));
			conn.setAutoCommit(false);
			return conn;
		} catch (SQLException e) {
			throw new IllegalStateException("Could not connect pool " + name, e);
		}
	}

	/**
	 * Rolls back what was not committed and keeps the connection for the next
	 * borrower.
	 * 
	 * @param conn
	 *            a connection borrowed from this pool
	 */
	public synchronized void returnConnection(Connection conn) {
		try {
			conn.rollback();
			idle.push(conn);
		} catch (SQLException e) {
			try {
				conn.close();
			} catch (SQLException ignored) {
			}
		}
	}
}
