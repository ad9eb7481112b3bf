/*
 * Exchanges a request token and a verifier for an access token through the Scribe OAuth service.
 * The outcome is stored as an OAuthTokenResponse, so RetryingRequestor can drive this call like
 * any other Request.
 */
package com.teltatec.adapter.idp.twitter;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class OAuthAccessTokenRequest extends OAuthRequest {
	
	private static final String REQUEST_NAME = "Twitter OAuth Access Token Request";
	private Token requestToken = null;
	private Verifier verifier = null;
	
	public OAuthAccessTokenRequest(OAuthService oauthService, Token requestToken, Verifier verifier) {
		super(oauthService);
		this.requestToken = requestToken;
		this.verifier = verifier;
	}
	
	/**
	 * After this constructor, call both setters before makeRequest, or the service receives null
	 * token and verifier.
	 */
	public OAuthAccessTokenRequest(OAuthService oauthService) {
		super(oauthService);
	}
	
	public void setRequestToken(Token requestToken) {
		this.requestToken = requestToken;
	}
	
	public void setVerifier(Verifier verifier) {
		this.verifier = verifier;
	}
	
	@Override
	public String getRequestName() {
		return REQUEST_NAME;
	}
	
	@Override
	public boolean makeRequest() {
		// Failures are not thrown. The exception is kept in the response, and false tells the
		// caller to retry or give up.
		try {
			Token accessToken = oauthService.getAccessToken(requestToken, verifier);
			response = new OAuthTokenResponse(accessToken);
			return true;
		} catch (OAuthException ex) {
			response = new OAuthTokenResponse(ex);
			return false;
		} catch (IllegalArgumentException ex) {
			response = new OAuthTokenResponse(ex);
			return false;
		}
	}

}
