/* Stand-in for the host server's SDK: keeps an adapter's attributes in the user's HTTP session. */
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionStateSupport {

    /** The host keeps one session per browser; the scope flag does not change where the value lives. */
    public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp,
            boolean globalScope) {
        req.getSession().setAttribute(name, value);
    }

    public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp) {
        setAttribute(name, value, req, resp, false);
    }

    public Object getAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        return req.getSession().getAttribute(name);
    }

    public Object removeAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        Object value = req.getSession().getAttribute(name);
        req.getSession().removeAttribute(name);
        return value;
    }
}
