/*
 * Checks /start under default settings, which answer SUCCESS with randomValue 1 and a
 * runTimestamp, and with Success Or Fail Response set to Fail, which answers a bare FAILURE.
 */
package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.Browser;

class SuccessFailLogInfoTest {

	@Test
	void successOrFailAsConfigured() throws Exception {
		String body = Browser.host().get("/start").body();
		assertTrue(body.startsWith("{\"status\":\"SUCCESS\"") && body.contains("\"randomValue\":1,\"runTimestamp\":\""), body);
		assertEquals("{\"status\":\"FAILURE\"}", Browser.host("field.Success Or Fail Response=Fail").get("/start").body());
	}
}
