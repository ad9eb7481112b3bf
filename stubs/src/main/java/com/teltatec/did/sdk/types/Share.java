/* Stand-in for the DID SDK: the keys of a claim that are shared; a received share also names the request it answers. */
package com.teltatec.did.sdk.types;

import java.util.List;

public class Share {
    private List<String> keys;
    private Claim claim;
    private Request request;

    public Share() {
    }

    public Share(List<String> keys, Claim claim) {
        this.keys = keys;
        this.claim = claim;
    }

    public List<String> getKeys() {
        return keys;
    }

    public Claim getClaim() {
        return claim;
    }

    public Request getRequest() {
        return request;
    }
}
