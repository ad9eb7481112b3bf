/*
 * Stand-in for the DID SDK: the client of an application instance to the DID service (JSON over
 * HTTP under the service's base URL, "did/..."): register an instance, create requests that
 * wallets answer, share data with a wallet, receive what wallets shared.
 */
package com.teltatec.did.sdk.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.did.sdk.client.service.model.ApplicationInstance;
import com.teltatec.did.sdk.client.service.model.Challenge;
import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.Request;
import com.teltatec.did.sdk.types.Share;

public class DistributedIdClient {
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final ApplicationInstance instance;
    private final String baseUrl;

    private DistributedIdClient(ApplicationInstance instance, String baseUrl) {
        this.instance = instance;
        this.baseUrl = baseUrl;
    }

    /** Registers a new application instance with the DID service at that base URL. */
    public static ApplicationInstance createApplicationInstance(String baseUrl) {
        return call(baseUrl + "did/appInstances", "POST", Map.of(), ApplicationInstance.class);
    }

    /** A request for shared data that a wallet answers by scanning its URL; expires at that instant. */
    public Request createRequest(Map<String, Object> data, Instant expiresAt) {
        Map<String, Object> body = new HashMap<>();
        body.put("from", instance.getId());
        body.put("data", data);
        body.put("expiresAt", expiresAt.toString());
        return call(baseUrl + "did/requests", "POST", body, Request.class);
    }

    /** A claim of this application instance about itself. */
    public Claim createClaimForSelf(Map<String, String> data) {
        return new Claim(instance.getId(), data);
    }

    /** Sends a message with the shared keys of each claim to the recipient's inbox. */
    public void shareData(UUID recipient, String message, Challenge challenge, List<Share> shares) {
        Map<String, Object> body = new HashMap<>();
        body.put("from", instance.getId());
        body.put("to", recipient);
        body.put("message", message);
        body.put("challenge", challenge.getValue());
        body.put("shares", shares.stream().map(share -> {
            Map<String, String> shared = new HashMap<>(share.getClaim().getData());
            shared.keySet().retainAll(share.getKeys());
            return Map.of("keys", share.getKeys(), "claim", new Claim(share.getClaim().getSubject(), shared));
        }).toArray());
        call(baseUrl + "did/messages", "POST", body, Map.class);
    }

    /** What wallets shared with this application instance since the last call (fetching empties the inbox). */
    public List<Share> receiveShares() {
        Map<?, ?>[] messages = call(baseUrl + "did/inboxes/" + instance.getId(), "GET", null, Map[].class);
        return Arrays.stream(messages).flatMap(message -> Arrays.stream(JSON.convertValue(message.get("shares"), Share[].class)))
                .toList();
    }

    private static <T> T call(String url, String method, Object body, Class<T> type) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                throw new IOException("DID service: " + method + " " + url + ": " + response.statusCode() + " " + response.body());
            }
            return JSON.readValue(response.body(), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private final ApplicationInstance instance;
        private String baseUrl;

        public Builder(ApplicationInstance instance) {
            this.instance = instance;
            this.baseUrl = instance.getBaseUrl();
        }

        public Builder withBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public DistributedIdClient build() {
            return new DistributedIdClient(instance, baseUrl);
        }
    }
}
