/*
 * Stand-in for the host's reference drop-off and pick-up endpoints, over HTTPS on port ref.port:
 * POST /ext/ref/dropoff stores the JSON body under a new REF and answers {"REF":"..."};
 * GET /ext/ref/pickup?REF=... hands the stored JSON out once (404 for an unknown REF). Both answer
 * 401 unless the headers ping.uname, ping.pwd and ping.instanceId equal the settings ref.username,
 * ref.password and ref.instanceId.
 */
package stubs.par;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.common.IDGenerator;

import stubs.StandIn;

public final class ReferenceStore extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Map<String, String> STORED = new ConcurrentHashMap<>();

    public static void start(Properties settings) throws Exception {
        StandIn.serve(Integer.parseInt(settings.getProperty("ref.port")), true, settings,
                Map.of("/ext/ref/*", new ReferenceStore()));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Properties settings = ParHost.settings();
        if (!Objects.equals(settings.getProperty("ref.username"), req.getHeader("ping.uname"))
                || !Objects.equals(settings.getProperty("ref.password"), req.getHeader("ping.pwd"))
                || !Objects.equals(settings.getProperty("ref.instanceId"), req.getHeader("ping.instanceId"))) {
            resp.sendError(401, "Unknown reference store credentials");
            return;
        }
        resp.setContentType("application/json;charset=UTF-8");
        if ("/dropoff".equals(req.getPathInfo()) && "POST".equals(req.getMethod())) {
            String ref = IDGenerator.rndAlphaNumeric(32);
            STORED.put(ref, new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            resp.getWriter().print("{\"REF\":\"" + ref + "\"}");
        } else if ("/pickup".equals(req.getPathInfo()) && "GET".equals(req.getMethod())) {
            String stored = STORED.remove(String.valueOf(req.getParameter("REF")));
            if (stored == null) {
                resp.sendError(404, "Unknown REF");
            } else {
                resp.getWriter().print(stored);
            }
        } else {
            resp.sendError(404);
        }
    }
}
