/* Stand-in for the host server's SDK: an identity-cloud connection of the host (environment.<id>.token.url, .client.id, .client.secret, .management.endpoint, .environment.id), its token by client credentials. */
package com.teltatec.access;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import stubs.Host;

public class PingOneEnvironmentAccessor {
    private final String prefix;

    public PingOneEnvironmentAccessor(String connectionId) {
        this.prefix = "environment." + connectionId + ".";
    }

    public String getManagementEndpoint() {
        return Host.setting(prefix + "management.endpoint");
    }

    public String getEnvironmentId() {
        return Host.setting(prefix + "environment.id");
    }

    /** A fresh access token from the connection's token endpoint (client credentials grant). */
    public String getAccessToken() throws IOException {
        String basic = Base64.getEncoder().encodeToString((Host.setting(prefix + "client.id") + ":"
                + Host.setting(prefix + "client.secret")).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(Host.setting(prefix + "token.url")))
                .header("Authorization", "Basic " + basic)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type="
                        + URLEncoder.encode("client_credentials", StandardCharsets.UTF_8)))
                .build();
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            JsonNode token = new ObjectMapper().readTree(response.body()).get("access_token");
            if (response.statusCode() != 200 || token == null) {
                throw new IOException("token request refused: " + response.statusCode() + " " + response.body());
            }
            return token.asText();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
