/*
 * Stand-in for the access manager the 004 adapter signs users in with, under /am: the journey
 * login page /am/XUI/ (a form checking a user's name and password that sets the session cookie
 * and returns to goto) and session validation /am/json/realms/root/realms/<realm>/sessions
 * ?_action=validate, for the root realm "/" /am/json/sessions?_action=validate (valid and uid
 * for a session it issued, valid false for any other; the token travels in a header named like
 * the cookie). Settings: accessmanager.port, accessmanager.realms
 * (the realms it holds; any other answers 404), accessmanager.cookie (the session cookie's name),
 * accessmanager.user.<name>=<password> (its users).
 */
package stubs.accessmanager;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stubs.StandIn;

public final class AccessManager extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Pattern SESSIONS = Pattern.compile("/json(?:/realms/root/realms/([^/]+))?/sessions");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Properties settings;
    /** Session token → user name, for the sessions this access manager issued. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private AccessManager(Properties settings) {
        this.settings = settings;
    }

    public static void start(Properties settings) throws Exception {
        StandIn.serve(Integer.parseInt(settings.getProperty("accessmanager.port")), false, settings,
                Map.of("/am/*", new AccessManager(settings)));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = String.valueOf(req.getPathInfo());
        Matcher sessionsPath = SESSIONS.matcher(path);
        String realm = sessionsPath.matches() ? Objects.requireNonNullElse(sessionsPath.group(1), "/") : req.getParameter("realm");
        if (!path.equals("/XUI/") && !sessionsPath.matches()) {
            StandIn.answer(resp, 404, Map.of("code", 404, "message", "Not found: " + path));
        } else if (!Arrays.asList(settings.getProperty("accessmanager.realms", "").split("[,\\s]+")).contains(realm)) {
            StandIn.answer(resp, 404, Map.of("code", 404, "message", "Realm not found: " + realm));
        } else if (sessionsPath.matches()) {
            validate(req, resp, realm);
        } else if (req.getMethod().equals("POST")) {
            // Sign-in here is a plain name-and-password form posted back to /XUI/, and the journey
            // named in authIndexValue is only shown on the page, not run; the real access
            // manager's /XUI/ is a script application that signs users in through its JSON
            // authenticate endpoint and journey callbacks.
            signIn(req, resp);
        } else {
            loginPage(req, resp, 200, "");
        }
    }

    private void validate(HttpServletRequest req, HttpServletResponse resp, String realm) throws IOException {
        if (!req.getMethod().equals("POST") || !"validate".equals(req.getParameter("_action"))) {
            StandIn.answer(resp, 400, Map.of("code", 400, "message", "Unsupported action"));
            return;
        }
        String token = req.getHeader(settings.getProperty("accessmanager.cookie"));
        String uid = token == null ? null : sessions.get(token);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("valid", uid != null);
        if (uid != null) {
            reply.put("uid", uid);
            reply.put("realm", realm.startsWith("/") ? realm : "/" + realm);
        }
        StandIn.answer(resp, 200, reply);
    }

    private void signIn(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String user = req.getParameter("username");
        String password = settings.getProperty("accessmanager.user." + user);
        if (password == null || !password.equals(req.getParameter("password"))) {
            loginPage(req, resp, 401, "Login failure: wrong user name or password.");
            return;
        }
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, user);
        Cookie cookie = new Cookie(settings.getProperty("accessmanager.cookie"), token);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        resp.addCookie(cookie);
        String target = req.getParameter("goto");
        if (target != null && !target.isEmpty()) {
            resp.sendRedirect(target);
        } else {
            resp.setContentType("text/plain;charset=UTF-8");
            resp.getWriter().println("Signed in as " + user);
        }
    }

    private static void loginPage(HttpServletRequest req, HttpServletResponse resp, int status, String error)
            throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().println("<!DOCTYPE html><html><body><h1>Sign in: journey "
                + html(req.getParameter("authIndexValue")) + ", realm " + html(req.getParameter("realm")) + "</h1>"
                + "<p>" + html(error) + "</p><form method=\"post\" action=\"/am/XUI/\">"
                + "<input type=\"hidden\" name=\"realm\" value=\"" + html(req.getParameter("realm")) + "\">"
                + "<input type=\"hidden\" name=\"authIndexValue\" value=\"" + html(req.getParameter("authIndexValue")) + "\">"
                + "<input type=\"hidden\" name=\"goto\" value=\"" + html(req.getParameter("goto")) + "\">"
                + "<label>User name <input name=\"username\"></label> "
                + "<label>Password <input type=\"password\" name=\"password\"></label> "
                + "<button type=\"submit\">Sign in</button></form></body></html>");
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

}
