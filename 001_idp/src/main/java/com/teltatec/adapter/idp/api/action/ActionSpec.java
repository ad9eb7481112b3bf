package com.teltatec.adapter.idp.api.action;

import com.teltatec.adapter.idp.api.error.ErrorDetailSpec;
import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;

/**
 * This class includes all of the actions for the adapter.
 **/
public class ActionSpec {

	/** User ID submission authenticator action. **/
	public static final AuthnActionSpec<SubmitUserId> SUBMIT_USERID = new AuthnActionSpec.Builder()
			.id("submitUserId").description("Submit the user's id.")
			.modelClass(SubmitUserId.class).error(CommonErrorSpec.VALIDATION_ERROR)
			.errorDetail(ErrorDetailSpec.INVALID_USERID).build();

	/** User PASSWORD+MEMORABLE characters submission authenticator action. **/
	public static final AuthnActionSpec<SubmitPasswordMemorableCharacters> SUBMIT_PASSWORD_MEMORABLE_CHARS = new AuthnActionSpec.Builder()
			.id("submitPasswordMemorableCharacters").description("Submit the user's password and memorable characters.")
			.modelClass(SubmitPasswordMemorableCharacters.class).error(CommonErrorSpec.VALIDATION_ERROR)
			.errorDetail(ErrorDetailSpec.INVALID_USERID).build();


	/** SUBMIT OTP DEVICE **/
	public static final AuthnActionSpec<SubmitDeviceForOTP> SUBMIT_OTP_DEVICE = new AuthnActionSpec.Builder()
			.id("submitDeviceForOTP").description("Submit the user's device.")
			.modelClass(SubmitDeviceForOTP.class).error(CommonErrorSpec.VALIDATION_ERROR)
			.errorDetail(ErrorDetailSpec.INVALID_USERID).build();

	/** SUBMIT JWT FOR SIGNATURE **/
	public static final AuthnActionSpec<SubmitJwtForSigning> SUBMIT_JWT_FOR_SIGNATURE = new AuthnActionSpec.Builder()
			.id("submitJwtForSignature").description("Submit the JWT for signature.")
			.modelClass(SubmitJwtForSigning.class).error(CommonErrorSpec.VALIDATION_ERROR)
			.errorDetail(ErrorDetailSpec.INVALID_USERID).build();

	/** SUBMIT JWT FOR VERIFY **/
	public static final AuthnActionSpec<SubmitJwtForVerifying> SUBMIT_JWT_FOR_VERIFY = new AuthnActionSpec.Builder()
			.id("submitJwtForVerify").description("Submit the JWT for verifying.")
			.modelClass(SubmitJwtForVerifying.class).error(CommonErrorSpec.VALIDATION_ERROR)
			.errorDetail(ErrorDetailSpec.INVALID_USERID).build();

}
