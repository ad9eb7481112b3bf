/* Stand-in for the host server's SDK: the host's OAuth client registry, read from the settings oauth.client.<id>.* of the PAR host (stubs.par.ParHost). */
package org.sourceid.oauth20.domain;

import java.util.Properties;

import stubs.par.ParHost;

public class ClientManager {
    /** The registered client of that id, or null when no setting oauth.client.<id>.* names it. */
    public Client getCachedClient(String clientId) {
        if (clientId == null) {
            return null;
        }
        String prefix = "oauth.client." + clientId + ".";
        Properties settings = ParHost.settings();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                return new Client(clientId, settings, prefix);
            }
        }
        return null;
    }
}
