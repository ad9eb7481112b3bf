/*
 * Authenticates a sign-on from an ID token sent in a form-encoded request body. lookupAuthN reads
 * the body and takes the id_token_hint parameter. It checks the token's RSA SHA-256 signature
 * against the certificate in the configured key set whose kid matches the token header, then
 * returns the configured claim as the username. configure must run first, because it fills the
 * public fields that hold the key-set URL and the claim name. The constructor builds the admin GUI
 * fields and the descriptor, and parseQueryString and decode turn the body into parameters.
 */
package com.teltatec.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.AuthnApiPluginDescriptor;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public class SampleEAMAdaptor implements IdpAuthenticationAdapterV2, AuthnApiPlugin {

    /**
     * Key of the only contract attribute; lookupAuthN stores the subject under this same key, so
     * the two uses must stay equal.
     */
    private static final String ATTR_SUB = "username";
    /**
     * Used both as the GUI field label and as the key configure reads, so the descriptor field and
     * configure must share this exact string.
     */
    private static final String CONFIG_BASE_TATTR = "Entra Token Username holder";
    private static final String CONFIG_BASE_JWKS = "Entra Tenant JWKS";
    /**
     * lookupAuthN declares a local of the same name, which shadows this constant inside that
     * method.
     */
    private static final String sub = "";
    /**
     * Built once in the constructor and returned unchanged by getAdapterDescriptor.
     */
    private final IdpAuthnAdapterDescriptor descriptor;


    public SampleEAMAdaptor() {
        // Configuration fields shown in the admin GUI
        TextFieldDescriptor jwksNetworkAddressField = new TextFieldDescriptor(CONFIG_BASE_JWKS,
                "Enter the url of the Entra JWKS");
        jwksNetworkAddressField
                .setDefaultValue("https://login.microsoftonline.com/tenantid/discovery/v2.0/keys");

        TextFieldDescriptor jwksUserNameField = new TextFieldDescriptor(CONFIG_BASE_TATTR,
                "Enter the field with the username");
        // This default is hint text, not a claim name; if it is saved unchanged, getString(jwksun)
        // in lookupAuthN finds no such claim, throws JSONException, and every sign-on fails.
        jwksUserNameField
                .setDefaultValue("sub or preferred_username");

        final AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor(
                "Set the details of the Entra Tenant JWKS and the attribute to use from the login hint");
        guiDescriptor.addField(jwksNetworkAddressField);
        guiDescriptor.addField(jwksUserNameField);

        // Set up authn adapter context and metadata
        Set<String> contractAttrs = new HashSet<String>();
        contractAttrs.add(ATTR_SUB);

        // Ties this adapter, its display name, the one-attribute contract and the two GUI fields
        // into the descriptor the host reads.
        descriptor = new IdpAuthnAdapterDescriptor(this,
                "Sample EAM Adapter", contractAttrs, false, guiDescriptor, false);
    }

    private class IPv4FieldValidator implements FieldValidator {
        private static final long serialVersionUID = 1L;
        private static final String ERROR_MESSAGE = "Not a valid IP address";

        public IPv4FieldValidator() {
        }

        /**
         * Passes only when getIpAddress accepts the value; any exception it throws becomes a
         * ValidationException with the fixed message.
         */
        public void validate(Field field)
                throws ValidationException {
            String ip = field.getValue();
            try {
                getIpAddress(ip);
                return;
            } catch (Exception e) {
                throw new ValidationException(ERROR_MESSAGE);
            }
        }
    }

    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        return descriptor;
    }

    /**
     * Does no session cleanup and always reports success.
     */
    public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp,
                               String resumePath) throws AuthnAdapterException, IOException {
        return true;
    }

    /**
     * Claim name and key-set URL are null until configure runs; lookupAuthN reads both on every
     * call.
     */
    public String jwksun = null;

    public String jwksurl = null;

    public void configure(Configuration configuration) {
        jwksun = configuration.getFieldValue(CONFIG_BASE_TATTR);
        jwksurl = configuration.getFieldValue(CONFIG_BASE_JWKS);
    }

    public Map<String, Object> getAdapterInfo() {
        return null;
    }

    @Override
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
                                            Map<String, Object> inParameters) throws AuthnAdapterException, IOException {

        // The partner entity id is only written to the log line below.
        String spEntityId = (String) inParameters.get("com.teltatec.adapter.input.parameter.partner.entityid");

        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();

        try {

            // readLine drops line breaks, so a body sent over several lines is joined with nothing
            // between the parts.
            StringBuilder payload = new StringBuilder();
            String line = null;
            BufferedReader reader = req.getReader();
            while ((line = reader.readLine()) != null) {
                payload.append(line);
            }
            String requestBody = payload.toString();

            Map<String, String> parameters = parseQueryString(requestBody);

            String b64String = parameters.get("id_token_hint");
            // A body without the id_token_hint parameter fails at once, before any key set is
            // fetched.
            if (b64String == null) {
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
                return authnAdapterResponse;
            }
            // A token with fewer than two segments, such as "abc", makes parts[1] throw an index
            // exception, which the catch below turns into FAILURE.
            String[] parts = b64String.split("\\."); // Splitting the string by '.'

            // Headers and Payload, excluding the signature
            String header = parts[0];
            String jpayload = parts[1];

            // Decode header and payload from base64url
            byte[] headerBytes = Base64.decodeBase64(header);
            byte[] payloadBytes = Base64.decodeBase64(jpayload);

            String headerJsonString = new String(headerBytes, StandardCharsets.UTF_8);
            String payloadJsonString = new String(payloadBytes, StandardCharsets.UTF_8);

            // Verify the signature with the key of the tenant's JWKS that the header's kid names
            StringBuilder jwks = new StringBuilder();
            // The key set is fetched again on every call; an IOException from this fetch is not in
            // the catch list and propagates out of lookupAuthN.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(jwksurl).openStream(), StandardCharsets.UTF_8))) {
                while ((line = in.readLine()) != null) {
                    jwks.append(line);
                }
            }
            // A key set without a "keys" array, or a header without "kid", throws JSONException
            // and yields FAILURE.
            JSONArray keys = new JSONObject(jwks.toString()).getJSONArray("keys");
            String kid = new JSONObject(headerJsonString).getString("kid");
            boolean verifies = false;
            // verifies stays false when no key has the header's kid, and with several matches the
            // last one's result is the one kept.
            for (int i = 0; i < keys.length(); i++) {
                JSONObject jwk = keys.getJSONObject(i);
                if (kid.equals(jwk.optString("kid"))) {
                    Signature sig = Signature.getInstance("SHA256withRSA");
                    // Verifies with the public key of the first certificate in the key's x5c
                    // chain; a malformed certificate raises a GeneralSecurityException, which
                    // yields FAILURE.
                    sig.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(Base64.decodeBase64(jwk.getJSONArray("x5c").getString(0)))));
                    // The signed input is the two segments exactly as encoded in the token, joined
                    // by a dot, not the decoded JSON.
                    sig.update((header + "." + jpayload).getBytes(StandardCharsets.UTF_8));
                    verifies = sig.verify(Base64.decodeBase64(parts[2]));
                }
            }

            // Parse the payload claims
            JSONObject payloadJson = new JSONObject(payloadJsonString);

            String sub = payloadJson.getString(jwksun);
            System.out.println("Subject: " + sub);

            String remoteAddressStr = req.getRemoteAddr();
            System.out.println("Client '" + remoteAddressStr + "' is trying to sign on to SP '" + sub + " " + spEntityId + "'");


            // Success needs a subject, a verified signature, and either no exp claim or one later
            // than the current time in whole seconds; with exp 1000 and a clock of 999900 ms, 1000
            // > 999 passes.
            if (sub != null && verifies
                    && (!payloadJson.has("exp") || payloadJson.getLong("exp") > System.currentTimeMillis() / 1000)) {
                Map<String, Object> attributes = new HashMap<>();
                attributes.put(ATTR_SUB, sub);
                authnAdapterResponse.setAttributeMap(attributes);
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
            } else {
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
            }

        } catch (JSONException | GeneralSecurityException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
        }


        return authnAdapterResponse;
    }

    @Override
    public PluginApiSpec getApiSpec() {
        return null;
    }

    @Override
    public AuthnApiPluginDescriptor getApiPluginDescriptor() {
        // Declares the plugin non-interactive, so lookupAuthN must decide from the request alone.
        return new AuthnApiPluginDescriptor.Builder().interactive(false).build();
    }

    @Deprecated
    public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId,
                           AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException {
        // The older lookup signature always throws; only the map-based overload is supported.
        throw new UnsupportedOperationException();
    }

    /**
     * Builds a map from a form-encoded body; for "a=1&b=&=c&d" only a=1 is kept, and a repeated
     * key keeps its last value.
     */
    private Map<String, String> parseQueryString(String queryString) {
        Map<String, String> params = new HashMap<>();

        // Split by '&' to get key-value pairs
        String[] pairs = queryString.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");

            // Skip pairs with an empty key or empty value
            if (idx > 0 && idx < pair.length() - 1) {
                String key = decode(pair.substring(0, idx));
                String value = decode(pair.substring(idx + 1));
                params.put(key, value);
            }
        }

        return params;
    }

    // Utility method to decode strings
    private String decode(String value) {
        try {
            // Turns '+' into a space and decodes percent escapes; a broken escape such as "%zz"
            // throws, and the catch below returns an empty string.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            // Undecodable values become an empty string
            return "";
        }
    }

    // Parses a dotted-quad IPv4 address; anything else throws
    private byte[] getIpAddress(String ip) {
        // The -1 limit keeps trailing empty strings, so "1.2.3." splits into four parts and fails
        // on the empty last one instead of passing as three.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException(ip);
        }
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Accepts one to three digits up to 255, so "256" fails while "010" passes as 10.
            if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) {
                throw new IllegalArgumentException(ip);
            }
            // The cast keeps the low eight bits, so 200 is stored as the signed byte -56.
            address[i] = (byte) Integer.parseInt(parts[i]);
        }
        return address;
    }

}
