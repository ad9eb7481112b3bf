/*
 * Stand-in for the identity provider tenant that sends the EAM adapters (007, 008) an
 * id_token_hint: its JWKS over HTTPS and a token issuer. At start it makes two RSA key pairs, each
 * with a self-signed certificate (the LDAP SDK), kept in memory only. Setting: eam.port (HTTPS).
 *   GET  /keys   the JWKS: every key's kty, kid, use, alg, n, e and x5c (its certificate), in order
 *   POST /token  form parameters claims (a JSON object) and key (the key's position in the JWKS,
 *                default 0): answers the claims as a compact RS256 JWS signed with that key
 */
package stubs.eam;

import java.io.IOException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.cert.PublicKeyAlgorithmIdentifier;
import com.unboundid.util.ssl.cert.SignatureAlgorithmIdentifier;

import stubs.StandIn;

public final class Tenant {
    private static final Map<Integer, List<RsaJsonWebKey>> RUNNING = new ConcurrentHashMap<>();

    private Tenant() {
    }

    public static synchronized void start(Properties settings) throws Exception {
        int port = Integer.parseInt(settings.getProperty("eam.port"));
        if (RUNNING.containsKey(port)) {
            return;
        }
        List<RsaJsonWebKey> keys = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            ObjectPair<com.unboundid.util.ssl.cert.X509Certificate, KeyPair> made =
                    com.unboundid.util.ssl.cert.X509Certificate.generateSelfSignedCertificate(
                            SignatureAlgorithmIdentifier.SHA_256_WITH_RSA, PublicKeyAlgorithmIdentifier.RSA, 2048,
                            new DN("CN=tenant signing key " + i), now, now + 30L * 24 * 3600 * 1000);
            RsaJsonWebKey key = (RsaJsonWebKey) JsonWebKey.Factory.newJwk(made.getSecond().getPublic());
            key.setPrivateKey(made.getSecond().getPrivate());
            key.setCertificateChain((X509Certificate) made.getFirst().toCertificate());
            key.setKeyId("key" + i);
            key.setUse("sig");
            key.setAlgorithm(AlgorithmIdentifiers.RSA_USING_SHA256);
            keys.add(key);
        }
        StandIn.serve(port, true, settings, Map.of("/keys", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setContentType("application/json");
                resp.getWriter().print(new JsonWebKeySet(keys).toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
            }
        }, "/token", new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    String position = req.getParameter("key");
                    RsaJsonWebKey key = keys.get(position == null ? 0 : Integer.parseInt(position));
                    JsonWebSignature jws = new JsonWebSignature();
                    jws.setHeader("typ", "JWT");
                    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
                    jws.setKeyIdHeaderValue(key.getKeyId());
                    jws.setPayload(JwtClaims.parse(req.getParameter("claims")).toJson());
                    jws.setKey(key.getPrivateKey());
                    String token = jws.getCompactSerialization();
                    resp.setContentType("text/plain");
                    resp.getWriter().print(token);
                } catch (Exception e) {
                    resp.sendError(400, "claims (JSON) and key (0 or 1) wanted: " + e.getMessage());
                }
            }
        }));
        RUNNING.put(port, keys);
    }
}
