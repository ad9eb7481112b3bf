/* Stand-in for the host server's SDK: a group of radio buttons. */
package org.sourceid.saml20.adapter.gui;

public class RadioGroupFieldDescriptor extends AbstractSelectionFieldDescriptor {
    public RadioGroupFieldDescriptor(String name, String description, String[] options) {
        super(name, description, options);
    }
}
