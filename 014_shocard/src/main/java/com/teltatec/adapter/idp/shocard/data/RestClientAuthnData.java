/*
 * Holds client-credentials settings for a token endpoint and builds that endpoint's URL from the
 * base URL and environment id. It also pulls the access_token field out of a JSON token response,
 * and its toString masks the client secret.
 */
package com.teltatec.adapter.idp.shocard.data;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestClientAuthnData {

    private URL baseUrl;
    private String clientId;
    private String clientSecret;
    /**
     * Defaults to client credentials; GRANT_TYPE_PARAMETER_NAME gives the form parameter name for
     * this value.
     */
    private String grant_type = "client_credentials";
    private String environmentId;
    public static String GRANT_TYPE_PARAMETER_NAME = "grant_type";
    private static final Logger logger = LogManager.getLogger(RestClientAuthnData.class);
    
    public RestClientAuthnData(String baseUrl, String clientId, String clientSecret, String environmentId) {
        
    	try {
			// A malformed URL is only logged, so baseUrl stays null while the other fields are
			// still set.
			this.baseUrl = new URL(baseUrl);
		} catch (MalformedURLException e) {
			logger.error(e);
		}
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.environmentId = environmentId;
    }

    public URL getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(URL url) {
        this.baseUrl = url;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getGrant_type() {
        return grant_type;
    }

    public void setGrant_type(String grant_type) {
        this.grant_type = grant_type;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(String environmentId) {
        this.environmentId = environmentId;
    }

    public String getAccessTokenFromJson(String jsonTree) throws IOException {

        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode node = objectMapper.readTree(jsonTree);
        JsonPointer pointer = JsonPointer.compile("/access_token");

        // If access_token is absent, Jackson's at() yields a missing node whose asText is an empty
        // string rather than null.
        return node.at(pointer).asText();
    }

    public String getAuthnUrl() {

        // This is plain concatenation, so baseUrl must end with "/": base "<b>/" and environment E
        // give "<b>/E/as/token".
        return baseUrl + environmentId + "/as/token";

    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        // Fields are appended with no separators between them.
        sb.append("Environment ID: "+environmentId);
        sb.append("Client ID:"+clientId);
        sb.append("Client Secret:****");
        sb.append("Grant Type:"+grant_type);
        sb.append("Authn Base URL:"+baseUrl.toString());

        return sb.toString();
    }

}
