/* Stand-in for the host server's SDK: one state of a flow: status, model and the actions it accepts. */
package com.teltatec.sdk.api.authn.model;

import java.util.List;

public class AuthnState<M> {
    private final String id;
    private final String status;
    private final M model;
    private final List<String> actions;

    public AuthnState(String id, String status, M model, List<String> actions) {
        this.id = id;
        this.status = status;
        this.model = model;
        this.actions = actions;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public M getModel() {
        return model;
    }

    public List<String> getActions() {
        return actions;
    }
}
