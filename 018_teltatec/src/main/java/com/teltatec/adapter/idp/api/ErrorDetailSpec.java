/*
 * Declares the INVALID_FLOW_RESULT error detail and ties it to the common validation error by its
 * parent code, for use by submitFlowResult.
 */
package com.teltatec.adapter.idp.api;

import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.spec.AuthnErrorDetailSpec;

public class ErrorDetailSpec {

	public static final AuthnErrorDetailSpec INVALID_FLOW_RESULT = new AuthnErrorDetailSpec.Builder()
			.code("INVALID_FLOW_RESULT")
			.message("An invalid flow result was provided.")
			.parentCode(CommonErrorSpec.VALIDATION_ERROR.getCode())
			.build();
	
}
