package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Browser;

/** The Open Banking adapter through the authentication API, with users.ldif and the claims stand-in. */
class AuthenticationAdapterTest {
	private static final String PASSWORD = "submitPasswordMemorableCharacters";
	private Browser b;

	@BeforeEach
	void start() throws Exception {
		b = Browser.host();
	}

	private String call(String action, String json) throws Exception {
		return b.api("f1", action, json).body();
	}

	private static String secret(String password, String position, String character) {
		return "{\"password\":\"" + password + "\",\"memorableCharacters\":[{\"memorableChar\":\"1\",\"memorableValue\":\"m\"},"
				+ "{\"memorableChar\":\"" + position + "\",\"memorableValue\":\"" + character + "\"}]}";
	}

	private void login() throws Exception {
		call("submitUserId", "{\"userId\":\"jdoe\"}");
		assertTrue(call(PASSWORD, secret("Sunny-Day-42", "9", "e")).contains("\"status\":\"OTP_DEVICE_REQUIRED\""));
	}

	private String startJwt(HttpResponse<String> start) {
		return start.headers().firstValue("Location").orElseThrow().replaceAll(".*customJwt=|&.*", "");
	}

	@Test
	void startRedirectsWithCheckedSignedJwt() throws Exception {
		HttpResponse<String> start = b.get("/pf-ws/authn/flows/f1");
		assertEquals(302, start.statusCode());
		assertTrue(start.headers().firstValue("Location").get().matches("https://localhost:10013/landing\\?customJwt=ey[^&]+&flowId=f1"));
		String claims = new String(Base64.getUrlDecoder().decode(startJwt(start).split("\\.")[1]));
		assertTrue(claims.contains("\"openbanking_intent_id\":\"urn-intent-1\",\"client_id\":\"tpp-client\",\"flowId\":\"f1\""), claims);
		assertTrue(b.get("/pf-ws/authn/flows/f2", "User-Agent", "Mozilla/5.0 (iPhone)").headers().firstValue("Location").get()
				.startsWith("https://localhost:10013/mobile?customJwt=ey"));
		// an intent the claims-validation API does not know: refused, no redirect
		HttpResponse<String> refused = Browser.host("in.signed.request.claims={\"claims\":{\"userinfo\":"
				+ "{\"openbanking_intent_id\":{\"value\":\"urn-intent-9\"}}}}").get("/pf-ws/authn/flows/f3");
		assertEquals(500, refused.statusCode());
		assertTrue(refused.body().contains("FAILURE"));
	}

	@Test
	void submitUserIdReadsTheDirectory() throws Exception {
		String state = call("submitUserId", "{\"userId\":\"jdoe\"}");
		assertTrue(state.contains("\"status\":\"PASSWORD_MEMORABLE_CHARS_REQUIRED\",\"customerId\":\"100200300\","
				+ "\"hashedCustomerId\":\"6c70d0999b3e"), state);
		assertTrue(state.contains("\"accountType\":\"Personal\",\"memorableWordLength\":9,"
				+ "\"_links\":{\"submitPasswordMemorableCharacters\""), state);
		HttpResponse<String> blank = b.api("f1", "submitUserId", "{\"userId\":\" \"}");
		assertEquals(400, blank.statusCode());
		assertTrue(blank.body().contains("\"code\":\"VALIDATION_ERROR\"") && blank.body().contains("INVALID_USERID"));
	}

	@Test
	void passwordAndMemorableCharacters() throws Exception {
		call("submitUserId", "{\"userId\":\"jdoe\"}");
		String failure = "{\"status\":\"FAILURE\",\"message\":\"Invalid credentials.\"}";
		assertEquals(failure, call(PASSWORD, secret("Sunny-Day-41", "9", "e")));
		assertEquals(failure, call(PASSWORD, secret("Sunny-Day-42", "9", "d")));
		assertEquals(302, b.get("/pf-ws/authn/flows/f1").statusCode());
		login();
		assertEquals(failure, call(PASSWORD, secret("Sunny-Day-41", "9", "e")));
		assertEquals(302, b.get("/pf-ws/authn/flows/f1").statusCode());
		assertTrue(call("submitDeviceForOTP", "{\"otpDevice\":\"+447700900123\"}").contains("\"code\":\"INVALID_REQUEST\""));
	}

	@Test
	void userIdFormPost() throws Exception {
		b.get("/pf-ws/authn/flows/f1");
		HttpResponse<String> state = b.post("/flow/f1", "pf.submit", "Next", "userId", "jdoe");
		assertTrue(state.body().contains("\"status\":\"PASSWORD_MEMORABLE_CHARS_REQUIRED\""), state.body());
	}

	@Test
	void directoryConnectionsAreClosed() throws Exception {
		call("submitUserId", "{\"userId\":\"jdoe\"}");
		login();
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith("to localhost:10011")));
	}

	@Test
	void deviceForOtpEndsTheFlowAfterTheSecrets() throws Exception {
		call("submitUserId", "{\"userId\":\"jdoe\"}");
		assertTrue(call("submitDeviceForOTP", "{\"otpDevice\":\"+447700900123\"}").contains("\"code\":\"INVALID_REQUEST\""));
		login();
		String success = call("submitDeviceForOTP", "{\"otpDevice\":\"+447700900123\"}");
		assertTrue(success.startsWith("{\"status\":\"SUCCESS\""), success);
		for (String attribute : new String[] {"\"userId\":\"jdoe\"", "\"openbanking_intent_id\":\"urn-intent-1\"",
				"\"acr\":\"urn:openbanking:psd2:sca\"", "\"iss\":\"tpp-client\"", "\"otpDevice\":\"+447700900123\""}) {
			assertTrue(success.contains(attribute), attribute);
		}
	}

	@Test
	void signAndVerifyJwt() throws Exception {
		String jwt = startJwt(b.get("/pf-ws/authn/flows/f1"));
		String sign = "{\"customJWTForSigning\":\"" + jwt + "\"}";
		assertTrue(call("submitJwtForSignature", sign).contains("\"code\":\"INVALID_REQUEST\""));
		login();
		assertTrue(call("submitJwtForSignature", sign).contains("\"code\":\"INVALID_REQUEST\""));
		assertTrue(b.get("/pf-ws/authn/flows/f1").body().contains("\"status\":\"SIGN_JWT_REQUIRED\""));
		String state = call("submitJwtForSignature", sign);
		assertTrue(state.contains("\"status\":\"VERIFY_JWT_REQUIRED\""), state);
		String[] signed = state.replaceAll(".*\"signedJwt\":\"|\".*", "").split("\\.");
		assertEquals(jwt.split("\\.")[1], signed[1]);
		String forged = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"flowId\":\"f9\"}".getBytes());
		assertTrue(call("submitJwtForVerify", "{\"customJwtForVerifying\":\"" + signed[0] + "." + forged + "." + signed[2] + "\"}")
				.contains("\"code\":\"VALIDATION_ERROR\""));
		assertTrue(call("submitJwtForVerify", "{\"customJwtForVerifying\":\"" + String.join(".", signed) + "\"}")
				.contains("{\"status\":\"SUCCESS\""));
	}

	@Test
	void cancelAndUnknownAction() throws Exception {
		assertEquals("{\"status\":\"FAILURE\",\"message\":\"User clicked Cancel\"}", call("cancelAuthentication", "{}"));
		assertTrue(call("submitNothing", "{}").contains("\"code\":\"INVALID_ACTION_ID\""));
	}
}
