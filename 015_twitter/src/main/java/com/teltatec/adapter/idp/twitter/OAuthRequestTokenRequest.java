/*
 * Obtains a request token, the first OAuth step, from the Scribe service. It wraps either the
 * token or the failure in an OAuthTokenResponse.
 */
package com.teltatec.adapter.idp.twitter;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class OAuthRequestTokenRequest extends OAuthRequest {
	
	private static final String REQUEST_NAME = "Twitter OAuth Request Token Request";
	
	public OAuthRequestTokenRequest(OAuthService oauthService) {
		super(oauthService);
	}
	
	@Override
	public String getRequestName() {
		return REQUEST_NAME;
	}
	
	@Override
	public boolean makeRequest() {
		// OAuth and argument errors become a failed response and a false return instead of
		// propagating.
		try {
			Token requestToken = oauthService.getRequestToken();
			response = new OAuthTokenResponse(requestToken);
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
