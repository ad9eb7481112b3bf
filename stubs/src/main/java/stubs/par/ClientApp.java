/*
 * Stand-in for the OAuth clients of the host (the software that pushes authorization requests):
 * at start it makes an RSA key pair for each client of the setting client.app.ids (once per JVM)
 * and publishes its public JWKS as the setting client.app.<id>.jwks, for the host's client
 * registry. Serves POST /sign/<client id> on port client.app.port (HTTP): signs the JSON claims of
 * the form parameter "claims" with that client's key (PS256) and answers the compact JWS.
 */
package stubs.par;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jose4j.jwk.JsonWebKey.OutputControlLevel;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

import stubs.StandIn;

public final class ClientApp extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Map<String, RsaJsonWebKey> KEYS = new ConcurrentHashMap<>();

    public static void start(Properties settings) throws Exception {
        for (String id : settings.getProperty("client.app.ids", "").split("[,\\s]+")) {
            if (!id.isEmpty()) {
                RsaJsonWebKey key = KEYS.get(id);
                if (key == null) {
                    key = RsaJwkGenerator.generateJwk(2048);
                    key.setKeyId(id + "-" + System.currentTimeMillis());
                    KEYS.put(id, key);
                }
                settings.setProperty("client.app." + id + ".jwks",
                        new JsonWebKeySet(key).toJson(OutputControlLevel.PUBLIC_ONLY));
            }
        }
        StandIn.serve(Integer.parseInt(settings.getProperty("client.app.port")), false, settings,
                Map.of("/sign/*", new ClientApp()));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RsaJsonWebKey key = req.getPathInfo() == null ? null : KEYS.get(req.getPathInfo().substring(1));
        String claims = req.getParameter("claims");
        if (key == null || claims == null) {
            resp.sendError(404, "No such client, or no claims");
            return;
        }
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims);
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_PSS_USING_SHA256);
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setKey(key.getPrivateKey());
        resp.setContentType("text/plain;charset=UTF-8");
        try {
            resp.getWriter().print(jws.getCompactSerialization());
        } catch (JoseException e) {
            resp.sendError(400, e.getMessage());
        }
    }
}
