/* Stand-in for the host server's SDK: how a plug-in takes part in the authentication API. */
package com.teltatec.sdk.api.authn;

public class AuthnApiPluginDescriptor {
    private final boolean interactive;

    private AuthnApiPluginDescriptor(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public static class Builder {
        private boolean interactive = true;

        public Builder interactive(boolean interactive) {
            this.interactive = interactive;
            return this;
        }

        public AuthnApiPluginDescriptor build() {
            return new AuthnApiPluginDescriptor(interactive);
        }
    }
}
