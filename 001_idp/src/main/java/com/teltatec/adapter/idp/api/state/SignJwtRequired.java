package com.teltatec.adapter.idp.api.state;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Model class for the SIGN_JWT_REQUIRED state.
 *
 */
public class SignJwtRequired {

	/**
	 * A plain String with no format enforced. It stays null until setGenerationTime is called.
	 */
	private String generationTime;

	/** 
	 * The generation time.
	 *
	 * @return The generation time.
	 */
	@Schema(description = "A generationTime that are supported by this adapter instance.")
	public String getGenerationTime() {
		return generationTime;
	}

	/**
	 * Sets the generation time.
	 *
	 * @param genTime the generation time.
	 */
	public void setGenerationTime(String genTime) {
		this.generationTime = genTime;
	}
}
