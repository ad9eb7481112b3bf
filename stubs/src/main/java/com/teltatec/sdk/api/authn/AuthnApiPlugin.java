/* Stand-in for the host server's SDK: a plug-in that speaks the authentication API. */
package com.teltatec.sdk.api.authn;

import com.teltatec.sdk.api.authn.spec.PluginApiSpec;

public interface AuthnApiPlugin {
    PluginApiSpec getApiSpec();

    default AuthnApiPluginDescriptor getApiPluginDescriptor() {
        return new AuthnApiPluginDescriptor.Builder().interactive(true).build();
    }
}
