/* Stand-in for the host server's SDK: an adapter instance's configuration: fields, tables and the extended contract. */
package org.sourceid.saml20.adapter.conf;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Configuration extends FieldList {
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final Set<String> additionalAttrNames = new LinkedHashSet<>();

    public Map<String, Table> getTables() {
        return tables;
    }

    public Table getTable(String name) {
        return tables.get(name);
    }

    public Set<String> getAdditionalAttrNames() {
        return additionalAttrNames;
    }
}
