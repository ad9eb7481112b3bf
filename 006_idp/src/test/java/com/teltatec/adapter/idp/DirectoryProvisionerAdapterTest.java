package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.Browser;

class DirectoryProvisionerAdapterTest {

	@Test
	void chainedAttributesArriveAtDirectory() throws Exception {
		Browser b = Browser.host();
		String outcome = b.get("/start").body();
		assertTrue(outcome.contains("\"status\":\"SUCCESS\"") && outcome.contains("\"username\":\"j.doe+sales;eu\""), outcome);
		String entry = b.get("http://localhost:10060/directory/v1/uid=j.doe%5C%2Bsales%5C%3Beu,ou=people,dc=example,dc=com",
				"Authorization", "Basic Y249RGlyZWN0b3J5IE1hbmFnZXI6ZG0tUGFzczE=").body();
		for (String part : new String[] { "\"uid\":\"j.doe+sales;eu\"", "\"mail\":[\"jdoe@example.local\"]", "\"cn\":\"John Doe\"" }) {
			assertTrue(entry.contains(part), entry);
		}
	}

	@Test
	void failedPutEndsInFailure() throws Exception {
		for (String override : new String[] { "field.3=wrong-password", "field.1=http://localhost:1/directory/v1/" }) {
			String outcome = Browser.host(override).get("/start").body();
			assertTrue(outcome.contains("\"status\":\"FAILURE\""), outcome);
		}
	}

	@Test
	void mappedAttributeTheFlowLacksIsLeftOut() throws Exception {
		String outcome = Browser.host("table.Attribute Mapping.4.Incoming Attribute=department",
				"table.Attribute Mapping.4.Directory Attribute=departmentNumber").get("/start").body();
		assertTrue(outcome.contains("\"status\":\"SUCCESS\""), outcome);
	}
}
