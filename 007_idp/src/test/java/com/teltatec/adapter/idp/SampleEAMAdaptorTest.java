package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
		return browser.post("https://localhost:" + Host.setting("eam.port") + "/token", "key", key,
				"claims", "{\"sub\":\"jdoe\",\"preferred_username\":\"John\"}").body();
	}

	static String login(String hint) throws Exception {
		return browser.post("/start", "id_token_hint", hint).body();
	}

	@Test
	void hintSignedWithTheKeyReadIsSuccess() throws Exception {
		String out = login(hint("1"));
		assertTrue(out.contains("SUCCESS") && out.contains("\"username\":\"jdoe\"") && out.contains("\"prefered\":\"John\""), out);
	}

	@Test
	void otherKeyTamperedOrBrokenHintIsErrorResponse() throws Exception {
		assertTrue(login(hint("0")).contains("VALIDATION_ERROR"));
		String[] part = hint("1").split("\\.");
		String forged = Base64.getUrlEncoder().encodeToString("{\"sub\":\"root\",\"preferred_username\":\"x\"}".getBytes());
		assertTrue(login(part[0] + "." + forged + "." + part[2]).contains("VALIDATION_ERROR"));
		assertTrue(login("e30.e30.e30").contains("Invalid credentials provided."));
	}
}
