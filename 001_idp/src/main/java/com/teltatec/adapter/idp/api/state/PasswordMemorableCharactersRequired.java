package com.teltatec.adapter.idp.api.state;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Model class for the PASSWORD_MEMORABLE_CHARS_REQUIRED state.
 *
 */
public class PasswordMemorableCharactersRequired {

	//UserInfo
	private String customerId;
	/**
	 * Only held here, alongside customerId. This class neither computes nor checks the hash.
	 */
	private String hashedCustomerId;
	private String accountType;
	
	/**
	 * A primitive int, so it reads as 0 rather than null when the setter was never called.
	 */
	private int memorableWordLength;

	/** 
	 * The customerId.
	 *
	 * @return The customerId.
	 */
	@Schema(description = "A customerId that are supported by this adapter instance.")
	public String getCustomerId() {
		return customerId;
	}

	/**
	 * Sets the customerId.
	 *
	 * @param customerId to be set.
	 */
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	
	@Schema(description = "A hashedCustomerId that are supported by this adapter instance.")
	public String getHashedCustomerId() {
		return hashedCustomerId;
	}

	public void setHashedCustomerId(String hashedCustomerId) {
		this.hashedCustomerId = hashedCustomerId;
	}

	/** 
	 * The accountType.
	 *
	 * @return The accountType.
	 */
	@Schema(description = "A accountType that are supported by this adapter instance.")
	public String getAccountType() {
		return accountType;
	}

	/**
	 * Sets the accountType.
	 *
	 * @param accountType to be set.
	 */
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}
	
	/** 
	 * The memorable word length.
	 *
	 * @return The memorable word length.
	 */
	@Schema(description = "A accountType that are supported by this adapter instance.")
	public int getMemorableWordLength() {
		return memorableWordLength;
	}

	/**
	 * Sets the memorable word length.
	 *
	 * @param memorableWordLength to be set.
	 */
	public void setMemorableWordLength(int memorableWordLength) {
		// No range check is made, so zero or negative lengths are stored as given.
		this.memorableWordLength = memorableWordLength;
	}
}
