/* Stand-in for the host server's SDK: one detail of an authentication API error. */
package com.teltatec.sdk.api.authn.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthnErrorDetail {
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

    public static class Builder {
        private final AuthnErrorDetail detail = new AuthnErrorDetail();

        public Builder code(String code) {
            detail.code = code;
            return this;
        }

        public Builder message(String message) {
            detail.message = message;
            return this;
        }

        public Builder parentCode(String parentCode) {
            detail.parentCode = parentCode;
            return this;
        }

        public AuthnErrorDetail build() {
            return detail;
        }
    }
}
