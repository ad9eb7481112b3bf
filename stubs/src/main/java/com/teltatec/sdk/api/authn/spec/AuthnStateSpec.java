/* Stand-in for the host server's SDK: the description of an API state: status, model, actions. */
package com.teltatec.sdk.api.authn.spec;

import java.util.ArrayList;
import java.util.List;

public class AuthnStateSpec<M> {
    private String status;
    private String description;
    private Class<?> modelClass;
    private final List<AuthnActionSpec<?>> actions = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public Class<?> getModelClass() {
        return modelClass;
    }

    public List<AuthnActionSpec<?>> getActions() {
        return actions;
    }

    public static class Builder<M> {
        private final AuthnStateSpec<M> spec = new AuthnStateSpec<>();

        public Builder<M> status(String status) {
            spec.status = status;
            return this;
        }

        public Builder<M> description(String description) {
            spec.description = description;
            return this;
        }

        public Builder<M> modelClass(Class<?> modelClass) {
            spec.modelClass = modelClass;
            return this;
        }

        public Builder<M> action(AuthnActionSpec<?> action) {
            spec.actions.add(action);
            return this;
        }

        public AuthnStateSpec<M> build() {
            return spec;
        }
    }
}
