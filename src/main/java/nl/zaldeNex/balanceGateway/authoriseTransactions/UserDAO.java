/*
 * Finds the user set as authoriser of a sendlist by joining the sendlist table to gen_ug. It packs
 * that user's id, name and a secret built by Util.generateSecret20 from the stored passwd value
 * into a UserInfo. A pooled connection from DAO is borrowed and handed back in finally on every
 * path.
 */
package nl.zaldeNex.balanceGateway.authoriseTransactions;

import java.sql.Connection;
import java.sql.SQLException;

import nl.zaldeNex.balanceGateway.authoriseTransactions.OTP.Util;
import nl.zaldeNex.balanceGateway.authoriseTransactions.exceptions.TransactionOrUserNotFoundException;
import nl.knowledgeplaza.util.JdbcUtil;

public class UserDAO extends DAO {

	/**
	 * finds the data of the user that should or already has authorised the
	 * transaction / sendlist
	 * 
	 * @param transactionID
	 * @return
	 * @throws TransactionOrUserNotFoundException 
	 */
	public UserInfo getUserInfoByTransaction(String transactionID) throws TransactionOrUserNotFoundException {
		log4j.debug("UserDAO.getUserInfoByTransaction called");
		
		// The join returns a row only when the sendlist exists and its authoriser matches a gen_ug
		// id.
		final String lSql = 
				"SELECT     gen_ug.ug_id, " + 
				"    gen_ug.ug_name, " + 
				"    gen_ug.passwd " + 
				"FROM gen_ug " + 
				"INNER JOIN sendlist s ON s.authoriser = gen_ug.ug_id " + 
				"AND s.sendlist_id = ? ";
		log4j.debug(lSql);
		log4j.debug("sendlistID: " + transactionID);

		Connection lConn = getConnection();
		try {
			// A non-numeric id such as "12a" makes Integer.parseInt throw NumberFormatException,
			// which is not caught here and reaches the caller.
			final Object[] params = {Integer.parseInt(transactionID)};
			JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, lSql, params);
			// An empty result is reported as TransactionOrUserNotFoundException rather than as
			// null.
			if(lResult.size() == 0) {
				throw new TransactionOrUserNotFoundException(transactionID);
			}
			Integer userId = lResult.getInt("ug_id");
			String userName = lResult.getString("ug_name");
			String key = 
					lResult.getString("passwd");
				
			if (log4j.isDebugEnabled()) {
				log4j.debug("returned info on user " + userName);
			}
			lConn.commit();
			log4j.info("UserDAO.getUserInfoByTransaction returned");
			return new UserInfo(userId, Util.generateSecret20(key), userName);
		} catch (SQLException e) {
			log4j.error("Could not find user data", e);
		} finally {
			returnConnection(lConn);
		}
		log4j.debug("UserDAO.getUserInfoByTransaction returned null");
		return null;
	}

}
