/* Stand-in for the host server's SDK: one directory entry's attributes, its DN under "Subject DN". */
package org.sourceid.util.log;

import java.util.LinkedHashMap;

import org.sourceid.saml20.adapter.attribute.AttributeValue;

public class AttributeMap extends LinkedHashMap<String, AttributeValue> {
    private static final long serialVersionUID = 1L;

    public String getSingleValue(String name) {
        AttributeValue value = get(name);
        return value == null ? null : value.getValue();
    }
}
