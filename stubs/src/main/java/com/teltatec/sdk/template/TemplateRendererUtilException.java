/* Stand-in for the host server's SDK: a template that could not be rendered. */
package com.teltatec.sdk.template;

public class TemplateRendererUtilException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TemplateRendererUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
