/*
 * Holds either the token from a successful OAuth call or the exception from a failed one. When the
 * exception constructor is used, the token stays null.
 */
package com.teltatec.adapter.idp.twitter;

import org.scribe.model.Token;

public class OAuthTokenResponse extends Response {
	
	private Token token;
	
	public OAuthTokenResponse(Token token)
	{
		this.token = token;
	}

	public OAuthTokenResponse(Exception ex)
	{
		setException(ex);
	}
	public Token getToken()
	{
		return token;
	}
}
