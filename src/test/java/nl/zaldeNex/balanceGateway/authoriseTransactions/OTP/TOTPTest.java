/*
 * Checks TOTP with eight-digit codes, 30 second steps and a window of two steps behind and one
 * ahead, and checks that a key the Base64 decoder rejects is refused.
 */
package nl.zaldeNex.balanceGateway.authoriseTransactions.OTP;

import static org.junit.Assert.assertThrows;

import nl.zaldeNex.balanceGateway.authoriseTransactions.OTP.exceptions.InvalidKeyException;
import nl.zaldeNex.balanceGateway.authoriseTransactions.OTP.exceptions.InvalidResponseException;

import org.junit.Test;

/**
 * TOTP against the SHA-1 vectors of RFC 6238.
 */
public class TOTPTest {
	/** "12345678901234567890" as Base64. */
	private static final byte[] KEY64 = "MTIzNDU2Nzg5MDEyMzQ1Njc4OTA=".getBytes();

	@Test
	public void acceptsRfcVector() throws Exception {
		// 59000 ms / 1000 / 30 gives step 1, and this is the code for that step.
		new TOTP(KEY64, 8, 30, 2, 1).validate(59000L, "94287082");
	}

	@Test
	public void acceptsFromTwoStepsBehindToOneAhead() throws Exception {
		final TOTP totp = new TOTP(KEY64, 8, 30, 2, 1);
		// 07081804 is the code of step 37037036 (1111111109 s)
		final long step = 37037036L * 30000L;
		// The current step is 37037038, so the window is 37037036 to 37037039.
		totp.validate(step + 2 * 30000L, "07081804");
		// The current step is 37037035, so the window is 37037033 to 37037036.
		totp.validate(step - 30000L, "07081804");
		// At +3 the window starts at 37037037, and at -2 it ends at 37037035; neither holds
		// 37037036.
		assertThrows(InvalidResponseException.class, () -> totp.validate(step + 3 * 30000L, "07081804"));
		assertThrows(InvalidResponseException.class, () -> totp.validate(step - 2 * 30000L, "07081804"));
		// A null password equals no generated code, so it fails.
		assertThrows(InvalidResponseException.class, () -> totp.validate(step, null));
	}

	@Test
	public void refusesKeyThatIsNotBase64() {
		assertThrows(InvalidKeyException.class, () -> new TOTP("not base64!".getBytes(), 6, 30, 2, 1));
	}
}
