/* Stand-in for the host server's SDK: a field naming one of the host's LDAP data stores by id. */
package org.sourceid.saml20.adapter.gui;

public class LdapDatastoreFieldDescriptor extends FieldDescriptor {
    public LdapDatastoreFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
