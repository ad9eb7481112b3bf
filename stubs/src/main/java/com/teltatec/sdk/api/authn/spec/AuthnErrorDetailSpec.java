/* Stand-in for the host server's SDK: the description of an API error detail, and a maker of its instances. */
package com.teltatec.sdk.api.authn.spec;

import com.teltatec.sdk.api.authn.model.AuthnErrorDetail;

public class AuthnErrorDetailSpec {
    private String code;
    private String message;
    private String parentCode;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getParentCode() {
        return parentCode;
    }

    public AuthnErrorDetail.Builder makeInstanceBuilder() {
        return new AuthnErrorDetail.Builder().code(code).message(message).parentCode(parentCode);
    }

    public static class Builder {
        private final AuthnErrorDetailSpec spec = new AuthnErrorDetailSpec();

        public Builder code(String code) {
            spec.code = code;
            return this;
        }

        public Builder message(String message) {
            spec.message = message;
            return this;
        }

        public Builder parentCode(String parentCode) {
            spec.parentCode = parentCode;
            return this;
        }

        public AuthnErrorDetailSpec build() {
            return spec;
        }
    }
}
