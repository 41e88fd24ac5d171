package nl.zaldeNex.balanceGateway.authoriseTransactions.OTP;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Helpers for the TOTP keys.
 */
public class Util {
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Derives a 20 byte TOTP secret from a stored value.
	 * 
	 * @param value
	 *            the stored value, may be null
	 * @return the Base64 text of the SHA-1 digest of the value's UTF-8 bytes,
	 *         or null for null
	 */
	public static String generateSecret20(String value) {
		log4j.debug("Util.generateSecret20 called");
		if (value == null) {
			log4j.debug("Util.generateSecret20 returned; return value: null");
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
			log4j.debug("Util.generateSecret20 returned");
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
