/*
 * Stand-in for the bank's JWT signing key pair, which an operator would paste into the adapter's
 * key fields as PEM text: an RSA key pair made once per JVM at start (never stored), published as
 * the settings ob.key.private (PKCS#8 PEM) and ob.key.public (X.509 SubjectPublicKeyInfo PEM) for
 * the settings' ${...} placeholders.
 */
package stubs.openbanking;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Properties;

public final class SigningKeys {
    private static KeyPair pair;

    private SigningKeys() {
    }

    public static synchronized void start(Properties settings) throws Exception {
        if (pair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            pair = generator.generateKeyPair();
        }
        settings.setProperty("ob.key.private", pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
        settings.setProperty("ob.key.public", pem("PUBLIC KEY", pair.getPublic().getEncoded()));
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
