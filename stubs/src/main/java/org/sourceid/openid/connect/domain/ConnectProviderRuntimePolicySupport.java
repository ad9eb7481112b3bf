/* Stand-in for the host server's SDK: the host's OpenID Connect provider settings; the issuer is the setting oauth.issuer. */
package org.sourceid.openid.connect.domain;

import stubs.par.ParHost;

public class ConnectProviderRuntimePolicySupport {
    public String getIssuer() {
        return ParHost.settings().getProperty("oauth.issuer");
    }
}
