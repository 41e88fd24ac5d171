package nl.zaldeNex.balanceGateway.authoriseTransactions.OTP.exceptions;

/**
 * Thrown when a one-time password does not match.
 */
public class InvalidResponseException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            why the password is refused
	 */
	public InvalidResponseException(String message) {
		super(message);
	}
}
