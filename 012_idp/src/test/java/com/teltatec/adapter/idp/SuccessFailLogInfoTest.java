/*
 * Checks that /start follows the Success Or Fail Response setting. A failure carries a message
 * only when custom messages are switched on and the message is not empty.
 */
package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import stubs.Browser;

class SuccessFailLogInfoTest {

	@Test
	void successOrFailAsConfigured() throws Exception {
		String body = Browser.host().get("/start").body();
		assertTrue(body.startsWith("{\"status\":\"SUCCESS\"") && body.contains("\"randomValue\":") && body.contains("\"runTimestamp\":"), body);
		assertEquals("{\"status\":\"FAILURE\"}", Browser.host("field.Success Or Fail Response=Fail").get("/start").body());
	}

	@Test
	void customFailMessageIsPropagatedOnlyWhenItHasText() throws Exception {
		HttpResponse<String> response = Browser.host("field.Success Or Fail Response=Fail",
				"field.Return a custom message on failure=true").get("/start");
		assertEquals(500, response.statusCode());
		// Without a Custom Fail Message override, the message text comes back in the body together
		// with status 500.
		assertEquals("{\"status\":\"FAILURE\",\"message\":\"The sample adapter was set to fail.\"}", response.body());
		// An empty Custom Fail Message gives the bare FAILURE body, the same as with custom
		// messages switched off.
		assertEquals("{\"status\":\"FAILURE\"}", Browser.host("field.Success Or Fail Response=Fail",
				"field.Return a custom message on failure=true", "field.Custom Fail Message=").get("/start").body());
	}
}
