/*
 * Declares the FLOW_RESULT_REQUIRED authentication state, whose model is FlowResultRequired. From
 * this state a client may either submit the flow result or cancel the authentication.
 */
package com.teltatec.adapter.idp.api;

import com.teltatec.sdk.api.authn.common.CommonActionSpec;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;

public class StateSpec {
	
	public static final AuthnStateSpec<FlowResultRequired> FLOW_RESULT_REQUIRED = new AuthnStateSpec.Builder()
			.status("FLOW_RESULT_REQUIRED")
			.description("The flow result is required.")
			.modelClass(FlowResultRequired.class)
			.action(ActionSpec.SUBMIT_FLOW_RESULT)
			.action(CommonActionSpec.CANCEL_AUTHENTICATION)
			.build();
	
}
