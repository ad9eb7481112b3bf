/* Stand-in for the host server's SDK: hands out the host's services by type. */
package org.sourceid.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.teltatec.configservice.SysDirInfo;

public class GlobalRegistry {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(SysDirInfo.class, new SysDirInfo());
    }

    public static Object getService(Class<?> type) {
        return SERVICES.get(type);
    }
}
