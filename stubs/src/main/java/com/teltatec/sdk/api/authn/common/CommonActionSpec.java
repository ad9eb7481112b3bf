/* Stand-in for the host server's SDK: the actions every flow offers. */
package com.teltatec.sdk.api.authn.common;

import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;

public class CommonActionSpec {
    public static final AuthnActionSpec<Void> CANCEL_AUTHENTICATION = new AuthnActionSpec.Builder<Void>()
            .id("cancelAuthentication")
            .description("Cancels the authentication.")
            .build();
}
