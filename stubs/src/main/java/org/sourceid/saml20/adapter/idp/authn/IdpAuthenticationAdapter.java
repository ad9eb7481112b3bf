/* Stand-in for the host server's SDK: the older IdP authentication adapter interface; a non-empty map from lookupAuthN is success. */
package org.sourceid.saml20.adapter.idp.authn;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;

public interface IdpAuthenticationAdapter {
    IdpAuthnAdapterDescriptor getAdapterDescriptor();

    void configure(Configuration configuration);

    Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId,
            AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException;

    boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp,
            String resumePath) throws AuthnAdapterException, IOException;
}
