/* Stand-in for the host server's SDK: a check box, its value "true" or "false". */
package org.sourceid.saml20.adapter.gui;

public class CheckBoxFieldDescriptor extends FieldDescriptor {
    public CheckBoxFieldDescriptor(String name, String description) {
        super(name, description);
        setDefaultValue("false");
    }

    public void setDefaultValue(boolean value) {
        setDefaultValue(Boolean.toString(value));
    }
}
