/*
 * Fetches user data from a configured Twitter URL: it signs a GET with the access token and sends
 * it. The HTTP outcome is sorted into three cases. Each case leaves a new OAuthTwitterReponse in
 * the inherited response field.
 */
package com.teltatec.adapter.idp.twitter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class OAuthTwitterRequest extends OAuthRequest {
	
	private static final Logger log = Logger.getLogger(OAuthTwitterRequest.class);
	
	private static final String REQUEST_NAME = "Twitter User Data Request";
	private String twitterDataUrl;
	private Token accessToken;
	
	public OAuthTwitterRequest(OAuthService oauthService, String twitterDataUrl, Token accessToken)
	{
		super(oauthService);
		this.twitterDataUrl = twitterDataUrl;
		this.accessToken = accessToken;
	}
	
	@Override
	public String getRequestName() 
	{		
		return REQUEST_NAME;
	}

	@Override
	public boolean makeRequest() {
		
		// Scribe's OAuthRequest and Response are written in full because this package has its own
		// types with those names.
		org.scribe.model.OAuthRequest request = new org.scribe.model.OAuthRequest(Verb.GET,twitterDataUrl);
		oauthService.signRequest(accessToken, request);
		org.scribe.model.Response response = request.send();
		// Success needs a 2xx or 3xx status, a JSON content type and a non-empty body. The header
		// is looked up under three spellings of its name.
		if((response.getCode() >= 200 && response.getCode() < 400) 
		&&
		(
			((response.getHeader("content-type") != null) && 
			(response.getHeader("content-type").contains("application/json")))	||	
			((response.getHeader("Content-Type") != null) && 
			(response.getHeader("Content-Type").contains("application/json")))	|| 
			((response.getHeader("CONTENT-TYPE") != null) && 
			(response.getHeader("CONTENT-TYPE").contains("application/json")))	
		)		
		&& (StringUtils.isNotEmpty(response.getBody())))
		{
			this.response = new OAuthTwitterReponse();
			this.response.setResponseBody(response.getBody());
		} else if(new Integer(400).equals(response.getCode())) {
			this.response = new OAuthTwitterReponse();
			this.response.setException(new OAuthException("Response from Twitter suggests rate limitied is being enforced: " + response.getBody()));
			this.response.setResponseBody(response.getBody());
		} else {
			// Any other outcome, such as a 200 without JSON or with an empty body, returns false
			// so RetryingRequestor can try again.
			log.error("Attribute retrieval from Twitter failed, HTTP response code: " + response.getCode());
			log.debug("Attribute retrieval from Twitter failed, HTTP response body: " + response.getBody());
			this.response = new OAuthTwitterReponse();
			this.response.setException(new OAuthException("Attribute retrieval from Twitter failed, HTTP response code: " + response.getCode()));
			return false;
		}
		
		return true;

	}

}
