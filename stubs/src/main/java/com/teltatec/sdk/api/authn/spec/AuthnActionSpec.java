/* Stand-in for the host server's SDK: the description of an API action: id, model, errors. */
package com.teltatec.sdk.api.authn.spec;

import java.util.ArrayList;
import java.util.List;

public class AuthnActionSpec<M> {
    private String id;
    private String description;
    private Class<?> modelClass;
    private final List<AuthnErrorSpec> errors = new ArrayList<>();
    private final List<AuthnErrorDetailSpec> errorDetails = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Class<?> getModelClass() {
        return modelClass;
    }

    public List<AuthnErrorSpec> getErrors() {
        return errors;
    }

    public List<AuthnErrorDetailSpec> getErrorDetails() {
        return errorDetails;
    }

    public static class Builder<M> {
        private final AuthnActionSpec<M> spec = new AuthnActionSpec<>();

        public Builder<M> id(String id) {
            spec.id = id;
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

        public Builder<M> error(AuthnErrorSpec error) {
            spec.errors.add(error);
            return this;
        }

        public Builder<M> errorDetail(AuthnErrorDetailSpec errorDetail) {
            spec.errorDetails.add(errorDetail);
            return this;
        }

        public AuthnActionSpec<M> build() {
            return spec;
        }
    }
}
