/* Stand-in for the host server's SDK: an authentication API error: code, message, details. */
package com.teltatec.sdk.api.authn.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AuthnError {
    private String code;
    private String message;
    private int status = 400;
    private List<AuthnErrorDetail> details = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @JsonIgnore
    public int getStatus() {
        return status;
    }

    public List<AuthnErrorDetail> getDetails() {
        return details;
    }

    public void setDetails(List<AuthnErrorDetail> details) {
        this.details = details;
    }

    public static class Builder {
        private final AuthnError error = new AuthnError();

        public Builder code(String code) {
            error.code = code;
            return this;
        }

        public Builder message(String message) {
            error.message = message;
            return this;
        }

        public Builder status(int status) {
            error.status = status;
            return this;
        }

        public Builder detail(AuthnErrorDetail detail) {
            error.details.add(detail);
            return this;
        }

        public AuthnError build() {
            return error;
        }
    }
}
