/* Stand-in for the host server's SDK: the description of an API error, and a maker of its instances. */
package com.teltatec.sdk.api.authn.spec;

import com.teltatec.sdk.api.authn.model.AuthnError;

public class AuthnErrorSpec {
    private final String code;
    private final String message;
    private final int status;

    public AuthnErrorSpec(String code, String message, int status) {
        this.code = code;
        this.message = message;
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public AuthnError makeInstance() {
        return makeInstanceBuilder().build();
    }

    public AuthnError.Builder makeInstanceBuilder() {
        return new AuthnError.Builder().code(code).message(message).status(status);
    }
}
