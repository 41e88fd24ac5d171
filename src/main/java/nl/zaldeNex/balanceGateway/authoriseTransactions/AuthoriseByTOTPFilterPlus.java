package nl.zaldeNex.balanceGateway.authoriseTransactions;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zaldeNex.balanceGateway.authoriseTransactions.OTP.TOTP;
import nl.zaldeNex.balanceGateway.authoriseTransactions.OTP.exceptions.InvalidKeyException;
import nl.zaldeNex.balanceGateway.authoriseTransactions.OTP.exceptions.InvalidResponseException;
import nl.zaldeNex.balanceGateway.authoriseTransactions.exceptions.AuthoriseTransactionFailedException;
import nl.zaldeNex.balanceGateway.authoriseTransactions.exceptions.TransactionOrUserNotFoundException;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Servlet filter that checks P_OTP against the authoriser of the first send list in
 * P_SENDLIST_IDS. It then authorises every listed send list that belongs to that same authoriser
 * and leaves the outcome in request attributes for the next step in the chain.
 */
public class AuthoriseByTOTPFilterPlus implements Filter {
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	
	private static Logger log4j = Log4jUtil.createLogger();

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		log4j.debug("AuthoriseByTOTPFilterPlus.doFilter called");
		// Non-HTTP requests, and requests without the AUTHORISE_BY_TOTP parameter, pass straight
		// through untouched.
		if(shouldFilterBeApplied(request, response)) {
			HttpServletRequest pReq = (HttpServletRequest)request;
			List<String> sendListIDs = getSendListIds(pReq);
			// A value made only of commas, such as ",,", splits to an empty list and ends up here.
			if(sendListIDs.size() < 1) {
				throw new ServletException("zero P_SENDLIST_IDS");
			}
			populateSuccessAndFailList(pReq, sendListIDs);

		}
		
		// The chain always continues once the filter has applied, even if every send list failed;
		// failures are reported only through the fail attribute.
		applyNextFilterInChain(chain, request, response);
		log4j.debug("AuthoriseByTOTPFilterPlus.doFilter returned");
	}
	
	/**
	 * authenticates the authoriser of the first sendlist with the OTP and
	 * authorises every sendlist that belongs to that same authoriser
	 * 
	 * @param pReq
	 * @param sendListIDs
	 * @throws ServletException
	 */
	private void populateSuccessAndFailList(final HttpServletRequest pReq, final List<String> sendListIDs)
			throws ServletException {
		log4j.debug("AuthoriseByTOTPFilterPlus.populateSuccessAndFailList called");
		List<String> successList = new ArrayList<String>();
		List<String> failList = new ArrayList<String>();
		
		UserDAO userDAO = new UserDAO();
		// Only the first id decides whose key checks the OTP. The OTP is validated once, against
		// the current time in milliseconds.
		UserInfo initialUserInfo = getInitialUserInfo(sendListIDs.get(0), userDAO);
		TransactionDAO transactionDAO = new TransactionDAO();
		Integer authenticatedUserId = initialUserInfo == null ? null : initialUserInfo.getUserId();
		// This throws when P_OTP is absent, before any send list is touched.
		String otp = getOTPFromRequest(pReq);
		boolean authenticated = initialUserInfo != null && validateOTP(otp, initialUserInfo.getKey(), new Date().getTime());
		
		for (String sendListID : sendListIDs) {
			
			// If the first authoriser is unknown or the OTP is rejected, every id goes to the fail
			// list.
			if(authenticatedUserId != null && authenticated) {
				// Each id is looked up again so that a send list of another authoriser cannot be
				// authorised with the first authoriser's OTP.
				UserInfo currentUserInfo = getInitialUserInfo(sendListID, userDAO);
				if(currentUserInfo != null && authenticatedUserId.equals(currentUserInfo.getUserId())) {
					try {
						// Ids that are not whole numbers already failed the lookup above, which
						// parses them as int and yields null, so only numeric ids get here.
						final BigDecimal transactionID = transactionDAO.authoriseTransaction(authenticatedUserId, BigDecimal.valueOf(Long.parseLong(sendListID)));
						// The success list holds the value returned by the DAO, while the fail
						// list holds the raw ids from the request.
						successList.add(transactionID.toString());
					} catch (AuthoriseTransactionFailedException e) {
						failList.add(sendListID);
						log4j.error(e);
					}
				} else {
					log4j.info("transaction authorised by different authoriser: "
							+ sendListID);
					failList.add(sendListID);
				}
			} else {
				log4j.info("Authenticating '"
						+ (initialUserInfo == null ? "unknown user" : initialUserInfo.getUserName())
						+ "', incorrect password");
				failList.add(sendListID);
			} 
		}
		addListsToParameters(pReq, successList, failList);
		log4j.debug("AuthoriseByTOTPFilterPlus.populateSuccessAndFailList returned");
	}

	/**
	 * add success and fail lists as parameters to the request, so the next page
	 * can be generated to show the results
	 * 
	 * @param pReq
	 * @param successList
	 * @param failList
	 */
	void addListsToParameters(HttpServletRequest pReq,
			List<String> successList, List<String> failList) {
		log4j.debug("AuthoriseByTOTPFilterPlus.addListsToParameters called");
		pReq.setAttribute("P_SENDLIST_IDS_SUCCES",
				getStringFromList(successList));
		pReq.setAttribute("P_SENDLIST_IDS_FAIL", getStringFromList(failList));
		log4j.debug("AuthoriseByTOTPFilterPlus.addListsToParameters returned");
	}


	/**
	 * check if the filter should be applied
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	boolean shouldFilterBeApplied(ServletRequest request, ServletResponse response) {
		log4j.debug("AuthoriseByTOTPFilterPlus.shouldFilterBeApplied called");
		boolean applyFilter = request instanceof HttpServletRequest
				&& response instanceof HttpServletResponse
				&& request.getParameter("AUTHORISE_BY_TOTP") != null;
		log4j.debug("AuthoriseByTOTPFilterPlus.shouldFilterBeApplied returned; return value: "
				+ applyFilter);
		return applyFilter;
	}


	/**
	 * try to find the info of the authoriser of the sendlist
	 * 
	 * @param sendListID
	 * @param userDAO
	 * @return user info or null
	 */
	UserInfo getInitialUserInfo(String sendListID,
			UserDAO userDAO) {
		// Any exception, including a non-numeric id or a database error, becomes null, and the
		// caller treats null as an unknown authoriser.
		log4j.debug("AuthoriseByTOTPFilterPlus.getInitialUserInfo called");
		try {
			UserInfo userInfoByTransaction = userDAO.getUserInfoByTransaction(sendListID);
			log4j.debug("AuthoriseByTOTPFilterPlus.getInitialUserInfo returned; return value: "
					+ userInfoByTransaction);
			return userInfoByTransaction;
		} catch (TransactionOrUserNotFoundException e) {
			log4j.error(e);
			log4j.debug("AuthoriseByTOTPFilterPlus.getInitialUserInfo returned in error");
			return null;
		} catch (Exception e) {
			log4j.error(e);
			log4j.debug("AuthoriseByTOTPFilterPlus.getInitialUserInfo returned in error");
			return null;
		}
	}

	/**
	 * Helper method that generate commasplitted list of strings.
	 * 
	 * @param stringList
	 *            list of Strings with the items that should be converted in an
	 *            commandelimited string.
	 * @return Commasplitted string.
	 */
	public static String getStringFromList(final List<String> stringList) {
		// Joins with plain commas and no spaces. For ["12","7"] the capacity is 2 separators plus
		// 3 characters, which is 5, and the result is "12,7".
		log4j.debug("AuthoriseByTOTPFilterPlus.getStringFromList called");

		String separator = ",";
		// Generate the size of string needed, by calculating the known
		// separators
		// size
		int total = (stringList.size() * separator.length());

		// To prevent problems with the calculation of the capacity in the case
		// of
		// an empty list return here what should be returned.
		if (total == 0) {
			log4j.debug("AuthoriseByTOTPFilterPlus.getStringFromList returned; return value: <empty string>");
			return "";
		}

		for (String s : stringList) {
			total = total + s.length();
		}

		// One separator is reserved per item, including the leading comma that is cut off below.
		final StringBuilder sb = new StringBuilder(total);
		for (String s : stringList) {
			sb.append(",").append(s);
		}
		// De eerste , weghalen
		String result = sb.substring(separator.length());
		log4j.debug("AuthoriseByTOTPFilterPlus.getStringFromList returned; return value: "
				+ result);
		return result;
	}

	/**
	 * checks if the One Time Password is valid
	 * 
	 * @param otp
	 * @param key64
	 * @param time
	 * @return
	 */
	private boolean validateOTP(String otp, String key64, long time) {
		// Returns true only when TOTP.validate completes without throwing. A null key gives false
		// without building a TOTP.
		log4j.debug("AuthoriseByTOTPFilterPlus.validateOTP called");
		if (key64 == null) {
			log4j.warn("No Key64 found");
			log4j.debug("AuthoriseByTOTPFilterPlus.validateOTP returned; return value: false");
			return false;
		}
		log4j.debug("key64.getBytes: " + key64.getBytes());
		try {
			// String.getBytes uses the platform default charset, so the key bytes depend on the
			// server's encoding.
			TOTP totp = new TOTP(key64.getBytes(), 6, 30, 2, 1);
			totp.validate(time, otp);
			log4j.debug("AuthoriseByTOTPFilterPlus.validateOTP returned; return value: true");
			return true;
		} catch (InvalidResponseException e) {
			log4j.error(e.getMessage(), e);
			log4j.debug("AuthoriseByTOTPFilterPlus.validateOTP returned in error");
			return false;
		} catch (InvalidKeyException e) {
			log4j.error(e.getMessage(), e);
			log4j.debug("AuthoriseByTOTPFilterPlus.validateOTP returned in error");
			return false;
		}
	}

	
	/**
	 * Getting the sendlist id(s) from the httpRequest.
	 * 
	 * @param pReq
	 *            HttpServletRequest object, containing the parameters send by
	 *            the user.
	 * @return List of Strings with sendlist_ids
	 * @throws ServletException
	 */
	List<String> getSendListIds(HttpServletRequest pReq) throws ServletException {
		log4j.debug("AuthoriseByTOTPFilterPlus.getSendListIds called");
		if (pReq.getParameter("P_SENDLIST_IDS") != null) {
			String sendlistIDs = pReq.getParameter("P_SENDLIST_IDS");
			if (log4j.isDebugEnabled()) {
				log4j.debug("P_SENDLIST_IDS=" + sendlistIDs);
			}
			// Spaces are trimmed only around commas. "12 , 7" gives ["12","7"], while " 12" keeps
			// its leading space. Trailing empty items are dropped, so "12,," gives ["12"]. The
			// returned list is fixed-size.
			List<String> returnList = Arrays.asList(sendlistIDs.split("\\s*,\\s*"));
			log4j.debug("AuthoriseByTOTPFilterPlus.getSendListIds returned; return value: " + returnList);
			return returnList;
		}
		log4j.debug("AuthoriseByTOTPFilterPlus.getSendListIds returned in error");
		throw new ServletException("no P_SENDLIST_IDS");
	}
	
	String getOTPFromRequest(HttpServletRequest pReq) throws ServletException {
		log4j.debug("AuthoriseByTOTPFilterPlus.getOTPFromRequest called");

		// The OTP value itself is never written to the log, only that it was received.
		if (pReq.getParameter("P_OTP") != null) {
			String otp = pReq.getParameter("P_OTP");
			if (log4j.isDebugEnabled()) {
				log4j.debug("P_OTP received");
			}
			log4j.debug("AuthoriseByTOTPFilterPlus.getOTPFromRequest returned");
			return otp;
		}
		
		log4j.debug("AuthoriseByTOTPFilterPlus.getOTPFromRequest returned in error");
		throw new ServletException("no P_OTP");
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		log4j.info("AuthoriseByTOTPFilterPlus.init called");
		log4j.info("AuthoriseByTOTPFilterPlus.init returns");
	}

	/**
	 * Passer to next filter, or let operation in servlet start.
	 * 
	 * @param chain
	 *            A filterchain object used to continue the filterchain.
	 * @param pReq
	 *            Normal httpsrequest for (later) authorisationfilter.
	 * @param pResp
	 *            Normal httpsresponse for (later) authorisationfilter.
	 * @throws IOException
	 * @throws ServletException
	 */
	void applyNextFilterInChain(FilterChain chain, ServletRequest pReq,
			ServletResponse pResp) throws IOException, ServletException {
		chain.doFilter(pReq, pResp);
	}

}
