/* Stand-in for the host server's SDK: the IdP authentication adapter interface with in-parameters. */
package com.teltatec.sdk;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthenticationAdapter;

public interface IdpAuthenticationAdapterV2 extends IdpAuthenticationAdapter {
    String IN_PARAMETER_NAME_RESUME_PATH = "com.teltatec.adapter.input.parameter.resume.path";

    AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
            Map<String, Object> inParameters) throws AuthnAdapterException, IOException;

    Map<String, Object> getAdapterInfo();
}
