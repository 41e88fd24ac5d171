package nl.zaldeNex.balanceGateway.authoriseTransactions.exceptions;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Thrown when the stored function does not authorise a send list.
 */
public class AuthoriseTransactionFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param status
	 *            the non-zero status the function returned, may be null
	 */
	public AuthoriseTransactionFailedException(BigDecimal status) {
		super("authorise transaction failed with status " + status);
	}

	/**
	 * @param cause
	 *            the error from the database
	 */
	public AuthoriseTransactionFailedException(SQLException cause) {
		super("authorise transaction failed", cause);
	}
}
