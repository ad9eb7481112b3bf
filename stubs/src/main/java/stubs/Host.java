/*
 * Stand-in for the host server: runs one plug-in inside Jetty, the way the identity federation
 * server would. Reads a settings file (Java properties; README, "Settings"), starts the stand-in
 * servers it names, checks the adapter's configuration with the descriptor's validators, calls
 * configure and serves the flow, the authentication API, /ext/ handlers, admin actions and logout.
 * The setting settings.dir holds the settings file's folder, against which stand-ins resolve files.
 */
package stubs;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.sourceid.common.IDGenerator;
import org.sourceid.oauth20.domain.ParamValues;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;
import org.sourceid.saml20.adapter.gui.validation.RowValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthenticationAdapter;
import org.sourceid.websso.servlet.adapter.Handler;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.AuthnAdapterResponse.AUTHN_STATUS;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;

public final class Host {
    public static final String IN_PREFIX = "com.teltatec.adapter.input.parameter.";
    public static final String TRACKED_PARAMS = "com.teltatec.adapter.tracked.http.request.params";
    private static final String IDENTIFIERS = "host.authn.identifiers";
    private static final Log log = LogFactory.getLog(Host.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private static Properties settings = new Properties();
    private static Path root;
    private static Server server;
    private static IdpAuthenticationAdapter adapter;
    private static Configuration configuration;
    private static final Map<String, Map<String, Object>> flows = new ConcurrentHashMap<>();

    private Host() {
    }

    /** java stubs.Host <settings file> [key=value ...] */
    public static void main(String[] args) throws Exception {
        try {
            int port = start(Path.of(args[0]), Arrays.copyOfRange(args, 1, args.length));
            System.out.println("Host ready: http://localhost:" + port + "/start");
            server.join();
        } catch (ValidationException e) {
            System.err.println("Configuration refused: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Starts the host with a settings file, each override a "key=value" over it; a running host
     * is stopped first. Returns the port (host.port=0 takes a free one). Placeholders are filled
     * before and again after the stand-ins start, so a stand-in may publish settings (e.g. keys).
     */
    public static synchronized int start(Path settingsFile, String... overrides) throws Exception {
        stop();
        Properties loaded = load(settingsFile, overrides);
        root = Path.of(loaded.getProperty("settings.dir")).resolve(loaded.getProperty("server.root", ".")).normalize();
        settings = loaded;

        server = new Server(Integer.parseInt(loaded.getProperty("host.port", "9031")));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new HostServlet()), "/*");
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        settings.setProperty("host.port", Integer.toString(port));
        interpolate(settings);
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("sys.")) {
                System.setProperty(name.substring(4), settings.getProperty(name));
            }
        }
        try {
            startStandIns(settings);
            adapter = (IdpAuthenticationAdapter) Class.forName(setting("adapter.class"))
                    .getDeclaredConstructor().newInstance();
            Configuration checked = check(adapter.getAdapterDescriptor().getGuiDescriptor(), settings);
            adapter.configure(checked);
            configuration = checked;
        } catch (Exception e) {
            stop();
            throw e;
        }
        log.info("Host serves " + adapter.getAdapterDescriptor().getType() + " on port " + port);
        return port;
    }

    /** A settings file with "key=value" overrides over it; settings.dir is set to the file's folder. */
    public static Properties load(Path settingsFile, String... overrides) throws IOException {
        Properties loaded = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            loaded.load(reader);
        }
        for (String override : overrides) {
            int eq = override.indexOf('=');
            loaded.setProperty(override.substring(0, eq), override.substring(eq + 1));
        }
        loaded.setProperty("settings.dir", settingsFile.toAbsolutePath().getParent().toString());
        return loaded;
    }

    /**
     * Starts the stand-in servers the setting standins names (each class's static start(Properties)),
     * then fills the placeholders again, so a stand-in may publish settings (e.g. keys).
     */
    public static void startStandIns(Properties values) throws Exception {
        for (String standIn : values.getProperty("standins", "").split("[,\\s]+")) {
            if (!standIn.isEmpty()) {
                Class.forName(standIn).getMethod("start", Properties.class).invoke(null, values);
            }
        }
        interpolate(values);
    }

    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        configuration = null;
        flows.clear();
    }

    /**
     * Builds the configuration the settings give for this screen (field.<name>, table.<table>.<n>.<field>,
     * contract.extended) and runs its field, row and configuration validators.
     */
    public static Configuration check(AdapterConfigurationGuiDescriptor gui, Properties values)
            throws ValidationException {
        Configuration config = new Configuration();
        List<FieldDescriptor> fields = new ArrayList<>(gui.getFields());
        fields.addAll(gui.getAdvancedFields());
        for (FieldDescriptor descriptor : fields) {
            // field.<n>: the n-th field (advanced ones last), for a name a settings file should not spell
            config.getFields().add(field(descriptor, values.getProperty("field." + descriptor.getName(),
                    values.getProperty("field." + (fields.indexOf(descriptor) + 1)))));
        }
        for (TableDescriptor descriptor : gui.getTables()) {
            Table table = new Table(descriptor.getName());
            String prefix = "table." + descriptor.getName() + ".";
            TreeSet<Integer> rows = new TreeSet<>();
            for (String name : values.stringPropertyNames()) {
                if (name.startsWith(prefix)) {
                    String rest = name.substring(prefix.length());
                    rows.add(Integer.parseInt(rest.substring(0, rest.indexOf('.'))));
                }
            }
            for (int n : rows) {
                Row row = new Row();
                for (FieldDescriptor rowField : descriptor.getRowFields()) {
                    row.getFields().add(field(rowField, values.getProperty(prefix + n + "." + rowField.getName())));
                }
                for (RowValidator validator : descriptor.getValidators()) {
                    validator.validate(row);
                }
                table.getRows().add(row);
            }
            config.getTables().put(table.getName(), table);
        }
        for (String name : values.getProperty("contract.extended", "").split("[,\\s]+")) {
            if (!name.isEmpty()) {
                config.getAdditionalAttrNames().add(name);
            }
        }
        for (ConfigurationValidator validator : gui.getValidators()) {
            validator.validate(config);
        }
        return config;
    }

    private static Field field(FieldDescriptor descriptor, String value) throws ValidationException {
        Field field = new Field(descriptor.getName(), value != null ? value : descriptor.getDefaultValue());
        descriptor.validate(field);
        return field;
    }

    /** Runs the adapter's admin action of that name on its configuration. */
    public static String runAction(String name) {
        for (ActionDescriptor action : adapter.getAdapterDescriptor().getGuiDescriptor().getActions()) {
            if (action.getName().equals(name)) {
                String result = action.getAction().actionInvoked(configuration);
                System.out.println("Action '" + name + "': " + result);
                return result;
            }
        }
        throw new IllegalArgumentException("no admin action named " + name);
    }

    public static String setting(String key) {
        return settings.getProperty(key);
    }

    public static String setting(String key, String fallback) {
        return settings.getProperty(key, fallback);
    }

    /**
     * The host's root folder (server.root, relative to the settings file; before a start, the system
     * property server.root or the working folder); templates live below it.
     */
    public static Path rootDir() {
        return root != null ? root : Path.of(System.getProperty("server.root", "")).toAbsolutePath();
    }

    /** Extended properties under a settings prefix, each value a comma-separated list. */
    public static Map<String, ParamValues> extendedProperties(String prefix) {
        Map<String, ParamValues> properties = new LinkedHashMap<>();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                properties.put(name.substring(prefix.length()),
                        new ParamValues(Arrays.asList(settings.getProperty(name).split("\\s*,\\s*"))));
            }
        }
        return properties;
    }

    /** Replaces ${key} in every value with that setting or system property. */
    public static void interpolate(Properties values) {
        Pattern placeholder = Pattern.compile("\\$\\{([^}]+)}");
        for (int pass = 0; pass < 5; pass++) {
            for (String name : values.stringPropertyNames()) {
                Matcher m = placeholder.matcher(values.getProperty(name));
                StringBuilder out = new StringBuilder();
                while (m.find()) {
                    String value = values.getProperty(m.group(1), System.getProperty(m.group(1), m.group()));
                    m.appendReplacement(out, Matcher.quoteReplacement(value));
                }
                m.appendTail(out);
                values.setProperty(name, out.toString());
            }
        }
    }

    /** A new flow's in-parameters, from the settings in.*, chained.* and tracked.*. */
    private static Map<String, Object> openFlow(String flowId) throws IOException {
        Map<String, Object> in = new HashMap<>();
        Map<String, AttributeValue> chained = new HashMap<>();
        Map<String, List<String>> tracked = new HashMap<>();
        for (String name : settings.stringPropertyNames()) {
            String value = settings.getProperty(name);
            if (name.equals("in.signed.request.claims")) {
                in.put(IN_PREFIX + "signed.request.claims", JSON.readValue(value, Map.class));
            } else if (name.startsWith("in.")) {
                in.put(IN_PREFIX + name.substring(3), value);
            } else if (name.startsWith("chained.")) {
                chained.put(name.substring(8), new AttributeValue(Arrays.asList(value.split("\\s*,\\s*"))));
            } else if (name.startsWith("tracked.")) {
                tracked.put(name.substring(8), Arrays.asList(value.split("\\s*,\\s*")));
            }
        }
        in.put(IN_PREFIX + "chained.attributes", chained);
        in.put(TRACKED_PARAMS, tracked);
        in.put(IdpAuthenticationAdapterV2.IN_PARAMETER_NAME_RESUME_PATH, "/flow/" + flowId);
        flows.put(flowId, in);
        return in;
    }

    private static class HostServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getRequestURI();
            if (configuration == null) {
                resp.sendError(503, "The host is starting");
            } else if (path.equals("/start")) {
                String flowId = IDGenerator.rndAlphaNumeric(12);
                lookup(flowId, openFlow(flowId), req, resp);
            } else if (path.startsWith("/flow/") || path.startsWith("/pf-ws/authn/flows/")) {
                String flowId = path.substring(path.lastIndexOf('/') + 1);
                Map<String, Object> in = flows.get(flowId);
                if (in == null && path.startsWith("/pf-ws/")) {
                    in = openFlow(flowId);
                }
                if (in == null) {
                    resp.sendError(404, "No flow " + flowId);
                } else {
                    lookup(flowId, in, req, resp);
                }
            } else if (path.startsWith("/ext/")) {
                Handler handler = HandlerRegistry.getHandler(path.substring(4));
                if (handler == null) {
                    resp.sendError(404, "No handler at " + path);
                } else {
                    try {
                        handler.handle(req, resp);
                    } catch (javax.servlet.ServletException e) {
                        throw new IOException(e);
                    }
                }
            } else if (path.equals("/admin/action")) {
                resp.setContentType("text/plain;charset=UTF-8");
                resp.getWriter().println(runAction(req.getParameter("name")));
            } else if (path.equals("/logout")) {
                logout(req, resp);
            } else {
                resp.sendError(404);
            }
        }

        private void lookup(String flowId, Map<String, Object> in, HttpServletRequest req, HttpServletResponse resp)
                throws IOException {
            AUTHN_STATUS status;
            Map<String, Object> attributes;
            String username = null;
            String message = null;
            try {
                if (adapter instanceof IdpAuthenticationAdapterV2) {
                    AuthnAdapterResponse response = ((IdpAuthenticationAdapterV2) adapter).lookupAuthN(req, resp, in);
                    status = response.getAuthnStatus();
                    attributes = response.getAttributeMap();
                    username = response.getUsername();
                    message = response.getErrorMessage();
                } else {
                    // Every call passes a policy that allows user interaction, along with the
                    // partner entity ID from the setting in.partner.entityid, whatever the request
                    // says. A real server takes both from each request, and a passive request
                    // there does not allow interaction.
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = adapter.lookupAuthN(req, resp,
                            (String) in.get(IN_PREFIX + "partner.entityid"), new AuthnPolicy(true), "/flow/" + flowId);
                    attributes = map;
                    status = map != null && !map.isEmpty() ? AUTHN_STATUS.SUCCESS
                            : resp.isCommitted() ? AUTHN_STATUS.IN_PROGRESS : AUTHN_STATUS.FAILURE;
                }
            } catch (AuthnAdapterException e) {
                log.error("Adapter failed", e);
                flows.remove(flowId);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("status", "FAILURE");
                out.put("message", e.isAllowMessagePropagation() ? e.getMessage() : "Authentication failed");
                outcome(resp, 500, out);
                return;
            }
            if (status == AUTHN_STATUS.SUCCESS || status == AUTHN_STATUS.FAILURE) {
                flows.remove(flowId);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("status", status.name());
                if (status == AUTHN_STATUS.SUCCESS) {
                    req.getSession().setAttribute(IDENTIFIERS, attributes);
                    if (username != null) {
                        out.put("username", username);
                    }
                    Map<String, Object> values = new TreeMap<>();
                    if (attributes != null) {
                        attributes.forEach((k, v) -> values.put(k, v instanceof AttributeValue ? v.toString() : json(v)));
                    }
                    out.put("attributes", values);
                } else if (message != null) {
                    out.put("message", message);
                }
                log.info("Flow " + flowId + " ended: " + out);
                outcome(resp, 200, out);
            }
        }

        /** An attribute value as JSON; one Jackson cannot write (e.g. an org.json object) as its text. */
        private Object json(Object value) {
            try {
                return JSON.valueToTree(value);
            } catch (IllegalArgumentException e) {
                return String.valueOf(value);
            }
        }

        private void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Map<?, ?> identifiers = (Map<?, ?>) req.getSession().getAttribute(IDENTIFIERS);
            try {
                boolean done = adapter.logoutAuthN(identifiers == null ? new HashMap<>() : identifiers, req, resp,
                        "/logout");
                req.getSession().removeAttribute(IDENTIFIERS);
                outcome(resp, 200, Map.of("logout", done));
            } catch (AuthnAdapterException e) {
                outcome(resp, 500, Map.of("logout", false, "message", String.valueOf(e.getMessage())));
            }
        }

        private void outcome(HttpServletResponse resp, int status, Map<String, Object> body) throws IOException {
            if (resp.isCommitted()) {
                return;
            }
            resp.resetBuffer();
            resp.setStatus(status);
            resp.setContentType("application/json;charset=UTF-8");
            JSON.writeValue(resp.getWriter(), body);
        }
    }
}
