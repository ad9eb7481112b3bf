/*
 * Stand-in for the identity cloud: its token endpoint (client credentials), the users and the ID
 * verification of its management API, and the ID-verification page a user opens on the phone.
 * Serves on identitycloud.port over HTTPS, together with the DID service (stubs.did.DidService,
 * under /v1/did/), which the code reaches under the same management base URL:
 *   POST /<env>/as/token                              Basic client id:secret, grant_type=client_credentials
 *   GET  /v1/environments/<env>/users?username=<u>    {"users":[...]}                      (Bearer token)
 *   POST /v1/environments/<env>/users                 {username, population:{id}, identityProvider:{id}}
 *   GET  /v1/environments/<env>/users/<id>/idValidations   {"idValidations":[{id,status,shortCode}]}
 *   POST /v1/environments/<env>/users/<id>/idValidations   starts one: status INIT and a short code
 *   GET  /v1/idValidations/shortcode/<code>           the user's page; its POST completes the verification
 * Settings: identitycloud.port, identitycloud.environment.id, identitycloud.client.id,
 * identitycloud.users (user names, e.g. wallet ids, that exist from the start). The client secret is
 * made at start and published as identitycloud.client.secret.
 */
package stubs.identitycloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import stubs.StandIn;
import stubs.did.DidService;

public class IdentityCloud extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String SECRET = token();
    private final String environmentId;
    private final String clientId;
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> validations = new ConcurrentHashMap<>();

    private IdentityCloud(Properties settings) {
        environmentId = settings.getProperty("identitycloud.environment.id");
        clientId = settings.getProperty("identitycloud.client.id");
        for (String username : settings.getProperty("identitycloud.users", "").split("[,\\s]+")) {
            if (!username.isEmpty()) {
                createUser(Map.of("username", username));
            }
        }
    }

    public static void start(Properties settings) throws Exception {
        settings.setProperty("identitycloud.client.secret", SECRET);
        StandIn.serve(Integer.parseInt(settings.getProperty("identitycloud.port")), true, settings,
                Map.of("/v1/did/*", new DidService(), "/*", new IdentityCloud(settings)));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] path = req.getRequestURI().substring(1).split("/");
        boolean post = req.getMethod().equals("POST");
        String scope = "v1/environments/" + environmentId + "/users";
        if (post && req.getRequestURI().equals("/" + environmentId + "/as/token")) {
            issueToken(req, resp);
        } else if (path.length == 4 && String.join("/", path).startsWith("v1/idValidations/shortcode/")) {
            verificationPage(path[3], post, resp);
        } else if (!req.getRequestURI().startsWith("/" + scope)) {
            StandIn.answer(resp, 404, Map.of("error", "no such resource"));
        } else if (!tokens.getOrDefault(bearer(req), Instant.MIN).isAfter(Instant.now())) {
            StandIn.answer(resp, 401, Map.of("error", "invalid_token"));
        } else if (path.length == 4 && post) {
            StandIn.answer(resp, 201, createUser(JSON.readValue(req.getInputStream(), Map.class)));
        } else if (path.length == 4) {
            String username = req.getParameter("username");
            StandIn.answer(resp, 200, Map.of("users",
                    users.values().stream().filter(user -> Objects.equals(user.get("username"), username)).toList()));
        } else if (path.length == 6 && path[5].equals("idValidations") && users.containsKey(path[4])) {
            if (post) {
                Map<String, Object> validation = new ConcurrentHashMap<>(Map.of("id", UUID.randomUUID().toString(),
                        "userId", path[4], "status", "INIT", "shortCode", token().substring(0, 8)));
                validations.put((String) validation.get("shortCode"), validation);
                StandIn.answer(resp, 201, validation);
            } else {
                StandIn.answer(resp, 200, Map.of("idValidations",
                        validations.values().stream().filter(v -> v.get("userId").equals(path[4])).toList()));
            }
        } else {
            StandIn.answer(resp, 404, Map.of("error", "no such resource"));
        }
    }

    private void issueToken(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String basic = req.getHeader("Authorization");
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((clientId + ":" + SECRET).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(basic) || !"client_credentials".equals(req.getParameter("grant_type"))) {
            StandIn.answer(resp, 401, Map.of("error", "invalid_client"));
            return;
        }
        String token = token();
        // Access tokens here are random strings known only to this map; the real identity cloud
        // issues signed JWT access tokens that carry their scopes and expiry.
        tokens.put(token, Instant.now().plusSeconds(3600));
        StandIn.answer(resp, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600));
    }

    private Map<String, Object> createUser(Map<?, ?> given) {
        Map<String, Object> user = new HashMap<>();
        given.forEach((k, v) -> user.put(k.toString(), v));
        user.put("id", UUID.randomUUID().toString());
        // A second user with the same username is added beside the first, and population and
        // identity provider ids are not checked, whereas the real service refuses a duplicate
        // username.
        users.put((String) user.get("id"), user);
        return user;
    }

    /** The page a user opens from the phone; posting it completes the ID verification. */
    private void verificationPage(String code, boolean post, HttpServletResponse resp) throws IOException {
        Map<String, Object> validation = validations.get(code);
        resp.setContentType("text/html;charset=UTF-8");
        if (validation == null) {
            resp.sendError(404, "No ID verification " + code);
        } else if (post) {
            // One POST marks the verification SUCCESS with no document or selfie check, unlike the
            // real ID verification.
            validation.put("status", "SUCCESS");
            resp.getWriter().println("<html><body><p>ID verified.</p></body></html>");
        } else {
            resp.getWriter().println("<html><body><form method=\"post\"><p>ID verification " + code + ": "
                    + validation.get("status") + "</p><button type=\"submit\">Verify my ID</button></form></body></html>");
        }
    }

    private static String bearer(HttpServletRequest req) {
        String header = req.getHeader("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static String token() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

}
