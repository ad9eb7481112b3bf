package com.teltatec.adapter.idp.api.state;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Model class for the OTP_DEVICE_REQUIRED state.
 *
 */
public class DeviceRequired {

	/**
	 * Kept as a plain String, so its format is whatever the caller sets. It stays null until set.
	 */
	private String generationTime;

	/** 
	 * The generation time.
	 *
	 * @return The generation time.
	 */
	@Schema(description = "A userId that are supported by this adapter instance.")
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
