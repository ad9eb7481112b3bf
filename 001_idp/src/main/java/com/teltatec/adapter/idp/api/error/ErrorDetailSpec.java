package com.teltatec.adapter.idp.api.error;

import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.spec.AuthnErrorDetailSpec;

/**
 * A class that contains the error detail specifications used by this adapter.
 *
 */
public class ErrorDetailSpec {

	/**
	 * Parented to the common VALIDATION_ERROR code, so a bad userid is reported as a specific kind
	 * of validation failure.
	 */
	public static final AuthnErrorDetailSpec INVALID_USERID = new AuthnErrorDetailSpec.Builder().code("INVALID_USERID")
			.message("An invalid userid was provided.").parentCode(CommonErrorSpec.VALIDATION_ERROR.getCode()).build();
}
