/*
 * Authenticates browser users against an external access-management server by reusing its session
 * cookie instead of collecting credentials itself. configure must run first: it stores the five
 * settings that every other method reads. lookupAuthN looks up the session cookie with getCookie
 * and checks it with validateSession, which POSTs to the server's sessions validate endpoint. A
 * valid session yields a SUCCESS response carrying the user id. A missing cookie or an invalid
 * session sends the browser to the configured journey through redirectToLogin, with a goto URL
 * that leads back to this server's resume path.
 */
package com.teltatec.adapter.idp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.AuthnApiPluginDescriptor;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.HttpURLValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public class ForgeRockAmAdapter implements IdpAuthenticationAdapterV2, AuthnApiPlugin {
    private static Log log = LogFactory.getLog(ForgeRockAmAdapter.class);
    /**
     * These labels are both the GUI field names in getAdapterDescriptor and the keys configure
     * reads, so each pair must stay identical.
     */
    private static final String CONFIG_FR_BASE_URL = "ForgeRock Base URL";
    private static final String CONFIG_COOKIE_NAME = "Cookie Name";
    private static final String CONFIG_REALM = "Realm";
    private static final String CONFIG_JOURNEY = "Journey";
    private static final String CONFIG_PING_BASE_URL = "Ping Base URL";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Instance state set only by configure; getCookie calls frCookie.equals, so configure must run
     * before lookupAuthN.
     */
    private String frBaseUrl, realm, journey;
    private String frCookie;
    private String pingBaseUrl;
    /**
     * Prefix added to every log line and exception message in this class.
     */
    private static String loggerName = "***FR_AM_Adapter: ";

    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        log.debug(loggerName + "IdpAuthnAdapterDescriptor starting");
        String description = "IdP Adapter for ForgeRock Access Management";
        String version = "1.0";
        String type = "ForgeRock Journey IdP Adapter v" + version;

        AdapterConfigurationGuiDescriptor gui = new AdapterConfigurationGuiDescriptor(description);

        // The contract holds only uid, the single attribute lookupAuthN puts in a successful
        // response.
        Set<String> attributeContract = new HashSet<>();
        attributeContract.add("uid");

        TextFieldDescriptor frBaseUrlName = new TextFieldDescriptor(CONFIG_FR_BASE_URL, "The ForgeRock AM Base URL including context for the login re-direct. For example: https://am.example.com/am");
        frBaseUrlName.addValidator(new RequiredFieldValidator());
        frBaseUrlName.addValidator(new HttpURLValidator());
        gui.addField(frBaseUrlName);
        TextFieldDescriptor realmName = new TextFieldDescriptor(CONFIG_REALM, "The ForgeRock Realm to call. For example: alpha");
        realmName.addValidator(new RequiredFieldValidator());
        gui.addField(realmName);
        TextFieldDescriptor journeyName = new TextFieldDescriptor(CONFIG_JOURNEY, "The ForgeRock Journey to call. For example: Login");
        journeyName.addValidator(new RequiredFieldValidator());
        gui.addField(journeyName);
        TextFieldDescriptor cookieName = new TextFieldDescriptor(CONFIG_COOKIE_NAME, "The ForgeRock session cookie name. For example: iPlanetDirectoryPro");
        cookieName.addValidator(new RequiredFieldValidator());
        gui.addField(cookieName);
        TextFieldDescriptor pingBaseUrlName = new TextFieldDescriptor(CONFIG_PING_BASE_URL, "The Ping Federate Base URL not including context. For example: https://ping.example.com:9031");
        pingBaseUrlName.addValidator(new RequiredFieldValidator());
        pingBaseUrlName.addValidator(new HttpURLValidator());
        gui.addField(pingBaseUrlName);

        return new IdpAuthnAdapterDescriptor(this, type, attributeContract, false, gui, false, version);
    }

    public void configure(org.sourceid.saml20.adapter.conf.Configuration configuration) {
        frBaseUrl = configuration.getFieldValue(CONFIG_FR_BASE_URL);
        realm = configuration.getFieldValue(CONFIG_REALM);
        journey = configuration.getFieldValue(CONFIG_JOURNEY);
        // Each instance keeps its own cookie name, which getCookie reads.
        frCookie = configuration.getFieldValue(CONFIG_COOKIE_NAME);
        pingBaseUrl = configuration.getFieldValue(CONFIG_PING_BASE_URL);
    }

    @Override
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
        // With no matching cookie, the user is sent to log in without contacting the server.
        Cookie sessionCookie = getCookie(req);
        if (sessionCookie == null) {
            log.debug(loggerName + "Session cookie not found. Re-directing to the ForgeRock Journey for login");
            return redirectToLogin(req, resp, inParameters);
        }
        // A fresh HTTP client is created for each lookup and closed by try-with-resources when the
        // lookup returns or throws.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            Optional<String> sessionUsername = validateSession(client, sessionCookie.getValue());
            log.debug(loggerName + "Session userName found and set to: " + sessionUsername);
            // The username and the uid attribute are the same value, the uid field from the
            // validation response.
            return sessionUsername.map(username -> {
                AuthnAdapterResponse response = new AuthnAdapterResponse();
                response.setUsername(username);
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("uid", username);
                response.setAttributeMap(attributes);
                response.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
                return response;
            }).orElseGet(() -> {
                try {
                    return redirectToLogin(req, resp, inParameters);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new AuthnAdapterException(loggerName + "Authentication failed", e);
        }
    }

    private AuthnAdapterResponse redirectToLogin(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters) throws IOException {
        log.debug(loggerName + "Executing AuthnAdapterResponse");

        // Build the return URL
        resp.sendRedirect(frBaseUrl + "/XUI/?realm=" + realm + "&authIndexType=service&authIndexValue=" + journey
                + "&goto=" + URLEncoder.encode(pingBaseUrl + inParameters.get("com.teltatec.adapter.input.parameter.resume.path").toString()));

        AuthnAdapterResponse response = new AuthnAdapterResponse();
        // The response carries no username; it only signals that the browser has been redirected.
        response.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
        return response;
    }

    private Optional<String> validateSession(CloseableHttpClient client, String sessionToken) throws Exception {
        log.debug(loggerName + "validateSession starting");

        HttpPost request = new HttpPost();
        StringBuilder uri = new StringBuilder(frBaseUrl).append("/json");
        // The root realm "/" uses /json/sessions directly; realm alpha gives
        // /json/realms/root/realms/alpha/sessions?_action=validate.
        if (!"/".equals(realm)) {
            uri.append("/realms/root/realms/").append(realm);
        }
        uri.append("/sessions?_action=validate");
        log.debug(loggerName + "Validation URL is: " + uri.toString());
        request.setURI(URI.create(uri.toString()));
        // The token is sent in a header named after the configured cookie name (for example
        // iPlanetDirectoryPro), not in a Cookie header.
        request.setHeader(frCookie, sessionToken);
        request.setHeader("Content-Type", "application/json");
        // Requests the stated resource and protocol versions of the sessions endpoint.
        request.setHeader("Accept-API-Version", "resource=2.1, protocol=1.0");
        // The validate action takes an empty JSON object as its body; the token travels only in
        // the header.
        request.setEntity(new StringEntity("{}", StandardCharsets.UTF_8));

        CloseableHttpResponse resp = null;
        try {
            resp = client.execute(request);
        } catch (Exception e) {
            log.debug(loggerName + "Exception occurred while executing request: " + e.getMessage(), e);
            throw e;
        }
        // Status and body are read before the check so that the error message can include both.
        int statusCode = resp.getStatusLine().getStatusCode();
        String statusReason = resp.getStatusLine().getReasonPhrase();
        String responseBody = EntityUtils.toString(resp.getEntity());

        // A non-200 reply throws, so lookupAuthN reports an authentication failure rather than
        // redirecting; only a 200 reply with valid false leads to a new login.
        if (statusCode != HttpServletResponse.SC_OK) {
            throw new Exception(loggerName + "Unexpected status: " + statusCode + " Reason: " + statusReason + " Response body: " + responseBody);
        }
        JsonNode session = null;
        // A parse failure is only logged here.
        try {
            session = OBJECT_MAPPER.readTree(responseBody);
            log.debug(loggerName + "Response output: " + session);
        } catch (Exception e) {
            log.debug(loggerName + "Exception occurred while executing JsonNode: " + e.getMessage(), e);
        }

        // required throws when the field is absent, so a reply without valid, or a valid session
        // without uid, fails instead of being read as false or empty.
        if (!session.required("valid").asBoolean()) {
            return Optional.empty();
        }
        return Optional.of(session.required("uid").asText());
    }


    /**
     * Returns the first cookie whose name exactly equals the configured name (case-sensitive), or
     * null when the request has no cookies or none match.
     */
    private Cookie getCookie(HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (frCookie.equals(c.getName())) {
                    log.debug(loggerName + "Match found for cookie: " + frCookie);
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * This older entry point is not supported; callers must use the map-based lookupAuthN above.
     */
    @Deprecated
    @Override
    public Map lookupAuthN(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String resumePath) throws AuthnAdapterException, IOException {
        return true;
    }


    @Override
    public Map<String, Object> getAdapterInfo() {
        // No adapter info is provided; callers receive null.
        return null;
    }

    @Override
    public PluginApiSpec getApiSpec() {
        // No API spec is provided; this plugin exposes none.
        return null;
    }

    @Override
    public AuthnApiPluginDescriptor getApiPluginDescriptor() {
        // Uses the interface's default descriptor unchanged.
        return AuthnApiPlugin.super.getApiPluginDescriptor();
    }
}
