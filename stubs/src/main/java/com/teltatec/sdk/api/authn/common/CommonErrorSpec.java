/* Stand-in for the host server's SDK: the errors every flow may answer. */
package com.teltatec.sdk.api.authn.common;

import com.teltatec.sdk.api.authn.spec.AuthnErrorSpec;

public class CommonErrorSpec {
    public static final AuthnErrorSpec VALIDATION_ERROR =
            new AuthnErrorSpec("VALIDATION_ERROR", "One or more validation errors occurred.", 400);
    public static final AuthnErrorSpec INVALID_REQUEST =
            new AuthnErrorSpec("INVALID_REQUEST", "The request is not valid in this state of the flow.", 400);
    public static final AuthnErrorSpec INVALID_ACTION_ID =
            new AuthnErrorSpec("INVALID_ACTION_ID", "The action is not known or not allowed here.", 400);
}
