/*
 * Defines the authentication states this adapter can report, each as a shared constant built with
 * AuthnStateSpec.Builder. Every state pairs a status string and description with the model class
 * carrying its data. Each lists two actions: one adapter-specific submit action from ActionSpec
 * and the common cancel action.
 */
package com.teltatec.adapter.idp.api.state;

import com.teltatec.adapter.idp.api.action.ActionSpec;
import com.teltatec.sdk.api.authn.common.CommonActionSpec;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;

/**
 * A class that contains the authentication API state specifications that are
 * used by this adapter.
 *
 */
public class StateSpec {

	/**
	 * Its model carries the flowId and a custom JWT; SUBMIT_USERID is the only action besides
	 * cancelling.
	 */
	public static final AuthnStateSpec<UserIdRequired> USER_ID_REQUIRED = new AuthnStateSpec.Builder()
			.status("USER_ID_REQUIRED").description("The user's ID is required.").modelClass(UserIdRequired.class)
			.action(ActionSpec.SUBMIT_USERID).action(CommonActionSpec.CANCEL_AUTHENTICATION).build();
	
	/**
	 * Its model exposes customer details and the memorable word length.
	 */
	public static final AuthnStateSpec<PasswordMemorableCharactersRequired> PASSWORD_MEMORABLE_CHARS_REQUIRED = new AuthnStateSpec.Builder()
			.status("PASSWORD_MEMORABLE_CHARS_REQUIRED").description("The password and memorable word's characters required.").modelClass(PasswordMemorableCharactersRequired.class)
			.action(ActionSpec.SUBMIT_PASSWORD_MEMORABLE_CHARS).action(CommonActionSpec.CANCEL_AUTHENTICATION).build();

	/**
	 * Its model holds a generation time string.
	 */
	public static final AuthnStateSpec<DeviceRequired> OTP_DEVICE_REQUIRED = new AuthnStateSpec.Builder()
			.status("OTP_DEVICE_REQUIRED").description("The device i.e. mobile number is required for OTP required.").modelClass(DeviceRequired.class)
			.action(ActionSpec.SUBMIT_OTP_DEVICE).action(CommonActionSpec.CANCEL_AUTHENTICATION).build();
	
	/**
	 * Its model also holds only a generation time.
	 */
	public static final AuthnStateSpec<SignJwtRequired> SIGN_JWT_REQUIRED = new AuthnStateSpec.Builder()
			.status("SIGN_JWT_REQUIRED").description("The sign on JWT is required.").modelClass(SignJwtRequired.class)
			.action(ActionSpec.SUBMIT_JWT_FOR_SIGNATURE).action(CommonActionSpec.CANCEL_AUTHENTICATION).build();
	
	/**
	 * Its model holds the signed JWT.
	 */
	public static final AuthnStateSpec<VerifyJwtRequired> VERIFY_JWT_REQUIRED = new AuthnStateSpec.Builder()
			.status("VERIFY_JWT_REQUIRED").description(" JWT for verifying required.").modelClass(VerifyJwtRequired.class)
			.action(ActionSpec.SUBMIT_JWT_FOR_VERIFY).action(CommonActionSpec.CANCEL_AUTHENTICATION).build();
}
