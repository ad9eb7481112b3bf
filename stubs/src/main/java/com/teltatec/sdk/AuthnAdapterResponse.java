/* Stand-in for the host server's SDK: what lookupAuthN answers: status, attributes, user name, error message. */
package com.teltatec.sdk;

import java.util.Map;

public class AuthnAdapterResponse {
    public enum AUTHN_STATUS { SUCCESS, FAILURE, IN_PROGRESS }

    private AUTHN_STATUS authnStatus;
    private Map<String, Object> attributeMap;
    private String username;
    private String errorMessage;

    public AUTHN_STATUS getAuthnStatus() {
        return authnStatus;
    }

    public void setAuthnStatus(AUTHN_STATUS authnStatus) {
        this.authnStatus = authnStatus;
    }

    public Map<String, Object> getAttributeMap() {
        return attributeMap;
    }

    public void setAttributeMap(Map<String, Object> attributeMap) {
        this.attributeMap = attributeMap;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
