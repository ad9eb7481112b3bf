/*
 * Stand-in for the host server's SDK: resolves the key that verifies a client's JWS from the
 * client's JWKS (inline, else fetched from its JWKS URL), by key id and algorithm (jose4j).
 */
package org.sourceid.oauth20.domain;

import java.security.Key;
import java.util.List;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;
import org.jose4j.lang.UnresolvableKeyException;

public class ClientVerificationKeyResolver implements VerificationKeyResolver {
    private final Client client;

    /** The second argument is a host option this stand-in does not use (its caller passes false). */
    public ClientVerificationKeyResolver(Client client, boolean option) {
        this.client = client;
    }

    @Override
    public Key resolveKey(JsonWebSignature jws, List<JsonWebStructure> nestingContext) throws UnresolvableKeyException {
        VerificationKeyResolver keys;
        if (client.getJwks() != null && !client.getJwks().isBlank()) {
            try {
                keys = new JwksVerificationKeyResolver(new JsonWebKeySet(client.getJwks()).getJsonWebKeys());
            } catch (JoseException e) {
                throw new UnresolvableKeyException("Unreadable JWKS of client " + client.getClientId(), e);
            }
        } else if (client.getJwksUrl() != null && !client.getJwksUrl().isBlank()) {
            keys = new HttpsJwksVerificationKeyResolver(new HttpsJwks(client.getJwksUrl()));
        } else {
            throw new UnresolvableKeyException("Client " + client.getClientId() + " has no keys");
        }
        return keys.resolveKey(jws, nestingContext);
    }
}
