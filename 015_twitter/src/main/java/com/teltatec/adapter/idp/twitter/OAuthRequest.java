/*
 * Base for Scribe-backed requests. It holds the shared OAuth service and the Response that each
 * subclass's makeRequest stores; that Response stays null until the first call.
 */
package com.teltatec.adapter.idp.twitter;

import org.scribe.oauth.OAuthService;

public abstract class OAuthRequest implements Request {
	
	protected OAuthService oauthService;
	protected Response response;
	
	public OAuthRequest(OAuthService oauthService) {
		this.oauthService = oauthService;
	}
	
	public Response getResponse() {
		return response;
	}
	
	public abstract boolean makeRequest();

}
