package com.teltatec.adapter.idp.api.state;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Model class for the VERIFY_JWT_REQUIRED state.
 *
 */
public class VerifyJwtRequired {

	/**
	 * Holds the JWT as a raw string. Its signature is not checked in this class.
	 */
	private String signedJwt;

	/** 
	 * The signed JWT.
	 *
	 * @return The signed JWT.
	 */
	@Schema(description = "A generationTime that are supported by this adapter instance.")
	public String getSignedJwt() {
		return signedJwt;
	}

	/**
	 * Sets the signed JWT.
	 *
	 * @param signedJwt to be set.
	 */
	public void setSignedJwt(String signedJwt) {
		this.signedJwt = signedJwt;
	}
}
