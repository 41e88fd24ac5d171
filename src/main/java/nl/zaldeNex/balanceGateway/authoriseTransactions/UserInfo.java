package nl.zaldeNex.balanceGateway.authoriseTransactions;

/**
 * UserInfo, key
 * 
 */
public class UserInfo {

	/**
	 * The fields are set only by the constructor and have no setters.
	 */
	private String key;
	private String userName;
	private Integer userId;

	/**
	 * constructor
	 * 
	 * @param key
	 * @param userName
	 * @param userId 
	 */
	public UserInfo(Integer userId, String key, String userName) {
		// The constructor takes id, key, name, which differs from the field order.
		this.key = key;
		this.userName = userName;
		this.userId = userId;
	}

	/**
	 * getter
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * getter
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * getter
	 * @return the userId
	 */
	public Integer getUserId() {
		return userId;
	}
	
	
}
