package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.Browser;

class SingularkeyWidgetAdapterTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static Browser browser;

	@BeforeAll
	static void start() throws Exception {
		browser = Browser.host();
	}

	@Test
	void widgetPageWithTokenVariablesAndCsrfToken() throws Exception {
		String page = browser.get("/start").body();
		assertTrue(page.matches("(?s).*<dt>skToken</dt><dd>\\{\"access_token\":\"[\\w-]{32}\",\"companyId\":\"example-company\"}</dd>.*"), page);
		assertTrue(page.contains("<p>Sign on with the widget</p>"), page);
		assertTrue(page.matches("(?s).*<dt>cSRFToken</dt><dd>\\w{20}</dd>.*"), page);
		assertTrue(page.contains("<dt>typeOfId</dt><dd>flowId</dd>"), page);
	}

	@Test
	void postedFlowResultEndsInSuccessWithContractAttributes() throws Exception {
		Matcher resume = Pattern.compile("action=\"(/flow/\\w+)\"").matcher(browser.get("/start").body());
		assertTrue(resume.find());
		String result = "{\"interactionId\":\"i1\",\"companyId\":\"c1\",\"connectionId\":\"n1\",\"connectorId\":\"k1\",\"id\":\"x1\","
				+ "\"capabilityName\":\"cap\",\"flowId\":\"f1\",\"success\":true,\"parameters\":{\"p\":1},\"additionalProperties\":{\"q\":2}}";
		ObjectNode want = JSON.createObjectNode().put("status", "SUCCESS");
		want.putObject("attributes").put("interactionId", "i1").put("companyId", "c1").put("connectionId", "n1")
				.put("connectorId", "k1").put("id", "x1").put("capabilityName", "cap").put("flowId", "f1").put("success", true)
				.put("parameters", "{\"p\":1}").put("additionalProperties", "{\"q\":2}").put("flowResult", result);
		assertEquals(want, JSON.readTree(browser.post(resume.group(1), "pf.submit", "submitFlowResult", "flowResult", result).body()));
	}

	@Test
	void unknownApiActionAnswersInvalidActionId() throws Exception {
		HttpResponse<String> response = browser.api("apiflow1", "noSuchAction", "{}");
		assertEquals(400, response.statusCode());
		assertTrue(response.body().contains("\"code\":\"INVALID_ACTION_ID\""), response.body());
	}

	@Test
	void adminActionReturnsDone() throws Exception {
		assertEquals("done", browser.get("/admin/action?name=The%20action").body().trim());
	}
}
