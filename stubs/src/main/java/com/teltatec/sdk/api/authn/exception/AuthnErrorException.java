/* Stand-in for the host server's SDK: an authentication API error to answer the client with. */
package com.teltatec.sdk.api.authn.exception;

import com.teltatec.sdk.api.authn.model.AuthnError;

public class AuthnErrorException extends Exception {
    private static final long serialVersionUID = 1L;
    private final AuthnError validationError;

    public AuthnErrorException(AuthnError validationError) {
        super(validationError.getCode() + ": " + validationError.getMessage());
        this.validationError = validationError;
    }

    public AuthnError getValidationError() {
        return validationError;
    }
}
