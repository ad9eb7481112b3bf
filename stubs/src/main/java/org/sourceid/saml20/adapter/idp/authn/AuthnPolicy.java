/* Stand-in for the host server's SDK: what the host allows an adapter in one authentication. */
package org.sourceid.saml20.adapter.idp.authn;

public class AuthnPolicy {
    private final boolean allowUserInteraction;

    public AuthnPolicy(boolean allowUserInteraction) {
        this.allowUserInteraction = allowUserInteraction;
    }

    public boolean allowUserInteraction() {
        return allowUserInteraction;
    }
}
