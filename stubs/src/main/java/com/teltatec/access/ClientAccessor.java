/* Stand-in for the host server's SDK: reads an OAuth client's extended properties from the host settings (client.<id>.<property>=a,b). */
package com.teltatec.access;

import java.util.Map;

import org.sourceid.oauth20.domain.ParamValues;

import stubs.Host;

public class ClientAccessor {
    public Map<String, ParamValues> getExtendedProperties(String clientId) {
        return Host.extendedProperties("client." + clientId + ".");
    }
}
