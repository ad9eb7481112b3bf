package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Browser;
import stubs.Host;

class SampleEAMAdaptorTest {
	static Browser browser;

	@BeforeAll
	static void start() throws Exception {
		browser = Browser.host();
	}

	static String hint(String key) throws Exception {
		return hint(key, "{\"sub\":\"jdoe\",\"preferred_username\":\"John\"}");
	}

	static String hint(String key, String claims) throws Exception {
		return browser.post("https://localhost:" + Host.setting("eam.port") + "/token", "key", key,
				"claims", claims).body();
	}

	static String login(String hint) throws Exception {
		return browser.post("/start", "id_token_hint", hint).body();
	}

	@Test
	void hintSignedWithEitherKeyOfTheTenantIsSuccess() throws Exception {
		for (String key : new String[] { "0", "1" }) {
			String out = login(hint(key));
			assertTrue(out.contains("SUCCESS") && out.contains("\"username\":\"jdoe\"") && out.contains("\"prefered\":\"John\""), out);
		}
	}

	@Test
	void keyNotInTheSetTamperedOrBrokenHintIsErrorResponse() throws Exception {
		String[] part = hint("1").split("\\.");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Signature other = Signature.getInstance("SHA256withRSA");
		other.initSign(generator.generateKeyPair().getPrivate());
		other.update((part[0] + "." + part[1]).getBytes());
		assertTrue(login(part[0] + "." + part[1] + "." + Base64.getUrlEncoder().encodeToString(other.sign())).contains("VALIDATION_ERROR"));
		String forged = Base64.getUrlEncoder().encodeToString("{\"sub\":\"root\",\"preferred_username\":\"x\"}".getBytes());
		assertTrue(login(part[0] + "." + forged + "." + part[2]).contains("VALIDATION_ERROR"));
		assertTrue(login("e30.e30.e30").contains("Invalid credentials provided."));
	}

	@Test
	void expiredHintIsErrorResponse() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		assertTrue(login(hint("0", "{\"sub\":\"jdoe\",\"preferred_username\":\"John\",\"exp\":" + (now - 60) + "}")).contains("VALIDATION_ERROR"));
		assertTrue(login(hint("0", "{\"sub\":\"jdoe\",\"preferred_username\":\"John\",\"exp\":" + (now + 600) + "}")).contains("SUCCESS"));
	}

	@Test
	void missingOrShortHintIsFailureOrErrorResponse() throws Exception {
		assertEquals("{\"status\":\"FAILURE\"}", browser.post("/start", "state", "x").body());
		assertTrue(login("e30.e30").contains("Invalid credentials provided."));
	}
}
