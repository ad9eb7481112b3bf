/*
 * Checks that /start under default settings answers SUCCESS with the two session values as
 * username and email attributes, and answers a bare FAILURE when set to fail.
 */
package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import stubs.Browser;

class TestSessionStateSampleTest {

	@Test
	void sessionValuesComeBackAsAttributes() throws Exception {
		assertEquals("{\"status\":\"SUCCESS\",\"attributes\":{\"email\":\"value2\",\"username\":\"value1\"}}",
				Browser.host().get("/start").body());
		assertEquals("{\"status\":\"FAILURE\"}", Browser.host("field.Success Or Fail Response=Fail").get("/start").body());
	}
}
