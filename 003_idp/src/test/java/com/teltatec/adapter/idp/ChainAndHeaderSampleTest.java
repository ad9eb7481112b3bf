package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import stubs.Browser;

class ChainAndHeaderSampleTest {

	@Test
	void successOrFailAsConfigured() throws Exception {
		assertEquals("{\"status\":\"SUCCESS\",\"attributes\":{\"riskvalue\":1,\"username\":\"usernamegoeshere\"}}",
				Browser.host().get("/start").body());
		assertEquals("{\"status\":\"FAILURE\"}",
				Browser.host("field.Success Or Fail Response=Fail").get("/start").body());
	}
}
