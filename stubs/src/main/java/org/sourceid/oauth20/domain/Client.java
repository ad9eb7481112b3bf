/* Stand-in for the host server's SDK: an OAuth client of the host, as the settings oauth.client.<id>.* register it. */
package org.sourceid.oauth20.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class Client {
    private final String clientId;
    private final Collection<String> redirectUris = new ArrayList<>();
    private final boolean enabled;
    private final boolean requireSignedRequests;
    private final String jwksUrl;
    private final String jwks;
    private final String requestObjectSigningAlgorithm;

    /** The client from the settings under the prefix: redirect.uris (comma-separated), enabled,
     *  require.signed.requests, jwks.url, jwks, request.object.signing.alg. */
    Client(String clientId, Properties settings, String prefix) {
        this.clientId = clientId;
        for (String uri : settings.getProperty(prefix + "redirect.uris", "").split("\\s*,\\s*")) {
            if (!uri.isEmpty()) {
                redirectUris.add(uri);
            }
        }
        this.enabled = Boolean.parseBoolean(settings.getProperty(prefix + "enabled", "true"));
        this.requireSignedRequests = Boolean.parseBoolean(settings.getProperty(prefix + "require.signed.requests"));
        this.jwksUrl = settings.getProperty(prefix + "jwks.url");
        this.jwks = settings.getProperty(prefix + "jwks");
        this.requestObjectSigningAlgorithm = settings.getProperty(prefix + "request.object.signing.alg");
    }

    public String getClientId() {
        return clientId;
    }

    public Collection<String> getRedirectUris() {
        return redirectUris;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRequireSignedRequests() {
        return requireSignedRequests;
    }

    public String getJwksUrl() {
        return jwksUrl;
    }

    public String getJwks() {
        return jwks;
    }

    public String getRequestObjectSigningAlgorithm() {
        return requestObjectSigningAlgorithm;
    }
}
