/*
 * Contract for a retryable call: makeRequest reports success, and getResponse holds its result.
 */
package com.teltatec.adapter.idp.twitter;

public interface Request {
	public boolean makeRequest();
	public String getRequestName();
	public Response getResponse();
}
