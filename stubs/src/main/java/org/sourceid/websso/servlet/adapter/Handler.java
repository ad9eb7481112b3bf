/* Stand-in for the host server's SDK: serves one path under /ext/. */
package org.sourceid.websso.servlet.adapter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Handler {
    void handle(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
}
