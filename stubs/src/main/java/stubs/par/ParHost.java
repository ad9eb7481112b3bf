/*
 * Stand-in for the host server as it runs the PAR part (017): Jetty on host.port with the part's
 * servlet (par.servlet) at the host's PAR path (par.path) and its filter (par.filter) in front of the
 * host's authorization endpoint (authorization.path), both with the init parameters init.<name>.
 * The authorization endpoint is a stand-in (AuthorizationEndpoint); the host's OAuth settings
 * (oauth.*: issuer, response types, client registry) and the arrangements (arrangement.*) are read
 * by the SDK stand-ins through settings(). Settings are Java properties with ${key} placeholders,
 * filled before and again after the stand-ins of the setting standins start (see stubs.Host).
 */
package stubs.par;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import stubs.Host;

public final class ParHost {
    private static final Log log = LogFactory.getLog(ParHost.class);
    private static Properties settings = new Properties();
    private static Server server;

    private ParHost() {
    }

    /** java stubs.par.ParHost <settings file> [key=value ...] */
    public static void main(String[] args) throws Exception {
        int port = start(Path.of(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("PAR host ready: http://localhost:" + port + settings.getProperty("par.path"));
        server.join();
    }

    /** Starts the host with a settings file and "key=value" overrides; returns the port (host.port=0: a free one). */
    public static synchronized int start(Path settingsFile, String... overrides) throws Exception {
        stop();
        Properties loaded = Host.load(settingsFile, overrides);
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(Integer.parseInt(loaded.getProperty("host.port", "9031")));
        server.addConnector(connector);
        connector.open();
        loaded.setProperty("host.port", Integer.toString(connector.getLocalPort()));
        settings = loaded;
        try {
            Host.interpolate(settings);
            Host.startStandIns(settings);
            ServletContextHandler context = new ServletContextHandler();
            ServletHolder par = new ServletHolder(Class.forName(settings.getProperty("par.servlet")).asSubclass(Servlet.class));
            FilterHolder filter = new FilterHolder(Class.forName(settings.getProperty("par.filter")).asSubclass(Filter.class));
            for (String name : settings.stringPropertyNames()) {
                if (name.startsWith("init.")) {
                    par.setInitParameter(name.substring(5), settings.getProperty(name));
                    filter.setInitParameter(name.substring(5), settings.getProperty(name));
                }
            }
            par.setInitOrder(0);
            context.addServlet(par, settings.getProperty("par.path"));
            context.addServlet(new ServletHolder(new AuthorizationEndpoint()), settings.getProperty("authorization.path"));
            context.addFilter(filter, settings.getProperty("authorization.path"), EnumSet.of(DispatcherType.REQUEST));
            server.setHandler(context);
            server.start();
        } catch (Exception e) {
            stop();
            throw e;
        }
        log.info("PAR host on port " + connector.getLocalPort());
        return connector.getLocalPort();
    }

    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The settings of the running host, placeholders filled. */
    public static Properties settings() {
        return settings;
    }
}
