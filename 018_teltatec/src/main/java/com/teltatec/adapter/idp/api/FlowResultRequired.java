/*
 * A plain bean for the FLOW_RESULT_REQUIRED state, whose single flowResult string is read and
 * written through its accessors.
 */
package com.teltatec.adapter.idp.api;

import io.swagger.v3.oas.annotations.media.Schema;

public class FlowResultRequired {

	private String flowResult;

	@Schema(description = "A list of user attribute names that are supported by this adapter instance.")
	public String getFlowResult() {
		return flowResult;
	}

	public void setFlowResult(String flowResult) {
		this.flowResult = flowResult;
	}
	
}
