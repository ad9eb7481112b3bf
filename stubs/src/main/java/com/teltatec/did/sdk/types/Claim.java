/* Stand-in for the DID SDK: a claim, values held by its subject (an application instance or a wallet). */
package com.teltatec.did.sdk.types;

import java.util.Map;
import java.util.UUID;

public class Claim {
    private UUID subject;
    private Map<String, String> data;

    public Claim() {
    }

    public Claim(UUID subject, Map<String, String> data) {
        this.subject = subject;
        this.data = data;
    }

    public UUID getSubject() {
        return subject;
    }

    public Map<String, String> getData() {
        return data;
    }
}
