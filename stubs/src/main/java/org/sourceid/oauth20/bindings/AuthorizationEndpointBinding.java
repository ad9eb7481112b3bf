/*
 * Stand-in for the host server's SDK: receives an authorization request: its client_id must name a
 * registered, enabled client and its response_type be one the host supports (setting
 * oauth.response.types, comma-separated; the order of the words of a response type does not matter).
 */
package org.sourceid.oauth20.bindings;

import java.util.Arrays;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.handlers.AuthorizationRequestException;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

import stubs.par.ParHost;

public class AuthorizationEndpointBinding {
    public Client doReceive(HttpServletRequest request) throws AuthorizationRequestException {
        Client client = MgmtFactory.getClientManager().getCachedClient(request.getParameter(Parameters.CLIENT_ID));
        if (client == null || !client.isEnabled()) {
            throw new AuthorizationRequestException(request, "Unknown or invalid " + Parameters.CLIENT_ID);
        }
        String responseType = request.getParameter("response_type");
        if (responseType == null || responseType.isBlank()) {
            throw new AuthorizationRequestException(request, "Missing response_type");
        }
        for (String supported : ParHost.settings().getProperty("oauth.response.types", "").split("\\s*,\\s*")) {
            if (words(supported).equals(words(responseType))) {
                return client;
            }
        }
        throw new AuthorizationRequestException(request, "Unsupported response_type " + responseType);
    }

    private static TreeSet<String> words(String responseType) {
        return new TreeSet<>(Arrays.asList(responseType.trim().split("\\s+")));
    }
}
