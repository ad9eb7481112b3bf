/* Stand-in for the host server's SDK: keeps values by key for the life of the host, in memory. */
package org.sourceid.saml20.adapter.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyValueStateSupport {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    public void setValue(String key, Object value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }

    public Object getValue(String key) {
        return VALUES.get(key);
    }

    public void removeValue(String key) {
        VALUES.remove(key);
    }
}
