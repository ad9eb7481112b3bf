/*
 * Stand-in for the widget service's SDK-token endpoint (widget adapters 002 and 009), over HTTPS:
 * GET /v1/company/<company id>/sdkToken with the header X-SK-API-Key. It knows one API key per
 * company (setting widget.company.<company id>.apiKey) and answers a key it knows with a token it
 * issues for that company, as JSON {"access_token":..,"companyId":..}; an unknown company 404,
 * a wrong key 401. Settings: widget.port.
 */
package stubs.widget;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import stubs.StandIn;

public final class WidgetService {
    private static final SecureRandom RANDOM = new SecureRandom();

    private WidgetService() {
    }

    public static void start(Properties settings) throws Exception {
        StandIn.serve(Integer.parseInt(settings.getProperty("widget.port")), true, settings,
                Map.of("/v1/company/*", new SdkToken(settings)));
    }

    private static class SdkToken extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final Properties settings;

        SdkToken(Properties settings) {
            this.settings = settings;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] path = String.valueOf(req.getPathInfo()).split("/");
            if (path.length != 3 || !path[2].equals("sdkToken")) {
                resp.sendError(404);
                return;
            }
            String known = settings.getProperty("widget.company." + path[1] + ".apiKey");
            if (known == null) {
                resp.sendError(404, "No company " + path[1]);
            } else if (!known.equals(req.getHeader("X-SK-API-Key"))) {
                resp.sendError(401, "Wrong API key");
            } else {
                byte[] token = new byte[24];
                RANDOM.nextBytes(token);
                resp.setContentType("application/json");
                ObjectMapper json = new ObjectMapper();
                json.writeValue(resp.getWriter(), json.createObjectNode()
                        .put("access_token", Base64.getUrlEncoder().withoutPadding().encodeToString(token))
                        .put("companyId", path[1]));
            }
        }
    }
}
