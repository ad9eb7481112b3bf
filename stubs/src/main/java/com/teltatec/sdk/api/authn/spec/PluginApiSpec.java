/* Stand-in for the host server's SDK: the states a plug-in's API may answer with. */
package com.teltatec.sdk.api.authn.spec;

import java.util.ArrayList;
import java.util.List;

/** The type parameters stand for the plug-in's state, action, error and error-detail types. */
public class PluginApiSpec<S, A, E, D> {
    private final List<AuthnStateSpec<?>> states;

    public PluginApiSpec(List<AuthnStateSpec<?>> states) {
        this.states = new ArrayList<>(states);
    }

    public List<AuthnStateSpec<?>> getStates() {
        return states;
    }
}
