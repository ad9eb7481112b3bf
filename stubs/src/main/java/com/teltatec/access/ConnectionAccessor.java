/* Stand-in for the host server's SDK: reads an SP connection's extended properties from the host settings (connection.<entity id>.<property>=a,b). */
package com.teltatec.access;

import java.util.Map;

import org.sourceid.oauth20.domain.ParamValues;

import stubs.Host;

public class ConnectionAccessor {
    public Map<String, ParamValues> getSpConnectionExtendedProperties(String entityId) {
        return Host.extendedProperties("connection." + entityId + ".");
    }
}
