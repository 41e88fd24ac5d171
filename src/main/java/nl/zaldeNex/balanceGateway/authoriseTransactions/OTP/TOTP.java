package nl.zaldeNex.balanceGateway.authoriseTransactions.OTP;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nl.zaldeNex.balanceGateway.authoriseTransactions.OTP.exceptions.InvalidKeyException;
import nl.zaldeNex.balanceGateway.authoriseTransactions.OTP.exceptions.InvalidResponseException;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Time-based one-time password (RFC 6238) with HMAC-SHA1.
 */
public class TOTP {
	private static Logger log4j = Log4jUtil.createLogger();

	private final Mac mac;
	private final int digits;
	private final int timeStep;
	private final int stepsBehind;
	private final int stepsAhead;

	/**
	 * @param key64
	 *            the key as Base64 text
	 * @param digits
	 *            number of digits of a password
	 * @param timeStep
	 *            time step in seconds
	 * @param stepsBehind
	 *            time steps before the current one that are accepted
	 * @param stepsAhead
	 *            time steps after the current one that are accepted
	 * @throws InvalidKeyException
	 *             when the key does not decode or is empty
	 */
	public TOTP(byte[] key64, int digits, int timeStep, int stepsBehind, int stepsAhead) throws InvalidKeyException {
		log4j.debug("TOTP constructor called");
		byte[] key;
		try {
			key = Base64.getDecoder().decode(key64);
		} catch (IllegalArgumentException e) {
			throw new InvalidKeyException("key is not Base64: " + e.getMessage());
		}
		if (key.length == 0) {
			throw new InvalidKeyException("key is empty");
		}
		try {
			mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		this.digits = digits;
		this.timeStep = timeStep;
		this.stepsBehind = stepsBehind;
		this.stepsAhead = stepsAhead;
		log4j.debug("TOTP constructor returns");
	}

	/**
	 * Checks a password against the time steps around the given time.
	 * 
	 * @param timeMillis
	 *            the time in milliseconds since the epoch
	 * @param otp
	 *            the password to check
	 * @throws InvalidResponseException
	 *             when no accepted time step gives this password
	 */
	public void validate(long timeMillis, String otp) throws InvalidResponseException {
		log4j.debug("TOTP.validate called");
		long step = timeMillis / 1000 / timeStep;
		for (long counter = step - stepsBehind; counter <= step + stepsAhead; counter++) {
			if (generate(counter).equals(otp)) {
				log4j.debug("TOTP.validate returned");
				return;
			}
		}
		log4j.debug("TOTP.validate returned in error");
		throw new InvalidResponseException("one-time password does not match");
	}

	/**
	 * @param counter
	 *            the time step
	 * @return the password of that time step, zero-padded to the digits
	 */
	private String generate(long counter) {
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
		int offset = hash[hash.length - 1] & 0xf;
		long binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		long code = binary % (long) Math.pow(10, digits);
		return String.format("%0" + digits + "d", code);
	}
}
