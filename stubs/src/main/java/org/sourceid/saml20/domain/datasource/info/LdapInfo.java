/* Stand-in for the host server's SDK: the connection settings of one LDAP data store. */
package org.sourceid.saml20.domain.datasource.info;

public class LdapInfo {
    private final String host;
    private final String principal;
    private final String credentials;
    private final boolean useSSL;

    public LdapInfo(String host, String principal, String credentials, boolean useSSL) {
        this.host = host;
        this.principal = principal;
        this.credentials = credentials;
        this.useSSL = useSSL;
    }

    public String getHost() {
        return host;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getCredentials() {
        return credentials;
    }

    public boolean isUseSSL() {
        return useSSL;
    }
}
