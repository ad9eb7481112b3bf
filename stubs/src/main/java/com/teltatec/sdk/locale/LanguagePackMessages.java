/* Stand-in for the host server's SDK: the messages of a language pack, <root>/server/default/conf/language-packs/<name>[_<locale>].properties. */
package com.teltatec.sdk.locale;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import stubs.Host;

public class LanguagePackMessages {
    private final Properties messages = new Properties();

    /** Reads the base pack, then the language's and the country's over it. */
    public LanguagePackMessages(String name, Locale locale) {
        Path folder = Host.rootDir().resolve("server/default/conf/language-packs");
        for (String suffix : new String[] {"", "_" + locale.getLanguage(), "_" + locale}) {
            Path file = folder.resolve(name + suffix + ".properties");
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    messages.load(reader);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + file, e);
                }
            }
        }
    }

    /** The message under key, with {0}, {1} ... filled from args; the key itself when the pack lacks it. */
    public String getMessage(String key, Object... args) {
        String message = messages.getProperty(key);
        if (message == null) {
            return key;
        }
        return args.length == 0 ? message : MessageFormat.format(message, args);
    }
}
