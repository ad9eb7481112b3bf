/* Stand-in for the DID SDK: a one-time challenge sent along with shared data. */
package com.teltatec.did.sdk.client.service.model;

import java.util.UUID;

public class Challenge {
    private final String value;

    private Challenge(String value) {
        this.value = value;
    }

    public static Challenge create() {
        return new Challenge(UUID.randomUUID().toString());
    }

    public String getValue() {
        return value;
    }
}
