/*
 * Lets code change the parameters a servlet sees without touching the wrapped request: a map holds
 * added values and a set holds removed names. Every parameter getter goes through getParameterMap,
 * which merges them over the request's own parameters on each call.
 */
package com.teltatec.cdr.par.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestParameterWrapper extends HttpServletRequestWrapper {
	private final Map<String, String[]> addedParameters = new LinkedHashMap<String, String[]>();
	private final Set<String> removedParameters = new HashSet<String>();

	public RequestParameterWrapper(HttpServletRequest request) {
		super(request);
	}

	/** Adds the parameter, replacing the request's value of that name. */
	public void addParameter(String name, String value) {
		// A name sits in at most one of the two collections, so the last add or remove for it
		// wins.
		removedParameters.remove(name);
		addedParameters.put(name, new String[] { value });
	}

	public void removeParameter(String name) {
		addedParameters.remove(name);
		removedParameters.add(name);
	}

	@Override
	public String getParameter(String name) {
		String[] values = getParameterValues(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return getParameterMap().get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> parameters = new LinkedHashMap<String, String[]>(super.getParameterMap());
		parameters.putAll(addedParameters);
		// Removals are applied last, so a removed name stays hidden even when the wrapped request
		// carries it.
		parameters.keySet().removeAll(removedParameters);
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMap().keySet());
	}
}
