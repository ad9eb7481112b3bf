/* Stand-in for the host server's SDK: an authorization request the host refuses. */
package org.sourceid.oauth20.handlers;

public class AuthorizationRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The first argument is the request the error is about; this stand-in keeps only the message. */
    public AuthorizationRequestException(Object request, String message) {
        super(message);
    }
}
