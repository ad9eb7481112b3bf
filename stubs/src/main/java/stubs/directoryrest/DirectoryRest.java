/*
 * Stand-in for a directory server's REST API, as the 006 provisioner calls it: PUT <base><DN>
 * with a JSON object of attributes stores that entry at the DN (percent-decoded, parsed as an
 * RFC 4514 DN) and answers it back; GET <base><DN> answers the stored entry. Every call needs
 * Basic auth with the configured account (else 401). Settings: directoryrest.port,
 * directoryrest.base (the path before the DN, e.g. /directory/v1/), directoryrest.user,
 * directoryrest.password.
 */
package stubs.directoryrest;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import stubs.StandIn;

public final class DirectoryRest extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Properties settings;
    /** Normalized DN → the entry's attributes as stored. */
    private final Map<String, Map<String, Object>> entries = new ConcurrentHashMap<>();

    private DirectoryRest(Properties settings) {
        this.settings = settings;
    }

    public static void start(Properties settings) throws Exception {
        StandIn.serve(Integer.parseInt(settings.getProperty("directoryrest.port")), false, settings,
                Map.of("/*", new DirectoryRest(settings)));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String account = settings.getProperty("directoryrest.user") + ":" + settings.getProperty("directoryrest.password");
        String expected = "Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8));
        String base = settings.getProperty("directoryrest.base");
        String path = req.getRequestURI();
        if (!expected.equals(req.getHeader("Authorization"))) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"directory\"");
            StandIn.answer(resp, 401, Map.of("errorMessage", "Invalid credentials"));
            return;
        }
        if (!path.startsWith(base)) {
            StandIn.answer(resp, 404, Map.of("errorMessage", "No such resource: " + path));
            return;
        }
        DN dn;
        try {
            dn = new DN(URLDecoder.decode(path.substring(base.length()).replace("+", "%2B"), StandardCharsets.UTF_8));
        } catch (LDAPException | IllegalArgumentException e) {
            StandIn.answer(resp, 400, Map.of("errorMessage", "Invalid DN: " + e.getMessage()));
            return;
        }
        String method = req.getMethod();
        if (method.equals("PUT")) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> body = JSON.readValue(req.getInputStream(), Map.class);
                // The body is stored exactly as sent under any well-formed DN, with no schema
                // check and no need for a parent entry; an LDAP directory refuses entries that
                // break its schema or whose parent does not exist.
                entries.put(dn.toNormalizedString(), body);
            } catch (IOException e) {
                StandIn.answer(resp, 400, Map.of("errorMessage", "Invalid JSON: " + e.getMessage()));
                return;
            }
        } else if (!method.equals("GET")) {
            StandIn.answer(resp, 405, Map.of("errorMessage", "Unsupported method: " + method));
            return;
        }
        Map<String, Object> entry = entries.get(dn.toNormalizedString());
        if (entry == null) {
            StandIn.answer(resp, 404, Map.of("errorMessage", "No such entry: " + dn));
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("_dn", dn.toString());
        reply.putAll(entry);
        StandIn.answer(resp, 200, reply);
    }

}
