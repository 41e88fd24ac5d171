/*
 * Stand-in for the maker's utility library nl.knowledgeplaza.util, which can't be had: only the
 * members this project calls, written from their callers.
 */
package nl.knowledgeplaza.util.pool;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one connection pool per name.
 */
public class JdbcConnectionPoolFactory {
	private static final Map<String, JdbcConnectionPool> pools = new HashMap<String, JdbcConnectionPool>();

	/**
	 * @param name
	 *            the pool's name
	 * @return the pool of that name, made on first use
	 */
	public static synchronized JdbcConnectionPool getConnectionPool(String name) {
		JdbcConnectionPool pool = pools.get(name);
		if (pool == null) {
			pool = new JdbcConnectionPool(name);
			pools.put(name, pool);
		}
		return pool;
	}
}
