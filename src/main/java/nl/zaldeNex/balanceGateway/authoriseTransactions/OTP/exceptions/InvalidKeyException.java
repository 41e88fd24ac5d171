package nl.zaldeNex.balanceGateway.authoriseTransactions.OTP.exceptions;

/**
 * Thrown when a TOTP key cannot be used.
 */
public class InvalidKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            why the key is refused
	 */
	public InvalidKeyException(String message) {
		super(message);
	}
}
