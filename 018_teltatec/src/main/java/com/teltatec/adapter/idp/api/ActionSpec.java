/*
 * Defines the submitFlowResult authentication action. Its payload model is SubmitFlowResult, and
 * it reports failures as a validation error with the INVALID_FLOW_RESULT detail.
 */
package com.teltatec.adapter.idp.api;

import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;

public class ActionSpec {

	public static final AuthnActionSpec<SubmitFlowResult> SUBMIT_FLOW_RESULT = new AuthnActionSpec.Builder()
			.id("submitFlowResult")
			.description("Submit the result of executing a flow")
			.modelClass(SubmitFlowResult.class)
			.error(CommonErrorSpec.VALIDATION_ERROR)
			.errorDetail(ErrorDetailSpec.INVALID_FLOW_RESULT)
			.build();
	
}
