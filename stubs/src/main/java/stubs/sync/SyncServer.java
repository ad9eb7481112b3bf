/*
 * Stand-in for the directory sync server, for one destination plug-in: builds an ArgumentParser,
 * lets the plug-in define its arguments, parses the plug-in's arguments from the command line,
 * hands it a SyncServerContext (only createValueConstructor works; the other members refuse) and
 * initializes it. Then, for each entry of the source LDIF, it maps the entry (setting
 * sync.map.<source attribute>=<destination attribute>; the DN keeps its RDN under
 * sync.destination.container) and
 *  - for an LDAPSyncDestinationPlugin: calls preCreate on a worker thread (as the server does)
 *    with a connection to the destination directory (the LDAP SDK's in-memory server loaded from
 *    sync.destination.ldif, base DN sync.destination.baseDn) and creates the entry there unless
 *    the plug-in aborts;
 *  - for a SyncDestination: calls fetchEntry, createEntry, modifyEntry (description replaced)
 *    and deleteEntry.
 * It prints what it did. Usage: java stubs.sync.SyncServer <settings file> [plug-in arguments...]
 */
package stubs.sync;

import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.unboundid.directory.sdk.common.types.ValueConstructor;
import com.unboundid.directory.sdk.sync.api.LDAPSyncDestinationPlugin;
import com.unboundid.directory.sdk.sync.api.SyncDestination;
import com.unboundid.directory.sdk.sync.types.PreStepResult;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncOperationType;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.args.ArgumentParser;

public final class SyncServer {
    private static final Pattern TOKEN = Pattern.compile("\\{([^{}]*)}");

    private SyncServer() {
    }

    public static void main(String[] args) throws Exception {
        try {
            run(Path.of(args[0]), Arrays.copyOfRange(args, 1, args.length), System.out);
        } catch (Exception e) {
            System.err.println("Refused: " + e);
            System.exit(1);
        }
    }

    /** Runs the settings' plug-in over the source entries; returns the destination directory. */
    public static InMemoryDirectoryServer run(Path settingsFile, String[] pluginArgs, PrintStream out)
            throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            settings.load(reader);
        }
        Path folder = settingsFile.toAbsolutePath().getParent();
        Object plugin = Class.forName(settings.getProperty("sync.plugin")).getDeclaredConstructor().newInstance();
        ArgumentParser parser = new ArgumentParser("sync-plugin", "The plug-in's arguments");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(
                settings.getProperty("sync.destination.baseDn"));
        config.setSchema(null);
        InMemoryDirectoryServer destination = new InMemoryDirectoryServer(config);
        destination.importFromLDIF(true, folder.resolve(settings.getProperty("sync.destination.ldif")).toFile());
        LDAPInterface connection = destination;

        if (plugin instanceof LDAPSyncDestinationPlugin) {
            LDAPSyncDestinationPlugin destinationPlugin = (LDAPSyncDestinationPlugin) plugin;
            destinationPlugin.defineConfigArguments(parser);
            parser.parse(pluginArgs);
            destinationPlugin.initializeLDAPSyncDestinationPlugin(context(), null, parser);
            for (Entry source : read(folder.resolve(settings.getProperty("sync.source.ldif")))) {
                Entry mapped = map(source, settings);
                FutureTask<PreStepResult> worker = new FutureTask<>(
                        () -> destinationPlugin.preCreate(connection, mapped, operation(source)));
                new Thread(worker, "sync worker").start();
                PreStepResult result = worker.get();
                if (result == PreStepResult.ABORT_OPERATION) {
                    out.println("aborted " + mapped.getDN());
                } else {
                    connection.add(mapped);
                    out.println("created " + String.join(System.lineSeparator(), mapped.toLDIF()));
                }
            }
        } else {
            SyncDestination syncDestination = (SyncDestination) plugin;
            syncDestination.defineConfigArguments(parser);
            parser.parse(pluginArgs);
            syncDestination.initializeSyncDestination(context(), null, parser);
            out.println("endpoint " + syncDestination.getCurrentEndpointURL());
            for (Entry source : read(folder.resolve(settings.getProperty("sync.source.ldif")))) {
                Entry mapped = map(source, settings);
                SyncOperation operation = operation(source);
                out.println("fetch " + mapped.getDN() + ": " + syncDestination.fetchEntry(mapped, operation));
                syncDestination.createEntry(mapped, operation);
                out.println("create " + mapped.getDN() + ": accepted");
                syncDestination.modifyEntry(mapped, Collections.singletonList(
                        new Modification(ModificationType.REPLACE, "description", "synchronized")), operation);
                out.println("modify " + mapped.getDN() + ": accepted");
                syncDestination.deleteEntry(mapped, operation);
                out.println("delete " + mapped.getDN() + ": accepted");
            }
        }
        return destination;
    }

    private static List<Entry> read(Path ldif) throws Exception {
        List<Entry> entries = new ArrayList<>();
        try (LDIFReader reader = new LDIFReader(ldif.toFile())) {
            for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private static Entry map(Entry source, Properties settings) throws LDAPException {
        DN dn = new DN(source.getRDN(), new DN(settings.getProperty("sync.destination.container")));
        Entry mapped = new Entry(dn);
        for (Attribute attribute : source.getAttributes()) {
            String name = settings.getProperty("sync.map." + attribute.getName(), attribute.getName());
            mapped.addAttribute(new Attribute(name, attribute.getValues()));
        }
        return mapped;
    }

    private static SyncOperation operation(Entry source) {
        return (SyncOperation) Proxy.newProxyInstance(SyncServer.class.getClassLoader(),
                new Class<?>[] {SyncOperation.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSourceEntry":
                            return source;
                        case "getType":
                            return SyncOperationType.CREATE;
                        case "toString":
                            return "create " + source.getDN();
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static SyncServerContext context() {
        return (SyncServerContext) Proxy.newProxyInstance(SyncServer.class.getClassLoader(),
                new Class<?>[] {SyncServerContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("createValueConstructor")) {
                        return valueConstructor((String) args[0]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /** A pattern whose {attribute} tokens expand to the entry's values; braces must pair and name an attribute. */
    private static ValueConstructor valueConstructor(String pattern) throws LDAPException {
        String rest = TOKEN.matcher(pattern).replaceAll("");
        Matcher tokens = TOKEN.matcher(pattern);
        while (tokens.find()) {
            if (tokens.group(1).trim().isEmpty()) {
                throw new LDAPException(ResultCode.PARAM_ERROR, "empty token in pattern " + pattern);
            }
        }
        if (rest.indexOf('{') >= 0 || rest.indexOf('}') >= 0) {
            throw new LDAPException(ResultCode.PARAM_ERROR, "unbalanced braces in pattern " + pattern);
        }
        return (ValueConstructor) Proxy.newProxyInstance(SyncServer.class.getClassLoader(),
                new Class<?>[] {ValueConstructor.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("constructValues") || !(args[0] instanceof Entry)) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return expand(pattern, (Entry) args[0]);
                });
    }

    /** Every combination of the values of the pattern's tokens; none when an attribute has no value. */
    private static List<String> expand(String pattern, Entry entry) {
        Matcher token = TOKEN.matcher(pattern);
        if (!token.find()) {
            return new ArrayList<>(List.of(pattern));
        }
        List<String> values = new ArrayList<>();
        String[] attributeValues = entry.getAttributeValues(token.group(1).trim());
        for (String value : attributeValues == null ? new String[0] : attributeValues) {
            String head = pattern.substring(0, token.start()) + value;
            for (String tail : expand(pattern.substring(token.end()), entry)) {
                values.add(head + tail);
            }
        }
        return values;
    }
}
