/* Stand-in for the host server's SDK: an adapter's failure; its message reaches the user only when propagation is allowed. */
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {
    private static final long serialVersionUID = 1L;
    private boolean allowMessagePropagation;

    public AuthnAdapterException(String message) {
        super(message);
    }

    public AuthnAdapterException(Throwable cause) {
        super(cause);
    }

    public AuthnAdapterException(String message, Throwable cause) {
        super(message, cause);
    }

    public boolean isAllowMessagePropagation() {
        return allowMessagePropagation;
    }

    public void setAllowMessagePropagation(boolean allowMessagePropagation) {
        this.allowMessagePropagation = allowMessagePropagation;
    }
}
