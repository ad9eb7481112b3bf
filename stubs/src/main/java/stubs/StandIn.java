/*
 * Common start of the stand-in servers: Jetty on a port of this machine, over HTTPS with a
 * self-signed certificate made at first use (the LDAP SDK's certificate tool), which this JVM
 * then trusts through javax.net.ssl.trustStore. Each port is served once per JVM.
 */
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.cert.ManageCertificates;

public final class StandIn {
    public static final String STORE_PASSWORD = "changeit";
    private static final Map<Integer, Server> RUNNING = new ConcurrentHashMap<>();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static Path keyStore;

    private StandIn() {
    }

    /** Serves each servlet at its path spec on the port, unless that port is served already. */
    public static synchronized void serve(int port, boolean https, Properties settings,
            Map<String, HttpServlet> servlets) throws Exception {
        if (RUNNING.containsKey(port)) {
            return;
        }
        Server server = new Server();
        ServerConnector connector;
        if (https) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(keyStore(settings).toString());
            ssl.setKeyStorePassword(STORE_PASSWORD);
            ssl.setKeyStoreType("PKCS12");
            HttpConfiguration config = new HttpConfiguration();
            SecureRequestCustomizer customizer = new SecureRequestCustomizer();
            customizer.setSniHostCheck(false);
            config.addCustomizer(customizer);
            connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
                    new HttpConnectionFactory(config));
        } else {
            connector = new ServerConnector(server);
        }
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        servlets.forEach((path, servlet) -> context.addServlet(new ServletHolder(servlet), path));
        server.setHandler(context);
        server.start();
        RUNNING.put(port, server);
    }

    /** Answers with the status and the body as JSON. */
    public static void answer(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        JSON.writeValue(resp.getWriter(), body);
    }

    /**
     * The key store of the HTTPS stand-ins, made once per JVM: a self-signed certificate for
     * localhost, 127.0.0.1 and the host names of the setting tls.names; trusted by this JVM.
     */
    public static synchronized Path keyStore(Properties settings) throws Exception {
        if (keyStore == null) {
            Path store = Files.createTempDirectory("stand-in-tls").resolve("server.p12");
            List<String> args = new ArrayList<>(List.of("generate-self-signed-certificate",
                    "--keystore", store.toString(), "--keystore-password", STORE_PASSWORD,
                    "--keystore-type", "PKCS12", "--alias", "server", "--subject-dn", "CN=localhost",
                    "--key-algorithm", "RSA", "--key-size-bits", "2048", "--days-valid", "30",
                    "--subject-alternative-name-dns", "localhost",
                    "--subject-alternative-name-ip-address", "127.0.0.1"));
            for (String name : settings.getProperty("tls.names", "").split("[,\\s]+")) {
                if (!name.isEmpty()) {
                    args.addAll(List.of("--subject-alternative-name-dns", name));
                }
            }
            ResultCode result = ManageCertificates.main(null, null, null, args.toArray(new String[0]));
            if (result != ResultCode.SUCCESS) {
                throw new IllegalStateException("cannot make the stand-ins' certificate: " + result);
            }
            System.setProperty("javax.net.ssl.trustStore", store.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            keyStore = store;
        }
        return keyStore;
    }
}
