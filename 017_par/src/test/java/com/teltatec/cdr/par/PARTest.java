/*
 * Runs one host for the whole class and checks its endpoint that takes pushed authorization
 * requests and its authorization endpoint. JWTs are signed by a local signing service. A push
 * posts a signed client assertion and a signed request object. Its answer holds a request_uri
 * whose tail is then handed to the authorization endpoint, which echoes the parameters it
 * received. Tests share host, browser and port through static fields, so the drop-off failure test
 * restarts the host on the same port and restores its settings before returning.
 */
package com.teltatec.cdr.par;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Browser;
import stubs.par.ParHost;

class PARTest {
	/**
	 * The authorization path up to the request_uri prefix; tests append the reference returned by
	 * a push or an unknown one.
	 */
	static final String AUTHZ = "/as/authorization.oauth2?client_id=cdr-client&request_uri=urn:ietf:params:oauth:request_uri:";
	static final String GOOD = "\"client_id\":\"cdr-client\",\"response_type\":\"code id_token\",\"redirect_uri\":"
			+ "\"https://client.example.local/cb\",\"scope\":\"openid accounts\",\"exp\":4102444800,\"cdr_arrangement_id\":\"arr-1\"";
	static Browser b;
	static String iss;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		port = ParHost.start(Path.of("settings.properties"), "host.port=0");
		b = new Browser(port);
		iss = "http://localhost:" + port;
	}

	@AfterAll
	static void stop() throws Exception {
		ParHost.stop();
	}

	static String sign(String claims) throws Exception {
		// Every signed JWT gets iss set to the client and aud set to this host's address, which
		// uses the port returned when the host started.
		return b.post("http://localhost:10171/sign/cdr-client", "claims", "{\"iss\":\"cdr-client\",\"aud\":\"" + iss + "\"," + claims + "}").body();
	}

	static HttpResponse<String> par(String assertion, String request) throws Exception {
		return b.post("/as/par.oauth2", "client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer",
				"client_assertion", assertion, "request", request);
	}

	static String tamper(String jwt) {
		// Overwrites the last four characters of the signature part, so the token keeps its form
		// but its signature no longer matches.
		return jwt.substring(0, jwt.length() - 4) + "AAAA";
	}

	static String assertion() throws Exception {
		return sign("\"sub\":\"cdr-client\",\"exp\":4102444800");
	}

	@Test
	void pushedRequestIsStoredAndPutBackIntoTheAuthorizationRequest() throws Exception {
		HttpResponse<String> r = par(assertion(), sign(GOOD));
		assertEquals(201, r.statusCode());
		assertTrue(r.body().contains("\"expires_in\":90"), r.body());
		// The regex keeps the text between request_uri: and the next quote, that is the reference;
		// the shown request must carry the pushed parameters and the request object but no
		// request_uri.
		String shown = b.get(AUTHZ + r.body().replaceAll(".*request_uri:([^\"]+)\".*", "$1")).body();
		assertTrue(shown.contains("\"response_type\":[\"code id_token\"]") && shown.contains("\"request\":[\"ey")
				&& !shown.contains("request_uri"), shown);
	}

	@Test
	void pushedParametersWithoutRequestObjectMustBeTheClientsOwn() throws Exception {
		String[] form = { "client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer", "client_assertion",
				assertion(), "response_type", "code", "client_id", "cdr-client", "redirect_uri", "https://client.example.local/cb" };
		assertEquals(201, b.post("/as/par.oauth2", form).statusCode());
		// form[9] is the redirect_uri value: a different one is refused, and copyOf(form, 6) keeps
		// only the client authentication and response_type, which is refused too.
		form[9] = "https://client.example.local/other";
		assertEquals(400, b.post("/as/par.oauth2", form).statusCode());
		assertEquals(400, b.post("/as/par.oauth2", Arrays.copyOf(form, 6)).statusCode());
	}

	@Test
	void failedDropOffIsAnErrorNotARequestUri() throws Exception {
		// A wrong init.PFAgentlessPassword makes storing the pushed request fail, which must
		// answer 500 instead of handing out a request_uri; finally restarts with the normal
		// settings for the other tests.
		ParHost.start(Path.of("settings.properties"), "host.port=" + port, "init.PFAgentlessPassword=wrong");
		try {
			HttpResponse<String> r = par(assertion(), sign(GOOD));
			assertEquals(500, r.statusCode(), r.body());
		} finally {
			ParHost.start(Path.of("settings.properties"), "host.port=" + port);
		}
	}

	@Test
	void unknownReferencePassesTheRequestOnUnchanged() throws Exception {
		// An unknown reference is not an error; the authorization request goes on with its
		// request_uri as sent.
		assertTrue(b.get(AUTHZ + "nope").body().contains("\"request_uri\":[\"urn:ietf:params:oauth:request_uri:nope\"]"));
	}

	@Test
	void badClientAssertionIsUnauthorized() throws Exception {
		HttpResponse<String> r = par(tamper(assertion()), sign(GOOD));
		assertTrue(r.statusCode() == 401 && r.body().contains("invalid_client"), r.body());
	}

	@Test
	void requestObjectFailingARuleIsRefused() throws Exception {
		// Each variant breaks one rule: another redirect_uri, scope without openid, no exp,
		// another client_id, an embedded request_uri, arrangement ids arr-2 and arr-9, and a
		// smaller exp value.
		for (String claims : new String[] { GOOD.replace("local/cb", "local/other"), GOOD.replace("openid ", ""),
				GOOD.replace("\"exp\":4102444800,", ""), GOOD.replace("\"client_id\":\"cdr-client\"", "\"client_id\":\"other\""),
				GOOD + ",\"request_uri\":\"urn:x\"", GOOD.replace("arr-1", "arr-2"), GOOD.replace("arr-1", "arr-9"),
				GOOD.replace("4102444800", "1000000000") }) {
			HttpResponse<String> r = par(assertion(), sign(claims));
			assertEquals(400, r.statusCode(), claims);
			assertTrue(r.body().contains("invalid_request_object"), r.body());
		}
		// A broken request object signature gets 400 with a can-not-verify message, whereas a
		// broken client assertion gets 401 with invalid_client.
		HttpResponse<String> r = par(assertion(), tamper(sign(GOOD)));
		assertTrue(r.statusCode() == 400 && r.body().contains("can not verify"), r.body());
	}
}
