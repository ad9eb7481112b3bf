/* Stand-in for the host server's SDK: maps /ext/<path> to the handler registered for it. */
package org.sourceid.websso.servlet.adapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HandlerRegistry {
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    /** path is the part after /ext, with or without its leading slash. */
    public static void registerHandler(String path, Handler handler) {
        HANDLERS.put(normalize(path), handler);
    }

    public static Handler getHandler(String path) {
        return HANDLERS.get(normalize(path));
    }

    private static String normalize(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
