package nl.zaldeNex.balanceGateway.authoriseTransactions.exceptions;

/**
 * Thrown when no send list, or no authoriser for it, is found.
 */
public class TransactionOrUserNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param transactionID
	 *            the send list id that was looked up
	 */
	public TransactionOrUserNotFoundException(String transactionID) {
		super("transaction or user not found: " + transactionID);
	}
}
