/* Stand-in for the host server's SDK: a failure answered with an HTTP status. */
package org.sourceid.websso.servlet;

public class HttpStatusCodeException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int httpStatus;

    public HttpStatusCodeException(String message, int httpStatus) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
