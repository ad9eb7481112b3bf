/*
 * Stand-in for the host's OAuth authorization endpoint: answers with the request parameters it
 * received (JSON, name -> values), so what the PAR filter in front of it passed on is seen.
 */
package stubs.par;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class AuthorizationEndpoint extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        new ObjectMapper().writeValue(resp.getWriter(), req.getParameterMap());
    }
}
