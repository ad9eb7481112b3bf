/*
 * Swaps a pushed-authorization `request_uri` for the parameters it refers to, before the
 * authorization endpoint sees the request. `doFilter` acts only when `request_uri` starts with the
 * configured prefix and the path contains `/as/authorization.oauth2`. It strips the prefix to get
 * a reference, and `pickupRef` fetches that reference by GET from the base URL plus
 * `/ext/ref/pickup`, sending the configured credential headers. Each returned JSON member becomes
 * a parameter on a wrapper, `request_uri` is dropped, and the wrapper goes down the chain. `init`
 * must run first so the prefix, base URL and header values come from the init parameters.
 */
package com.teltatec.cdr.par;

import com.teltatec.cdr.par.utils.HttpResponseObj;
import com.teltatec.cdr.par.utils.MASSLClient;
import com.teltatec.cdr.par.utils.RequestParameterWrapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PARAuthorizationParamFilter implements Filter {
	private final Log log = LogFactory.getLog(this.getClass()); 
	
	private static final String REF_PICKUP = "/ext/ref/pickup";
	private static final String DEFAULT_PF = "https://localhost:9031";
	private static final String DEFAULT_REQUEST_URI_PREFIX = "urn:ietf:params:oauth:request_uri:";
	
	private String requestUriPrefix = DEFAULT_REQUEST_URI_PREFIX;
	private String pingfederateBaseUrl = DEFAULT_PF;
	private String pfRefUsername = "";
	private String pfRefPassword = "";
	private String pfRefAdapter = "";

	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest reqObj = (HttpServletRequest) req;

		RequestParameterWrapper requestWrapper = new RequestParameterWrapper(reqObj);

		HttpServletResponse myResponse = (HttpServletResponse) resp;

		// Both checks must pass before any remote call is made; any other request skips straight
		// to the unchanged chain call at the end.
		if (reqObj.getParameter("request_uri") != null && reqObj.getParameter("request_uri").startsWith(requestUriPrefix)) {
			if (null != reqObj.getRequestURI() && reqObj.getRequestURI().contains("/as/authorization.oauth2")) {
				// `String.replace` removes every occurrence of the prefix; with the default
				// prefix, `urn:ietf:params:oauth:request_uri:abc` gives the reference `abc`.
				String refToken = reqObj.getParameter("request_uri").replace(requestUriPrefix, "");

				JSONObject parParameters = pickupRef(refToken);
				// A null result means the pickup failed in some way, so control falls through and
				// the original request continues unchanged.
				if (parParameters != null) {
					for (Object key : parParameters.keySet()) {
						// Picked-up values are added as strings through `toString`, so a JSON
						// number such as 5 arrives as the parameter "5".
						requestWrapper.addParameter(key.toString(), parParameters.get(key).toString());
					}
					// The reference is removed so that later handlers see only the expanded
					// parameters and do not try to resolve `request_uri` again.
					requestWrapper.removeParameter("request_uri");
					chain.doFilter(requestWrapper, myResponse);
					return;
				}
			}
		}
		chain.doFilter(req, myResponse);
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		log.info("Initialising CorrelationID Tracker Filter");
		requestUriPrefix = getConfiguration(config, "RequestURIPrefix", DEFAULT_REQUEST_URI_PREFIX);
		pingfederateBaseUrl = getConfiguration(config, "PFBaseURL", DEFAULT_PF);
		pfRefUsername = getConfiguration(config, "PFAgentlessUsername", "");
		pfRefPassword = getConfiguration(config, "PFAgentlessPassword", "");
		pfRefAdapter = getConfiguration(config, "PFAgentlessAdapterId", "");
	}
	
	private String getConfiguration(FilterConfig config, String configurationName, String defaultValue) {
		String configurationValue =  config.getInitParameter(configurationName);
		// A missing init parameter and one made only of whitespace both fall back to the default.
		if (configurationValue == null || configurationValue.trim().equals("")) {
			configurationValue = defaultValue;
		}
		
		return configurationValue;
	}
	
	private JSONObject pickupRef(String ref) {
		String refPickupEndpoint = this.pingfederateBaseUrl + REF_PICKUP;

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		headers.put("ping.uname", this.pfRefUsername);
		headers.put("ping.pwd", this.pfRefPassword);
		headers.put("ping.instanceId", this.pfRefAdapter);

		HttpResponseObj pickupResponse = null;
		
		try {
			// The reference is URL-encoded and sent as the `REF` query parameter; any exception
			// from the call is logged and turned into a null result.
			pickupResponse = MASSLClient.executeHTTP(refPickupEndpoint + "?REF=" + URLEncoder.encode(ref, "UTF-8"), "GET", headers, "", null, null, true,
					10000);

		} catch (Exception e) {
			log.error("Could not pick up the pushed request parameters", e);
			return null;
		}

		if (pickupResponse == null) {
			return null;
		}

		// Any status other than 200 counts as a failed pickup and yields null, just like a
		// transport error.
		if (pickupResponse.getStatusCode() != HttpServletResponse.SC_OK) {
			return null;
		}

		JSONParser parser = new JSONParser();
		JSONObject jsonRespObj = null;
		try {
			// The body must parse as a JSON object, whose members become the request parameters in
			// `doFilter`.
			jsonRespObj = (JSONObject) parser.parse(pickupResponse.getResponseBody());
		} catch (ParseException e) {
			log.error("Could not parse the pushed request parameters", e);
			return null;
		}
		
		return jsonRespObj;
	}
}
