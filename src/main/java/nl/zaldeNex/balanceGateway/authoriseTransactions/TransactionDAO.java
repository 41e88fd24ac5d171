/*
 * Calls a configured stored database function to authorise one sendlist for an authoriser, using a
 * connection borrowed from the pool that DAO holds. The function name is read from configuration
 * under a fixed key, and when it is missing or empty no database call is made at all. The function
 * reports a status through its last parameter, where zero means success and anything else becomes
 * an AuthoriseTransactionFailedException.
 */
package nl.zaldeNex.balanceGateway.authoriseTransactions;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import nl.zaldeNex.balanceGateway.authoriseTransactions.exceptions.AuthoriseTransactionFailedException;
import nl.knowledgeplaza.util.ConfigurationProperties;

public class TransactionDAO extends DAO {
	private static final String PROCEDURE_AUTHORISE_TRANSACTION = "nl.knowledgeplaza.zaldenex.authorizedTransactions.dbFunction.authoriseTransaction"; 

	public BigDecimal authoriseTransaction(Integer authorizerID, BigDecimal sendlistID) throws AuthoriseTransactionFailedException {
		log4j.debug("TransactionDAO.authoriseTransaction called");

		String procedureAuthoriseTransaction = getAuthoriseTransactionMethodName();
		log4j.debug("procedureAuthoriseTransaction: " + procedureAuthoriseTransaction);
		// With no procedure configured, the sendlist id passed in is returned unchanged, so the
		// caller counts it as authorised without any database work.
		if (procedureAuthoriseTransaction == null || "".equals(procedureAuthoriseTransaction)) {
			return sendlistID;
		}
		CallableStatement authoriseProc = null;
		Connection lConn = getConnection();

		try {
			// Slot 1 is the function's return value; the three arguments are the authoriser id,
			// the sendlist id and a status out-parameter in slot 4.
			authoriseProc = lConn.prepareCall("{? = call "
					+ procedureAuthoriseTransaction + "( ?, ?, ?) }");
			authoriseProc.registerOutParameter(1, Types.NUMERIC);
			// The Integer is auto-unboxed for BigDecimal.valueOf, so a null authorizerID throws
			// NullPointerException here.
			authoriseProc.setBigDecimal(2, BigDecimal.valueOf(authorizerID));
			authoriseProc.setBigDecimal(3, sendlistID);
			authoriseProc.registerOutParameter(4, Types.NUMERIC);

			authoriseProc.execute();

			BigDecimal result = authoriseProc.getBigDecimal(4);
			// Any status other than zero, including null, fails the call; the exception carries
			// that status value.
			if (!BigDecimal.ZERO.equals(result)) {
				log4j.debug("TransactionDAO.authoriseTransaction returned in error");
				throw new AuthoriseTransactionFailedException(result);
			}

			BigDecimal transactionID = authoriseProc.getBigDecimal(1);

			if (log4j.isDebugEnabled()) {
				log4j.debug("returned value from "
						+ procedureAuthoriseTransaction + ": " + transactionID);
			}

			// The commit only happens after a zero status, so a failed authorisation is never
			// committed here.
			lConn.commit();
			log4j.debug("TransactionDAO.authoriseTransaction returned; returned value: " + transactionID);
			// The caller receives the sendlist id it passed in; the value read from slot 1 is only
			// logged.
			return sendlistID;
		} catch (SQLException e) {
			log4j.error("Could not authorise transaction", e);
			log4j.debug("TransactionDAO.authoriseTransaction returned in error");
			// SQL errors are wrapped so callers only need to handle
			// AuthoriseTransactionFailedException.
			throw new AuthoriseTransactionFailedException(e);
		} finally {
			// The statement is closed and the connection goes back to the pool on every path,
			// including both exceptions.
			try {
				if (authoriseProc != null) {
					authoriseProc.close();
				}
			} catch (SQLException e) {
				log4j.error("Could not close statement", e);
			}
			returnConnection(lConn);
		}
	}

	
	/**
	 * reads the name of the authorisation procedure from the configuration
	 * 
	 * @return the name of the Authorisation procedure
	 */
	String getAuthoriseTransactionMethodName() {
		// The caller treats a null and an empty name alike as not configured.
		return ConfigurationProperties.get().get(PROCEDURE_AUTHORISE_TRANSACTION);
	}

}
