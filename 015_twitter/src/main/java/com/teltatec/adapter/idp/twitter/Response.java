/*
 * Result of a request, holding a body, an exception or both. Callers use hasException to spot
 * failure, since a body can come with an error.
 */
package com.teltatec.adapter.idp.twitter;

public abstract class Response {
	
	private Exception exception;
	private String responseBody;

	public Exception getException()
	{
		return exception;
	}
	
	public String getResponseBody()
	{
		return responseBody;
	}
	
	public void setResponseBody(String responseBody)
	{
		this.responseBody = responseBody;
	}
	
	public void setException(Exception exception)
	{
		this.exception = exception;
	}
	
	public boolean hasException()
	{
		if(exception != null)
		{
			return true;
		} else {
			return false;
		}
	}
	
}
