/* Stand-in for the DID SDK: a request for shared data, held by the DID service; its URL is what a wallet scans. */
package com.teltatec.did.sdk.types;

import java.util.Map;
import java.util.UUID;

public class Request {
    private UUID id;
    private String url;
    private Map<String, Object> data;
    private String expiresAt;

    public UUID getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getExpiresAt() {
        return expiresAt;
    }
}
