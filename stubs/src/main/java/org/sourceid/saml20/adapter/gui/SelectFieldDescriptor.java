/* Stand-in for the host server's SDK: a drop-down list. */
package org.sourceid.saml20.adapter.gui;

import java.util.List;

public class SelectFieldDescriptor extends AbstractSelectionFieldDescriptor {
    public SelectFieldDescriptor(String name, String description, String[] options) {
        super(name, description, options);
    }

    public SelectFieldDescriptor(String name, String description, List<OptionValue> options) {
        super(name, description, options);
    }
}
