/*
 * Concrete Response for the user data call. OAuthTwitterRequest sets its body and exception.
 */
package com.teltatec.adapter.idp.twitter;

public class OAuthTwitterReponse extends Response {
	
	public OAuthTwitterReponse()
	{
	}
}
