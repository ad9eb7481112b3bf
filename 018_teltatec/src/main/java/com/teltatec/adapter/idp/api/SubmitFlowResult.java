package com.teltatec.adapter.idp.api;

import io.swagger.v3.oas.annotations.media.Schema;

public class SubmitFlowResult {

	/**
	 * Model for the submitFlowResult action: the flow result as a JSON string.
	 */
	private String flowResult;

	@Schema(description = "The result of the executed flow, a JSON object of the user's attributes.", required = true)
	public String getFlowResult() {
		return flowResult;
	}

	public void setFlowResult(String flowResult) {
		this.flowResult = flowResult;
	}
	
}
