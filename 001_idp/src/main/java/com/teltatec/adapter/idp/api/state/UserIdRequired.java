package com.teltatec.adapter.idp.api.state;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The state model class for the {@link StateSpec#USER_ID_REQUIRED} state.
 * Contains the flowId for the current authentication flow.
 *
 */
public class UserIdRequired {

	/**
	 * Both fields start null and are returned exactly as set. Nothing here validates the JWT or
	 * links it to the flowId.
	 */
	private String customJWT;
	/**
	 * Identifies the authentication flow this state belongs to.
	 */
	private String flowId;
	
	/**
	 * Custom JWT for input from user.
	 *
	 * @return Custom JWT.
	 */
	@Schema(description = "A custom JWT that are supported by this adapter instance.")
	public String getCustomJWT() {
		return customJWT;
	}

	/**
	 * Sets custom JWT.
	 *
	 * @param customJWT
	 *            the same custom JWT.
	 */
	public void setCustomJWT(String customJWT) {
		this.customJWT = customJWT;
	}

	/** 
	 * The flowId.
	 *
	 * @return The flowId.
	 */
	@Schema(description = "The flowId for the authorization flow.")
	public String getFlowId() {
		return flowId;
	}

	/**
	 * Sets the flowId.
	 *
	 * @param flowId to be set.
	 */
	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}
}
