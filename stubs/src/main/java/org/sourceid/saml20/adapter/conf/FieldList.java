/* Stand-in for the host server's SDK: an ordered list of configured fields. */
package org.sourceid.saml20.adapter.conf;

import java.util.ArrayList;
import java.util.List;

public class FieldList {
    private final List<Field> fields = new ArrayList<>();

    public List<Field> getFields() {
        return fields;
    }

    public Field getField(String name) {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    public String getFieldValue(String name) {
        Field field = getField(name);
        return field == null ? null : field.getValue();
    }

    public boolean getBooleanFieldValue(String name) {
        return Boolean.parseBoolean(getFieldValue(name));
    }

    public int getIntFieldValue(String name) {
        return Integer.parseInt(getFieldValue(name).trim());
    }
}
