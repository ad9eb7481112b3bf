/*
 * Drives the authentication adapter end to end. Each flow test starts at /start and answers the
 * service's authenticate page with allow or deny. It then follows the callback through the handler
 * to the host's resume path and checks what the host answers there. The helpers chain in that
 * order: consent returns the callback URL, and callback follows it and then the resume redirect.
 * Tests that must act between those two steps (logout, a forged CSRF token) keep the callback URL
 * and call them separately. Configuration tests pass one setting override to Browser.host and
 * expect a ValidationException instead of a host.
 */
package com.teltatec.adapter.idp.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

import stubs.Browser;

class TwitterAuthenticationAdapterTest {

	/**
	 * The authenticate page of the local mock service; startRedirectsToTheAuthenticatePage
	 * requires the /start redirect to begin with this address followed by ?oauth_token=.
	 */
	private static final String PAGE = "http://localhost:10150/oauth/authenticate";

	private static String location(HttpResponse<String> response) {
		// An absent Location header gives an empty string, so a missing redirect surfaces as a
		// failed assertion further on instead of an exception here.
		return response.headers().firstValue("Location").orElse("");
	}

	/** Starts a flow and answers the service's authenticate page: the callback URL it redirects to. */
	private static String consent(Browser browser, String decision) throws Exception {
		String page = location(browser.get("/start"));
		// The token is everything after the first '=' of the redirect, so oauth_token must be its
		// last query parameter; for example PAGE?oauth_token=abc yields abc, which is posted back
		// with the decision.
		return location(browser.post(PAGE, "oauth_token", page.substring(page.indexOf('=') + 1), "decision", decision));
	}

	/** The callback goes through the handler to the resume path: the host's answer there. */
	private static HttpResponse<String> callback(Browser browser, String url) throws Exception {
		String resume = location(browser.get(url));
		// The handler must send the browser to a /flow/<word> path with a query on a local port;
		// the assertion message shows the URL actually received.
		assertTrue(resume.matches("http://localhost:\\d+/flow/\\w+\\?.*"), resume);
		return browser.get(resume);
	}

	@Test
	void startRedirectsToTheAuthenticatePage() throws Exception {
		Browser browser = Browser.host();
		String page = location(browser.get("/start"));
		assertTrue(page.startsWith(PAGE + "?oauth_token="), page);
		assertTrue(browser.get(page).body().contains("sign you in as @janedoe"));
	}

	@Test
	void allowSucceedsWithTheAttributesAndTokens() throws Exception {
		Browser browser = Browser.host();
		String body = callback(browser, consent(browser, "allow")).body();
		assertTrue(body.startsWith("{\"status\":\"SUCCESS\""), body);
		// Each value is checked on its own so a failure names the missing one; every value, the
		// follower count too, must appear as a JSON string, and the two token entries are only
		// checked for their key.
		for (String attribute : new String[] { "\"id\":\"1234567\"", "\"name\":\"Jane Doe\"", "\"screen_name\":\"janedoe\"",
				"\"location\":\"Lisbon\"", "\"followers_count\":\"42\"", "\"access_token\":\"", "\"access_token_secret\":\"" }) {
			assertTrue(body.contains(attribute), attribute + " in " + body);
		}
	}

	@Test
	void failedUserDataCallEndsInFailure() throws Exception {
		// Only the user data URL is overridden, so consent and the callback still succeed and the
		// failure must come from that later call, reported at the resume path as FAILURE.
		Browser browser = Browser.host("field.Twitter User Data URL=http://localhost:10150/1.1/users/missing.json");
		String body = callback(browser, consent(browser, "allow")).body();
		assertTrue(body.startsWith("{\"status\":\"FAILURE\""), body);
	}

	@Test
	void denyRedirectsToTheUnauthorizedUrl() throws Exception {
		Browser browser = Browser.host();
		assertTrue(location(callback(browser, consent(browser, "deny"))).endsWith("/unauthorized"));
	}

	@Test
	void csrfMismatchRedirectsToTheErrorUrl() throws Exception {
		Browser browser = Browser.host();
		// Only the csrfToken value of an otherwise valid callback URL is replaced, so the mismatch
		// alone must send the browser to the error URL.
		String forged = consent(browser, "allow").replaceFirst("csrfToken=\\w+", "csrfToken=forged");
		assertTrue(location(callback(browser, forged)).contains("/error?errorMessage=CSRF+token+received+does+not+match"));
	}

	@Test
	void logoutClearsTheTokens() throws Exception {
		Browser browser = Browser.host();
		// The callback URL is taken before /logout, so replaying it afterwards shows that logout
		// cleared the tokens the flow needed: it ends at the error URL with an unknown-error
		// message.
		String callback = consent(browser, "allow");
		assertEquals("{\"logout\":true}", browser.get("/logout").body());
		assertTrue(location(callback(browser, callback)).contains("/error?errorMessage=An+unknown+error"));
	}

	@Test
	void validatorsRefuseBadConfigurations() {
		// Each call applies one override; a wrong consumer key or secret must already fail while
		// the configuration is checked, at the request-token step.
		refused("Error retrieving Request Token", "field.Consumer Key=other-key");
		refused("Error retrieving Request Token", "field.Consumer Secret=wrong-secret");
		// Table settings read table.<table>.<row>.<column>: row 1 given both columns, row 3 with
		// an empty attribute, and an additional attribute already selected elsewhere must each be
		// refused.
		refused("You can either select", "table.Attribute Selector.1.Additional Twitter Attribute=lang");
		refused("You must specify a value", "table.Attribute Selector.3.Twitter Attribute=");
		refused("location is already", "table.Attribute Selector.3.Additional Twitter Attribute=location");
		// SubPathValidator refuses a full URL with a host and a path with a trailing slash alike.
		refused("must be a sub-path", "field.Callback Endpoint=http://localhost/twitter-authn");
		refused("must be a sub-path", "field.Callback Endpoint=/twitter-authn/");
	}

	private static void refused(String message, String setting) {
		// Setting up the host must itself throw, and the message only has to contain the expected
		// text.
		ValidationException e = assertThrows(ValidationException.class, () -> Browser.host(setting));
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}
}
