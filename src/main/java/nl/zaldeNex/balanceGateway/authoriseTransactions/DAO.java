package nl.zaldeNex.balanceGateway.authoriseTransactions;

import java.sql.Connection;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

/**
 * DAO holds a JDBC connection pool. Sub classes borrow their connections from
 * it.
 * 
 */
public abstract class DAO {
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	/** Log4J log. */
	static final Logger log4j = Log4jUtil.createLogger();

	/**
	 * The pool name is read from configuration key defaultJdbcConnectionName each time a DAO is
	 * constructed, so every new DAO looks the pool up again.
	 */
	final String iJdbcPool;
	final JdbcConnectionPool iJdbcConnectionPool;

	/**
	 * DAO constructor, determine the configured connection pool for the
	 * database.
	 * 
	 */
	DAO() {
		log4j.debug("DAO constructor called");
		iJdbcPool = ConfigurationProperties.get().get("defaultJdbcConnectionName");
		if (log4j.isDebugEnabled()) {
			log4j.debug("JdbcPool=" + iJdbcPool);
		}
		iJdbcConnectionPool = JdbcConnectionPoolFactory
				.getConnectionPool(iJdbcPool);
		log4j.debug("DAO constructor returns");
	}

/**
 * Borrow a connection from the pool
 * 
 * @return the connection
 */
	Connection getConnection() {
		// Every borrowed connection must go back through returnConnection, in a finally block as
		// the subclasses do, or the pool loses it.
		log4j.debug("DAO.getConnection called");
		Connection lConn;
		if (log4j.isDebugEnabled()) {
			log4j.debug("Borrowing connection from pool");
		}
		lConn = iJdbcConnectionPool.borrowConnection();

		log4j.debug("DAO.getConnection returns, value=" + lConn);
		return lConn;
	}

	/**
	 * Released the connection back into the pool.
	 * 
	 * @param lConn
	 *            the connection that should be pooled back.
	 */
	void returnConnection(Connection lConn) {
		log4j.debug("DAO.returnConnection called, conn=" + lConn);
		// Null is ignored, so this can sit in a finally block even when no connection was
		// obtained.
		if (lConn != null) {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Returning connection from pool");
			}
			iJdbcConnectionPool.returnConnection(lConn);
		}
		log4j.debug("DAO.returnConnection returns");
	}
}
