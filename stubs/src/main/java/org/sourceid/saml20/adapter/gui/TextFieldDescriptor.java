/* Stand-in for the host server's SDK: a text field. */
package org.sourceid.saml20.adapter.gui;

public class TextFieldDescriptor extends FieldDescriptor {
    private final boolean encrypted;

    public TextFieldDescriptor(String name, String description) {
        this(name, description, false);
    }

    public TextFieldDescriptor(String name, String description, boolean encrypted) {
        super(name, description);
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /** The value a configuration saved before this field existed gets. */
    public void setDefaultForLegacyConfig(String value) {
        if (getDefaultValue() == null) {
            setDefaultValue(value);
        }
    }
}
