/*
 * Runs the login and registration flows end to end through the stub browser and host. start()
 * opens the login page in a new browser and records its form action and hidden fields in page.
 * share() has a stub wallet answer one of the two QR requests and checks that the poll reports
 * complete. post() submits the form with one button value plus the recorded fields. Tests check
 * the adapter's JSON result, the forms it renders, the verification status endpoint, admin
 * registration of the application instance, and a few units directly. Tests that change settings
 * restore the defaults in finally.
 */
package com.teltatec.adapter.idp.shocard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.adapter.idp.shocard.data.RestClientApiData;
import com.teltatec.adapter.idp.shocard.data.RestClientAuthnData;
import com.teltatec.adapter.idp.shocard.data.SessionData;
import com.teltatec.adapter.idp.shocard.verify.VerifyUser;
import com.teltatec.did.sdk.client.DistributedIdClient;
import com.teltatec.did.sdk.client.service.model.ApplicationInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.state.KeyValueStateSupport;

import stubs.Browser;
import stubs.Host;

class ShocardLoginRegisterAdapterTest {
	/**
	 * Keys in the card->attribute form that the registration request asks for and the wallet
	 * shares.
	 */
	private static final String FIRST = "U.S. Passport->First Name";
	private static final String LAST = "U.S. Passport->Last Name";
	private Browser b;
	private final Map<String, String> page = new HashMap<>();
	/**
	 * JUnit makes a new instance for each test, so each test gets a wallet id the identity cloud
	 * does not know unless that test registers it.
	 */
	private final String wallet = UUID.randomUUID().toString();

	@BeforeAll
	static void host() throws Exception {
		// Starts the host with default settings once, before any test runs.
		Browser.host();
	}

	/** A new browser opens the login page; its form action and hidden fields are kept. */
	private String start() throws Exception {
		b = new Browser(Integer.parseInt(Host.setting("host.port")));
		String body = b.get("/start").body();
		// Matches both action="..." and name="x" value="...". Group 2 is null for the action,
		// which is stored under "action"; each hidden field is stored under its own name, and a
		// later match overwrites an earlier one.
		Matcher m = Pattern.compile("(action|name=\"(\\w+)\" value)=\"([^\"]*)\"").matcher(body);
		while (m.find()) {
			page.put(m.group(2) == null ? "action" : m.group(2), m.group(3));
		}
		return body;
	}

	/** The wallet answers the request behind a QR code; the page's poll then finds that session complete. */
	private void share(String qrCode, String sessionId, String walletId, String... claims) throws Exception {
		// The form is "wallet", the id, then the claims as name/value pairs, for example FIRST, a
		// value, LAST, a value.
		String[] form = new String[claims.length + 2];
		form[0] = "wallet";
		form[1] = walletId;
		System.arraycopy(claims, 0, form, 2, claims.length);
		b.post(page.get(qrCode), form);
		assertEquals("{\"state\":\"complete\"}",
				b.get("/ext/shocard/messagestatus?sessionId=" + page.get(sessionId)).body());
	}

	private String post(String name, String value) throws Exception {
		// Each post sends the four hidden fields start() recorded, so start() must have run in the
		// same test first.
		return b.post(page.get("action"), name, value, "loginQrCodeUrl", page.get("loginQrCodeUrl"), "registerQrCodeUrl",
				page.get("registerQrCodeUrl"), "loginSessionId", page.get("loginSessionId"), "regSessionId",
				page.get("regSessionId")).body();
	}

	@Test
	void adminActionRegistersApplicationInstance() throws Exception {
		KeyValueStateSupport kvs = new KeyValueStateSupport();
		// The stored value before the admin action, to show that the action stores a different
		// instance.
		Object before = kvs.getValue("ShocardApplicationInstance");
		start();
		assertEquals("Success!", b.get("/admin/action?name=Register%20Shocard%20Application").body().trim());
		Object after = kvs.getValue("ShocardApplicationInstance");
		assertNotEquals(before, after);
		start();
		String id = ApplicationInstance.fromJson(after.toString()).getId().toString();
		// A page opened after registration issues its QR request with the new instance as sender
		// ("from").
		assertTrue(b.get(page.get("loginQrCodeUrl")).body().contains("\"from\":\"" + id + "\""));
	}

	@Test
	void adminActionWithoutAccessTokenRegistersNothing() throws Exception {
		try {
			// A wrong client secret leaves the admin action without an access token, so nothing
			// should be stored.
			Browser.host("environment.idcloud.client.secret=wrong");
			start();
			Object before = new KeyValueStateSupport().getValue("ShocardApplicationInstance");
			assertNotEquals("Success!", b.get("/admin/action?name=Register%20Shocard%20Application").body().trim());
			assertEquals(before, new KeyValueStateSupport().getValue("ShocardApplicationInstance"));
		} finally {
			Browser.host();
		}
	}

	@Test
	void loginPageShowsBothQrCodesForItsSessions() throws Exception {
		// Splitting on the data-URI prefix gives three pieces when the page holds exactly two
		// inline PNG images.
		assertEquals(3, start().split("src=\"data:image/png;base64,").length);
		String login = b.get(page.get("loginQrCodeUrl")).body();
		String register = b.get(page.get("registerQrCodeUrl")).body();
		assertTrue(login.contains("\"note\":\"login\"") && login.contains("\"ss_id\":\"" + page.get("loginSessionId")));
		assertTrue(register.contains("\"requested_keys\":[\"" + FIRST + "\",\"" + LAST + "\",\"U.S. Passport->Birth Date\"]")
				&& register.contains("\"ss_id\":\"" + page.get("regSessionId")));
	}

	@Test
	void knownWalletSignsOn() throws Exception {
		// The identity cloud stub's configured user, which the login flow treats as a known
		// wallet.
		String known = Host.setting("identitycloud.users");
		start();
		share("loginQrCodeUrl", "loginSessionId", known);
		assertEquals("{\"status\":\"SUCCESS\",\"username\":\"" + known + "\",\"attributes\":{\"shocard_id\":\"" + known
				+ "\"}}", post("pf.submit", "login_proceed"));
	}

	@Test
	void unknownWalletGetsRegistrationForm() throws Exception {
		start();
		share("loginQrCodeUrl", "loginSessionId", wallet);
		String form = post("pf.submit", "login_proceed");
		assertTrue(form.contains("<div id=\"register\" style=\"display:block\">"));
		assertTrue(form.contains("name=\"loginSessionId\" value=\"" + page.get("loginSessionId") + "\""));
		assertTrue(form.contains("name=\"regSessionId\" value=\"" + page.get("regSessionId") + "\""));
	}

	/** Registration: shared claims, the claims form while the ID verification runs (its status reported), claim_view. */
	@Test
	void registrationWithClaimsAndIdVerification() throws Exception {
		start();
		share("registerQrCodeUrl", "regSessionId", wallet, FIRST, "Jane", LAST, "Doe");
		String claims = post("pf.submit", "register_proceed");
		assertTrue(claims.contains("<div id=\"claims\" style=\"display:none\">") && claims.contains("<td>Jane</td>"));
		assertTrue(b.get("/ext/shocard/verifystatus").body().contains("\"status\":\"INIT\""));
		// The wallet's inbox is reached by swapping the requests/... tail of the QR URL for
		// inboxes/<wallet>; the adapter's message there carries idv_url.
		String inbox = b.get(page.get("loginQrCodeUrl").replaceAll("requests/.*", "inboxes/" + wallet)).body();
		Matcher idvUrl = Pattern.compile("\"idv_url\":\"([^\"]+)\"").matcher(inbox);
		assertTrue(idvUrl.find());
		// Posting to that URL completes the verification in the stub, so the next status poll
		// reports SUCCESS.
		b.post(idvUrl.group(1));
		assertTrue(b.get("/ext/shocard/verifystatus").body().contains("\"status\":\"SUCCESS\""));
		String done = post("pf.submit", "claim_view");
		assertTrue(done.startsWith("{\"status\":\"SUCCESS\",\"username\":\"" + wallet + "\""));
		assertTrue(done.contains("\"First_Name\":\"Jane\"") && done.contains("\"Last_Name\":\"Doe\""));
		// registering again, already verified: the claims at once
		start();
		share("registerQrCodeUrl", "regSessionId", wallet, FIRST, "Jane");
		// display:inline-block shows the claims at once, unlike the hidden block of the first
		// registration.
		assertTrue(post("pf.submit", "register_proceed").contains("<div id=\"claims\" style=\"display:inline-block\">"));
		assertTrue(post("pf.submit", "claim_view").startsWith("{\"status\":\"SUCCESS\""));
	}

	/** claim_view fails without a registration, and before its ID verification succeeded. */
	@Test
	void claimViewWithoutVerifiedRegistrationFails() throws Exception {
		start();
		assertEquals("{\"status\":\"FAILURE\"}", post("pf.submit", "claim_view"));
		start();
		share("registerQrCodeUrl", "regSessionId", wallet, FIRST, "Jane");
		post("pf.submit", "register_proceed");
		assertTrue(b.get("/ext/shocard/verifystatus").body().contains("\"status\":\"INIT\""));
		assertEquals("{\"status\":\"FAILURE\"}", post("pf.submit", "claim_view"));
	}

	@Test
	void proceedBeforeTheWalletSharedFails() throws Exception {
		start();
		assertEquals("{\"status\":\"FAILURE\"}", post("pf.submit", "login_proceed"));
		start();
		assertEquals("{\"status\":\"FAILURE\"}", post("pf.submit", "register_proceed"));
	}

	/** The identity cloud refuses the token: no verification link goes to the wallet. */
	@Test
	void failedVerificationCodeRequestSendsNoLink() throws Exception {
		start();
		// Calls go straight to the identity cloud stub's management base, without the adapter's
		// pages.
		String base = Host.setting("environment.idcloud.management.endpoint") + "/v1/";
		ApplicationInstance app = ApplicationInstance
				.fromJson(new KeyValueStateSupport().getValue("ShocardApplicationInstance").toString());
		// An empty user id and a token the stub refuses, so the verification code request fails.
		RestClientApiData refused = new RestClientApiData(base, Host.setting("identitycloud.environment.id"), "",
				"population-1", "did-wallet", "expired-token");
		// performVerification still returns "perform"; the empty inbox shows that no link was sent
		// to the wallet.
		assertEquals("perform",
				new VerifyUser(wallet).performVerification(refused, new DistributedIdClient.Builder(app).build()));
		assertEquals("[]", b.get(base + "did/inboxes/" + wallet).body());
	}

	@Test
	void webSessionResolvesToItsLoginSession() {
		SessionData session = new SessionData();
		PFShocardSessionManager manager = new PFShocardSessionManager(new KeyValueStateSupport());
		// createSessionMap links the session's web session id to its login session id.
		manager.createSessionMap(session);
		assertEquals(session.getLoginSessionId(), manager.getSessionId(session.getWebSessionId()));
	}

	@Test
	void clientSecretIsNotInTheText() {
		// The authn data's toString must leave the client secret out.
		assertFalse(new RestClientAuthnData("https://localhost/", "client", "s3cret", "env-1").toString().contains("s3cret"));
	}

	@Test
	void registrationWithoutClaimsFormSucceedsAtOnce() throws Exception {
		try {
			// With the claims form switched off, register_proceed returns the final result
			// directly.
			Browser.host("field.Display Claim Verification Form=false");
			start();
			share("registerQrCodeUrl", "regSessionId", wallet, FIRST, "Jane");
			String done = post("pf.submit", "register_proceed");
			assertTrue(done.startsWith("{\"status\":\"SUCCESS\"") && done.contains("\"First_Name\":\"Jane\""));
		} finally {
			Browser.host();
		}
	}

	@Test
	void cancelFails() throws Exception {
		start();
		assertEquals("{\"status\":\"FAILURE\"}", post("pf.cancel", "cancel"));
	}
}
