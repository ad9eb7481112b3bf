/*
 * Checks the consumer key and secret entered in the adapter configuration by making a live
 * request-token call to Twitter through Scribe. An OAuthException from that call becomes a
 * ValidationException that shows the admin a readable hint.
 */
package com.teltatec.adapter.idp.twitter;

import org.apache.log4j.Logger;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthException;
import org.scribe.oauth.OAuthService;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.validation.ConfigurationValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class TwitterConfigurationValidator implements ConfigurationValidator {

	private static final Logger log = Logger.getLogger(TwitterConfigurationValidator.class);
	
	public void validate(Configuration conf) throws ValidationException {
		// These labels must match the configuration field names exactly, or the values read here
		// will not be the ones the admin entered.
		String consumerKey = conf.getFieldValue("Consumer Key");
		String consumerSecret = conf.getFieldValue("Consumer Secret");

		ServiceBuilder serviceBuilder = new ServiceBuilder();
		serviceBuilder.provider(TwitterApi.SSL.class);
		serviceBuilder.apiKey(consumerKey);
		serviceBuilder.apiSecret(consumerSecret);
		OAuthService service = serviceBuilder.build();
		try{
			// The returned token is discarded, because only the success of the call matters. This
			// makes a network round trip each time validation runs.
			service.getRequestToken();
		} catch (OAuthException ex) {
			throw new ValidationException(
					"Error retrieving Request Token from Twitter.  Confirm the Consumer Key and Consumer Secret values are correct for your application.  Also verify twitter.com is reachable from the host running PingFederate. ");
		}
		return;
	}
}
