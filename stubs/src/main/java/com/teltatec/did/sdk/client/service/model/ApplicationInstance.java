/* Stand-in for the DID SDK: an application instance registered with the DID service, kept as JSON by its owner. */
package com.teltatec.did.sdk.client.service.model;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ApplicationInstance {
    private UUID id;
    private String baseUrl;

    public ApplicationInstance() {
    }

    public ApplicationInstance(UUID id, String baseUrl) {
        this.id = id;
        this.baseUrl = baseUrl;
    }

    public UUID getId() {
        return id;
    }

    /** The DID service it is registered with. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String toJson(boolean pretty) {
        ObjectMapper json = new ObjectMapper();
        try {
            return pretty ? json.writerWithDefaultPrettyPrinter().writeValueAsString(this) : json.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ApplicationInstance fromJson(String json) throws IOException {
        return new ObjectMapper().readValue(json, ApplicationInstance.class);
    }
}
