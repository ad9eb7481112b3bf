/* Stand-in for the host server's SDK: an LDAP data store searched over JNDI. */
package org.sourceid.saml20.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.util.log.AttributeMap;

public class LdapDataSource {
    private String id;
    private String host;
    private String principal;
    private String credentials;
    private boolean useSSL;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** host or host:port */
    public void setHost(String host) {
        this.host = host;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    /**
     * Searches below baseDn; more than maxResults entries end in a SizeLimitExceededException.
     * attrs null returns every attribute. Each entry's DN is under "Subject DN".
     */
    public List<AttributeMap> getAttributesOfMatchingObjects(String baseDn, String filter, int scope,
            String[] attrs, int maxResults) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (useSSL ? "ldaps://" : "ldap://") + host);
        if (principal != null && !principal.isEmpty()) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, credentials);
        }
        InitialLdapContext ctx = new InitialLdapContext(env, null);
        try {
            SearchControls controls = new SearchControls(scope, maxResults, 0, attrs, false, false);
            NamingEnumeration<SearchResult> results = ctx.search(baseDn, filter, controls);
            List<AttributeMap> entries = new ArrayList<>();
            while (results.hasMore()) {
                SearchResult result = results.next();
                AttributeMap entry = new AttributeMap();
                entry.put("Subject DN", new AttributeValue(result.getNameInNamespace()));
                NamingEnumeration<? extends Attribute> attributes = result.getAttributes().getAll();
                while (attributes.hasMore()) {
                    Attribute attribute = attributes.next();
                    List<String> values = new ArrayList<>();
                    for (Object value : Collections.list(attribute.getAll())) {
                        values.add(String.valueOf(value));
                    }
                    entry.put(attribute.getID(), new AttributeValue(values));
                }
                entries.add(entry);
            }
            return entries;
        } finally {
            ctx.close();
        }
    }
}
