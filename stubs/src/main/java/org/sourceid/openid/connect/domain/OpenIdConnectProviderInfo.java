/* Stand-in for the host server's SDK: what the host's OpenID Connect provider supports. */
package org.sourceid.openid.connect.domain;

import java.util.ArrayList;
import java.util.List;

import org.jose4j.jws.AlgorithmIdentifiers;

public class OpenIdConnectProviderInfo {
    /** The JWS algorithms the host verifies (those of jose4j with a public key), a new list each call. */
    public static List<String> getVerificationAlgorithmsSupported() {
        return new ArrayList<>(List.of(AlgorithmIdentifiers.RSA_USING_SHA256, AlgorithmIdentifiers.RSA_USING_SHA384,
                AlgorithmIdentifiers.RSA_USING_SHA512, AlgorithmIdentifiers.RSA_PSS_USING_SHA256,
                AlgorithmIdentifiers.RSA_PSS_USING_SHA384, AlgorithmIdentifiers.RSA_PSS_USING_SHA512,
                AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256,
                AlgorithmIdentifiers.ECDSA_USING_P384_CURVE_AND_SHA384,
                AlgorithmIdentifiers.ECDSA_USING_P521_CURVE_AND_SHA512));
    }
}
