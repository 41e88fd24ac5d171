/*
 * Runs the filter against a real database. Each test reseeds the tables, mocks a request carrying
 * send list ids and a password, and calls doFilter. It then checks the attributes set on the
 * request and which send lists the table marks authorised. Passwords are derived from the current
 * time and the user's stored secret.
 */
package nl.zaldeNex.balanceGateway.authoriseTransactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.ServletException;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The filter's jobs against the PostgreSQL that scripts/with-postgres starts; only the servlet
 * objects are test doubles.
 */
public class AuthoriseByTOTPFilterPlusTest {
	/**
	 * ConfigurationProperties reads a system property before the file, so setting this key
	 * overrides the function name; tearDown clears it so later tests read the file again.
	 */
	private static final String FUNCTION_KEY = "nl.knowledgeplaza.zaldenex.authorizedTransactions.dbFunction.authoriseTransaction";

	private final AuthoriseByTOTPFilterPlus filter = new AuthoriseByTOTPFilterPlus();
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	private final FilterChain chain = mock(FilterChain.class);
	private Connection db;

	@Before
	public void setUp() throws Exception {
		ConfigurationProperties config = ConfigurationProperties.get();
		String pool = config.get("defaultJdbcConnectionName");
		// Uses the same url, user and password keys as the default pool. This connection stays in
		// auto-commit, so the seeded rows are committed before doFilter runs.
		db = DriverManager.getConnection(config.get(pool + ".url"), config.get(pool + ".user"), config.get(pool + ".password"));
		// Send lists 12, 7 and 40 point at user 1 and 30 at user 2. Row 40 starts authorised,
		// which is why it appears in every expected result.
		db.createStatement().execute("DELETE FROM sendlist; DELETE FROM gen_ug;"
				+ "INSERT INTO gen_ug VALUES (1, 'alice', 'alice-secret'), (2, 'bob', 'bob-secret');"
				+ "INSERT INTO sendlist VALUES (12, 1, false), (7, 1, false), (30, 2, false), (40, 1, true);");
		filter.init(mock(FilterConfig.class));
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty(FUNCTION_KEY);
		db.close();
	}

	@Test
	public void authorisesTheFirstAuthorisersSendLists() throws Exception {
		// Ids 12 and 7 are user 1's and keep their request order in the attribute; 30 is user 2's
		// and fails. The table result is sorted by id.
		HttpServletRequest request = request("12,7,30", currentCode("alice-secret"));
		filter.doFilter(request, response, chain);
		verify(request).setAttribute("P_SENDLIST_IDS_SUCCES", "12,7");
		verify(request).setAttribute("P_SENDLIST_IDS_FAIL", "30");
		verify(chain).doFilter(request, response);
		assertEquals("7,12,40", authorisedIds());
	}

	@Test
	public void wrongPasswordFailsEverySendList() throws Exception {
		HttpServletRequest request = request("12,7", "12345");
		filter.doFilter(request, response, chain);
		// The success attribute is expected as an empty string rather than left unset.
		verify(request).setAttribute("P_SENDLIST_IDS_SUCCES", "");
		verify(request).setAttribute("P_SENDLIST_IDS_FAIL", "12,7");
		assertEquals("40", authorisedIds());
	}

	@Test
	public void alreadyAuthorisedSendListFails() throws Exception {
		HttpServletRequest request = request("12,40", currentCode("alice-secret"));
		filter.doFilter(request, response, chain);
		verify(request).setAttribute("P_SENDLIST_IDS_SUCCES", "12");
		verify(request).setAttribute("P_SENDLIST_IDS_FAIL", "40");
	}

	@Test
	public void withoutFunctionSendListsCountAsAuthorisedWithoutCall() throws Exception {
		// The empty value overrides the file. Id 12 is reported as authorised, yet the table is
		// unchanged.
		System.setProperty(FUNCTION_KEY, "");
		HttpServletRequest request = request("12", currentCode("alice-secret"));
		filter.doFilter(request, response, chain);
		verify(request).setAttribute("P_SENDLIST_IDS_SUCCES", "12");
		assertEquals("40", authorisedIds());
	}

	@Test
	public void incompleteRequests() throws Exception {
		HttpServletRequest plain = mock(HttpServletRequest.class);
		// Without the AUTHORISE_BY_TOTP parameter, the request passes down the chain with no
		// attributes set.
		filter.doFilter(plain, response, chain);
		verify(chain).doFilter(plain, response);
		verify(plain, never()).setAttribute(anyString(), any());

		String code = currentCode("alice-secret");
		// Missing ids, ids that split into nothing, and a missing password each raise
		// ServletException.
		assertThrows(ServletException.class, () -> filter.doFilter(request(null, code), response, chain));
		assertThrows(ServletException.class, () -> filter.doFilter(request(",,", code), response, chain));
		assertThrows(ServletException.class, () -> filter.doFilter(request("12", null), response, chain));
	}

	private HttpServletRequest request(String sendListIds, String otp) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter("AUTHORISE_BY_TOTP")).thenReturn("1");
		when(request.getParameter("P_SENDLIST_IDS")).thenReturn(sendListIds);
		when(request.getParameter("P_OTP")).thenReturn(otp);
		return request;
	}

	private String authorisedIds() throws Exception {
		ResultSet rs = db.createStatement().executeQuery(
				"SELECT string_agg(sendlist_id::text, ',' ORDER BY sendlist_id) FROM sendlist WHERE authorised");
		rs.next();
		return rs.getString(1);
	}

	/** The RFC 6238 code of now, for a key that is the SHA-1 digest of the passwd. */
	private static String currentCode(String passwd) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the raw SHA-1 digest whose Base64 text Util.generateSecret20 returns.
		mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-1").digest(passwd.getBytes(StandardCharsets.UTF_8)), "HmacSHA1"));
		// The counter is the number of whole 30 second steps since the epoch, as 8 big-endian
		// bytes.
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
		// Byte 19 is the last of the 20 byte HMAC-SHA1 result. Its low nibble gives an offset of 0
		// to 15, which keeps offset+3 in range.
		int offset = hash[19] & 0xf;
		// Reads four bytes big-endian and clears the sign bit, as the 0x7f mask does in
		// TOTP.generate.
		int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
		// For example, 4567 becomes 004567.
		return String.format("%06d", binary % 1000000);
	}
}
