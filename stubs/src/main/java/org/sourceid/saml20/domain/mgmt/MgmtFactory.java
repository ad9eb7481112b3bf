/* Stand-in for the host server's SDK: hands out the host's managers. */
package org.sourceid.saml20.domain.mgmt;

import org.sourceid.oauth20.domain.ClientManager;

public class MgmtFactory {
    private static final ClientManager CLIENT_MANAGER = new ClientManager();

    public static ClientManager getClientManager() {
        return CLIENT_MANAGER;
    }
}
