package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.Browser;

class SingularkeyWidgetAdapterTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String RESULT = "{\"interactionId\":\"i1\",\"companyId\":\"c1\",\"connectionId\":\"n1\",\"connectorId\":\"k1\",\"id\":\"x1\","
			+ "\"capabilityName\":\"cap\",\"flowId\":\"f1\",\"success\":true,\"parameters\":{\"p\":1},\"additionalProperties\":{\"q\":2}}";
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

	/** Posts the flow result to the form of a fresh widget page, with the page's CSRF token or an empty one. */
	private static JsonNode submit(String result, boolean withToken) throws Exception {
		Matcher form = Pattern.compile("(?s)action=\"(/flow/\\w+)\".*name=\"cSRFToken\" value=\"(\\w+)\"").matcher(browser.get("/start").body());
		assertTrue(form.find());
		return JSON.readTree(browser.post(form.group(1), "pf.submit", "submitFlowResult", "flowResult", result,
				"cSRFToken", withToken ? form.group(2) : "").body());
	}

	@Test
	void postedFlowResultEndsInSuccessWithContractAttributes() throws Exception {
		ObjectNode want = JSON.createObjectNode().put("status", "SUCCESS");
		want.putObject("attributes").put("interactionId", "i1").put("companyId", "c1").put("connectionId", "n1")
				.put("connectorId", "k1").put("id", "x1").put("capabilityName", "cap").put("flowId", "f1").put("success", true)
				.put("parameters", "{\"p\":1}").put("additionalProperties", "{\"q\":2}").put("flowResult", RESULT);
		assertEquals(want, submit(RESULT, true));
	}

	@Test
	void browserPostWithoutThePageTokenEndsInFailure() throws Exception {
		assertEquals("{\"status\":\"FAILURE\"}", submit(RESULT, false).toString());
	}

	@Test
	void flowResultNotParsedOrLackingAnAttributeEndsInFailure() throws Exception {
		assertEquals("{\"status\":\"FAILURE\"}", submit("{\"interactionId\":\"i1\"", true).toString());
		assertEquals("{\"status\":\"FAILURE\"}", submit("{\"interactionId\":\"i1\",\"companyId\":\"c1\"}", true).toString());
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
