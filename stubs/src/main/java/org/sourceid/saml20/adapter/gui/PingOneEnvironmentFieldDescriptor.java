/* Stand-in for the host server's SDK: a field naming one of the host's identity-cloud connections by id. */
package org.sourceid.saml20.adapter.gui;

public class PingOneEnvironmentFieldDescriptor extends FieldDescriptor {
    public PingOneEnvironmentFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
