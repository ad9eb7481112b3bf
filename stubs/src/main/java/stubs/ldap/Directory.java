/*
 * Stand-in for an LDAP directory server: the LDAP SDK's in-memory directory, loaded from an LDIF
 * file. Settings: ldap.port, ldap.baseDn, ldap.ldif (relative to settings.dir), ldap.bindDn and
 * ldap.bindPassword (an account allowed to bind besides the entries' own passwords).
 */
package stubs.ldap;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public final class Directory {
    private static final Map<Integer, InMemoryDirectoryServer> RUNNING = new ConcurrentHashMap<>();

    private Directory() {
    }

    public static synchronized InMemoryDirectoryServer start(Properties settings) throws Exception {
        int port = Integer.parseInt(settings.getProperty("ldap.port"));
        InMemoryDirectoryServer running = RUNNING.get(port);
        if (running != null) {
            return running;
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(settings.getProperty("ldap.baseDn"));
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
        if (settings.getProperty("ldap.bindDn") != null) {
            config.addAdditionalBindCredentials(settings.getProperty("ldap.bindDn"),
                    settings.getProperty("ldap.bindPassword"));
        }
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        Path ldif = Path.of(settings.getProperty("settings.dir", ".")).resolve(settings.getProperty("ldap.ldif"));
        server.importFromLDIF(true, ldif.toString());
        server.startListening();
        RUNNING.put(port, server);
        return server;
    }
}
