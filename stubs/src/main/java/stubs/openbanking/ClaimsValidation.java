/*
 * Stand-in for the Open Banking claims-validation API: HTTPS on claims.port, POST
 * /claims/validate with JSON {"openbanking_intent_id", "client_id"}. Checks the API user's Basic
 * credentials (claims.user, claims.password; else 401) and answers from the intents it holds
 * (claims.intents: intentId:clientId:status, comma-separated): an intent it knows, of that client
 * and in status Authorised, is accepted (200 {"valid":true}); any other is refused (403 {"valid":false}).
 */
package stubs.openbanking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import stubs.StandIn;

public final class ClaimsValidation {
    private static final ObjectMapper JSON = new ObjectMapper();

    private ClaimsValidation() {
    }

    public static void start(Properties settings) throws Exception {
        Map<String, String[]> intents = new HashMap<>();
        for (String intent : settings.getProperty("claims.intents", "").split("\\s*,\\s*")) {
            String[] parts = intent.trim().split(":");
            if (parts.length == 3) {
                intents.put(parts[0], parts);
            }
        }
        String basic = "Basic " + Base64.getEncoder().encodeToString((settings.getProperty("claims.user") + ":"
                + settings.getProperty("claims.password")).getBytes(StandardCharsets.UTF_8));
        StandIn.serve(Integer.parseInt(settings.getProperty("claims.port")), true, settings,
                Map.of("/claims/validate", new HttpServlet() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                        resp.setContentType("application/json");
                        if (!basic.equals(req.getHeader("Authorization"))) {
                            resp.setStatus(401);
                            JSON.writeValue(resp.getWriter(), Map.of("valid", false, "reason", "unknown API user"));
                            return;
                        }
                        Map<?, ?> body = JSON.readValue(req.getInputStream(), Map.class);
                        String[] intent = intents.get(String.valueOf(body.get("openbanking_intent_id")));
                        String reason = intent == null ? "unknown intent"
                                : !intent[1].equals(body.get("client_id")) ? "intent of another client"
                                : !"Authorised".equals(intent[2]) ? "intent is " + intent[2] : null;
                        resp.setStatus(reason == null ? 200 : 403);
                        JSON.writeValue(resp.getWriter(), reason == null ? Map.of("valid", true, "status", intent[2])
                                : Map.of("valid", false, "reason", reason));
                    }
                }));
    }
}
