/* Stand-in for the host server's SDK: reads the host's LDAP data stores from its settings (datastore.<id>.host, .principal, .credentials, .ssl). */
package com.teltatec.access;

import org.sourceid.saml20.domain.datasource.info.LdapInfo;

import stubs.Host;

public class DataSourceAccessor {
    /** null when no data store has this id. */
    public LdapInfo getLdapInfo(String id) {
        String prefix = "datastore." + id + ".";
        String host = Host.setting(prefix + "host");
        if (host == null) {
            return null;
        }
        return new LdapInfo(host, Host.setting(prefix + "principal"), Host.setting(prefix + "credentials"),
                Boolean.parseBoolean(Host.setting(prefix + "ssl")));
    }
}
