package com.teltatec.adapter.idp;

/**
 * Result of a call to the directory's REST API: HTTP status and response body.
 */
public class ClientResponse
{
	private int status;
	private String jsonResponse;

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getJsonResponse()
	{
		return jsonResponse;
	}

	public void setJsonResponse(String jsonResponse)
	{
		this.jsonResponse = jsonResponse;
	}
}
