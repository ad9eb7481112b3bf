/*
 * Tests the widget adapter through the page the stub host serves at /start. It covers the token
 * variables, CSRF token and widget URL printed there, the parameters JSON built from settings, and
 * the flow-result form post. Each Browser.host call starts the host with the given setting
 * overrides, so each check sees its own configuration. Flow results post back to the page's /flow/
 * action and are answered with SUCCESS attributes or a bare FAILURE.
 */
package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.Browser;

class SingularkeyWidgetAdapterTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	/** The parameters JSON the widget page shows, the host started with the settings and overrides. */
	private static JsonNode parameters(String... overrides) throws Exception {
		// The non-greedy group stops at the first </dd>, so only the parameters entry is read even
		// though other dl entries follow it.
		Matcher m = Pattern.compile("<dt>parameters</dt><dd>(.*?)</dd>").matcher(Browser.host(overrides).get("/start").body());
		assertTrue(m.find());
		return JSON.readTree(m.group(1));
	}

	@Test
	void widgetPageWithTokenVariablesAndCsrfToken() throws Exception {
		String page = Browser.host().get("/start").body();
		// The access token must be 32 word-or-dash characters and the CSRF token 20 word
		// characters; (?s) lets .* run across line breaks in the page.
		assertTrue(page.matches("(?s).*<dt>skToken</dt><dd>\\{\"access_token\":\"[\\w-]{32}\",\"companyId\":\"example-company\"}</dd>.*"), page);
		assertTrue(page.contains("<p>Sign on with the widget</p>"), page);
		assertTrue(page.matches("(?s).*<dt>cSRFToken</dt><dd>\\w{20}</dd>.*"), page);
		assertTrue(page.contains("<dt>jsWidgetUrl</dt><dd>https://localhost:10090/widget.js</dd>"), page);
	}

	@Test
	void parametersFromTableRows() throws Exception {
		// With extended properties and pushed authn requests both switched off, only the entries
		// from the table rows remain in the parameters.
		assertEquals(JSON.readTree("{\"userId\":\"jdoe\",\"email\":\"jdoe@example.local\",\"locale\":\"en-GB\",\"channel\":\"web\"}"),
				parameters("field.INCLUDE EXTENDED PROPERTIES=false", "field.INCLUDE PUSHED AUTHN REQUESTS=false"));
	}

	@Test
	void extendedPropertiesOfClientElseConnection() throws Exception {
		JsonNode client = parameters().get("extendedProperties");
		assertEquals(2, client.size());
		assertTrue(client.toString().contains("{\"theme\":\"dark\"}") && client.toString().contains("{\"groups\":[\"staff\",\"admins\"]}"), client.toString());
		// For a client id other than the default, the connection's single extended property is
		// used instead of the client's two.
		assertEquals("[{\"brand\":\"example\"}]", parameters("in.oauth.client.id=other-client").get("extendedProperties").toString());
	}

	@Test
	void signedRequestClaimsWhenParChecked() throws Exception {
		assertEquals(JSON.readTree("{\"client_id\":\"example-client\",\"claims\":{\"userinfo\":{\"acr\":{\"essential\":true}}}}"),
				parameters().get("signedreqattr"));
	}

	/** Posts the flow result to the form of a fresh widget page, with the page's CSRF token or an empty one. */
	private static JsonNode submit(Browser browser, String result, boolean withToken) throws Exception {
		// The form action and CSRF token are read from one fresh page in this browser, so the
		// token belongs to the session that browser holds.
		Matcher form = Pattern.compile("(?s)action=\"(/flow/\\w+)\".*name=\"cSRFToken\" value=\"(\\w+)\"").matcher(browser.get("/start").body());
		assertTrue(form.find());
		return JSON.readTree(browser.post(form.group(1), "pf.submit", "submitFlowResult", "flowResult", result,
				"cSRFToken", withToken ? form.group(2) : "").body());
	}

	@Test
	void postedFlowResultEndsInSuccessSkippingAbsentAttributes() throws Exception {
		String result = "{\"interactionId\":\"i1\",\"companyId\":\"c1\",\"success\":true,\"parameters\":{\"p\":1}}";
		ObjectNode want = JSON.createObjectNode().put("status", "SUCCESS");
		// Every top-level field of the flow result comes back as a string attribute: the boolean
		// as "true", the nested object as its JSON text, and the whole result once more as
		// flowResult.
		want.putObject("attributes").put("interactionId", "i1").put("companyId", "c1").put("success", "true")
				.put("parameters", "{\"p\":1}").put("flowResult", result);
		assertEquals(want, submit(Browser.host(), result, true));
	}

	@Test
	void browserPostWithoutThePageTokenOrWithResultNotParsedEndsInFailure() throws Exception {
		Browser browser = Browser.host();
		// The same browser is used both times: first the token is blanked, then the result JSON is
		// cut short, so each failure has a single cause.
		assertEquals("{\"status\":\"FAILURE\"}", submit(browser, "{\"companyId\":\"c1\"}", false).toString());
		assertEquals("{\"status\":\"FAILURE\"}", submit(browser, "{\"companyId\":\"c1\"", true).toString());
	}

	@Test
	void unknownApiActionAnswersInvalidActionId() throws Exception {
		HttpResponse<String> response = Browser.host().api("apiflow1", "noSuchAction", "{}");
		assertEquals(400, response.statusCode());
		assertTrue(response.body().contains("\"code\":\"INVALID_ACTION_ID\""), response.body());
	}
}
