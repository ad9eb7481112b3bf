/*
 * Stand-in for the DID service and for the wallets (phones) that answer its requests. Served
 * under <identity cloud>/v1/did/ (stubs.identitycloud.IdentityCloud mounts it), JSON in and out:
 *   POST did/appInstances          registers an application instance
 *   POST did/requests              a request of an instance ({from, data, expiresAt}); its url is the QR link
 *   GET  did/requests/<id>         the request, as a wallet reads it on scanning
 *   POST did/requests/<id>         the wallet side: form wallet=<wallet uuid> and one parameter per claim
 *                                  ("<card type>-><attribute>"); the requested ones are shared with the
 *                                  request's instance
 *   POST did/messages              an instance shares data with a recipient ({from, to, message, challenge, shares})
 *   GET  did/inboxes/<uuid>        the messages of an instance or a wallet; reading empties the inbox
 */
package stubs.did;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import stubs.StandIn;

public class DidService extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Map<UUID, Map<String, Object>> instances = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Object>> requests = new ConcurrentHashMap<>();
    private final Map<UUID, List<Object>> inboxes = new ConcurrentHashMap<>();

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] path = req.getPathInfo() == null ? new String[] {""} : req.getPathInfo().substring(1).split("/");
        String base = req.getRequestURL().substring(0, req.getRequestURL().indexOf("/did/") + 1);
        boolean post = req.getMethod().equals("POST");
        try {
            if (post && path[0].equals("appInstances")) {
                Map<String, Object> instance = Map.of("id", UUID.randomUUID(), "baseUrl", base);
                instances.put((UUID) instance.get("id"), instance);
                StandIn.answer(resp, 201, instance);
            } else if (post && path[0].equals("requests") && path.length == 1) {
                Map<String, Object> request = new HashMap<>(JSON.readValue(req.getInputStream(), Map.class));
                if (!instances.containsKey(UUID.fromString((String) request.get("from")))) {
                    StandIn.answer(resp, 404, Map.of("error", "unknown application instance " + request.get("from")));
                    return;
                }
                UUID id = UUID.randomUUID();
                request.put("id", id);
                request.put("url", base + "did/requests/" + id);
                requests.put(id, request);
                StandIn.answer(resp, 201, request);
            } else if (path[0].equals("requests") && path.length == 2) {
                Map<String, Object> request = requests.get(UUID.fromString(path[1]));
                if (request == null) {
                    StandIn.answer(resp, 404, Map.of("error", "no request " + path[1]));
                } else if (!post) {
                    StandIn.answer(resp, 200, request);
                } else if (Instant.parse((String) request.get("expiresAt")).isBefore(Instant.now())) {
                    StandIn.answer(resp, 410, Map.of("error", "request expired"));
                } else {
                    StandIn.answer(resp, 200, walletShares(request, UUID.fromString(req.getParameter("wallet")), req));
                }
            } else if (post && path[0].equals("messages")) {
                Map<?, ?> message = JSON.readValue(req.getInputStream(), Map.class);
                deliver(UUID.fromString((String) message.get("to")), message);
                StandIn.answer(resp, 201, message);
            } else if (!post && path[0].equals("inboxes") && path.length == 2) {
                List<Object> inbox;
                synchronized (this) {
                    inbox = inboxes.remove(UUID.fromString(path[1]));
                }
                StandIn.answer(resp, 200, inbox == null ? List.of() : inbox);
            } else {
                StandIn.answer(resp, 404, Map.of("error", "no such resource"));
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            StandIn.answer(resp, 400, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    /** A wallet answers a request: the requested claims it holds, shared with the request's instance. */
    private Map<String, Object> walletShares(Map<String, Object> request, UUID wallet, HttpServletRequest req) {
        Map<String, String> claims = new HashMap<>();
        Object requested = ((Map<?, ?>) ((Map<?, ?>) request.get("data")).get("shocard")).get("requested_keys");
        for (Object key : (List<?>) requested) {
            if (req.getParameter(key.toString()) != null) {
                claims.put(key.toString(), req.getParameter(key.toString()));
            }
        }
        Map<String, Object> share = Map.of("keys", new ArrayList<>(claims.keySet()), "request", request,
                "claim", Map.of("subject", wallet, "data", claims));
        Map<String, Object> message = Map.of("from", wallet, "to", request.get("from"), "shares", List.of(share));
        deliver(UUID.fromString((String) request.get("from")), message);
        return message;
    }

    private synchronized void deliver(UUID recipient, Object message) {
        inboxes.computeIfAbsent(recipient, id -> new ArrayList<>()).add(message);
    }

}
