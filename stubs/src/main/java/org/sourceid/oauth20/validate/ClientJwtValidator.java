/*
 * Stand-in for the host server's SDK: authenticates the OAuth client of a request by its client
 * assertion (private_key_jwt): a JWT whose subject names a registered, enabled client, issued by that
 * client, for the host (audience: the issuer or the URL called), not expired, signed with one of the
 * client's keys (jose4j). A client_id parameter, when sent, must name the same client.
 */
package org.sourceid.oauth20.validate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.ClientVerificationKeyResolver;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.openid.connect.domain.ConnectProviderRuntimePolicySupport;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.servlet.HttpStatusCodeException;

public class ClientJwtValidator {
    private static final String JWT_BEARER = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

    public Client getValidClient(HttpServletRequest request) throws HttpStatusCodeException {
        String assertion = request.getParameter("client_assertion");
        if (assertion == null || !JWT_BEARER.equals(request.getParameter("client_assertion_type"))) {
            throw unauthorized("A client assertion of type " + JWT_BEARER + " is required");
        }
        try {
            JwtClaims unverified = new JwtConsumerBuilder().setSkipAllValidators().setDisableRequireSignature()
                    .setSkipSignatureVerification().build().processToClaims(assertion);
            String clientId = unverified.getSubject();
            String named = request.getParameter(Parameters.CLIENT_ID);
            if (named != null && !named.equals(clientId)) {
                throw unauthorized("The client assertion is not for client " + named);
            }
            Client client = MgmtFactory.getClientManager().getCachedClient(clientId);
            if (client == null || !client.isEnabled()) {
                throw unauthorized("Unknown or disabled client " + clientId);
            }
            new JwtConsumerBuilder()
                    .setExpectedIssuer(clientId)
                    .setExpectedSubject(clientId)
                    .setExpectedAudience(new ConnectProviderRuntimePolicySupport().getIssuer(),
                            request.getRequestURL().toString())
                    .setRequireExpirationTime()
                    .setAllowedClockSkewInSeconds(60)
                    .setVerificationKeyResolver(new ClientVerificationKeyResolver(client, false))
                    .build().processToClaims(assertion);
            return client;
        } catch (InvalidJwtException | MalformedClaimException e) {
            throw unauthorized("Invalid client assertion: " + e.getMessage());
        }
    }

    private static HttpStatusCodeException unauthorized(String message) {
        return new HttpStatusCodeException(message, HttpServletResponse.SC_UNAUTHORIZED);
    }
}
