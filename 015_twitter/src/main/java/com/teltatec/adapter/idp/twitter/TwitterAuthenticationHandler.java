/*
 * Handles requests at the registered path by checking the "resumePath" query parameter and
 * redirecting the browser back to it. A missing or empty resume path, or one whose scheme, host
 * and port differ from the current request URL, gets a 400 response instead. Otherwise every other
 * request parameter is forwarded to the resume path through URLUtil.buildUrl.
 */
package com.teltatec.adapter.idp.twitter;

import com.teltatec.adapter.idp.twitter.util.URLUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthenticationAdapter;
import org.sourceid.websso.servlet.adapter.Handler;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

public class TwitterAuthenticationHandler implements Handler {

	private final IdpAuthenticationAdapter targetAdapter;

	private static final Logger log = Logger.getLogger(TwitterAuthenticationHandler.class);

	public TwitterAuthenticationHandler(IdpAuthenticationAdapter adapter,
			String path) {

		this.targetAdapter = adapter;
		// Registration happens inside the constructor, so creating an instance is what binds it to
		// the path; the adapter field is assigned first.
		HandlerRegistry.registerHandler(path, this);
	}

	public void handle(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String queryResumePath = req.getParameter("resumePath");
		if ((queryResumePath == null) || queryResumePath.isEmpty()) {
			log.error(LoggerMessage.NO_RESUME_PATH.message);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, LoggerMessage.NO_RESUME_PATH.message);
		} else if (!isSameOrigin(req, queryResumePath)) {
			log.error("Resume path does not point to this server.");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid resume path.");
		} else {
			Map<String, String> queryParamsForRedirect = new HashMap<String, String>();
			Enumeration enumeration = req.getParameterNames();

			// Copies every parameter except resumePath itself. getParameter returns only the first
			// value, so repeated parameters are forwarded with a single value.
			while (enumeration.hasMoreElements()) {
				String parameterName = (String) enumeration
						.nextElement();
				if (parameterName.equals("resumePath")) {
					continue;
				}
				String paramValue = req.getParameter(parameterName);
				queryParamsForRedirect.put(parameterName, paramValue);
			}
			String redirectURL = URLUtil.buildUrl(queryResumePath,
					queryParamsForRedirect);
			resp.sendRedirect(redirectURL);
		}
	}

	/**
	 * Scheme and host compare case-insensitively, and ports compare after defaults are filled in.
	 * A relative path such as "/resume/abc" has no scheme, so it returns false.
	 */
	private static boolean isSameOrigin(HttpServletRequest req, String resumePath) {
		try {
			URI target = new URI(resumePath);
			URI current = new URI(req.getRequestURL().toString());
			// An opaque URI such as a "mailto:" address is absolute but has a null host, so it is
			// rejected here.
			if (!target.isAbsolute() || target.getHost() == null
					|| current.getScheme() == null || current.getHost() == null) {
				return false;
			}
			return target.getScheme().equalsIgnoreCase(current.getScheme())
					&& target.getHost().equalsIgnoreCase(current.getHost())
					&& effectivePort(target) == effectivePort(current);
		} catch (URISyntaxException e) {
			// A resume path that cannot be parsed is treated as pointing elsewhere.
			return false;
		}
	}

	private static int effectivePort(URI uri) {
		// getPort() returns -1 when the URI gives no port. In that case https defaults to 443 and
		// any other scheme to 80, so an https URL without a port matches one with ":443".
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

}
