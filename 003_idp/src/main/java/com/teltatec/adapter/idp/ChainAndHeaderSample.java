package com.teltatec.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.AuthnApiPluginDescriptor;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.RadioGroupFieldDescriptor;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * Sample Chained adapter that takes options to have the adapter return either a success or failure. Also displays HTTP headers and 
 * other data passed to the adapter.
 */
public class ChainAndHeaderSample implements IdpAuthenticationAdapterV2,
		AuthnApiPlugin {

	/**
	 * This name is both the GUI field label and the key configure() reads back, so both change
	 * together.
	 */
	private static final String RADIO_BUTTON_FIELD_NAME = "Success Or Fail Response";
	/**
	 * The contract names declared here are the keys lookupAuthN puts into the attribute map.
	 */
	private static final String CONTRACT_USERNAME_NAME = "username";
	private static final String CONTRACT_RISKVALUE_NAME = "riskvalue";

        private final IdpAuthnAdapterDescriptor descriptor;

	private Log log = LogFactory.getLog(getClass());
	private String radioFieldValue = null;
	
	public ChainAndHeaderSample() {
		
	    // These option strings must match the literals compared in lookupAuthN, or every response
	    // falls through to FAILURE.
	    String[] radioOptions = {"Success", "Fail"};
	    RadioGroupFieldDescriptor radioField = new RadioGroupFieldDescriptor(RADIO_BUTTON_FIELD_NAME, "", radioOptions);

	    AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("Set the details for the backend request");
	    guiDescriptor.addField(radioField);
		
		Set<String> contract = new HashSet<String>();
		contract.add(CONTRACT_USERNAME_NAME);
		contract.add(CONTRACT_RISKVALUE_NAME);
		// Built once per instance and returned unchanged by getAdapterDescriptor.
		descriptor = new IdpAuthnAdapterDescriptor(this, "Chain And Header IdP Sample", contract, false, guiDescriptor, false);
	}
	
	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return descriptor;
	}

	public boolean logoutAuthN(Map authNIdentifiers, HttpServletRequest request,
			HttpServletResponse response, String resumePath) throws AuthnAdapterException, IOException {
		
		// Always reports logout as done; this adapter holds no session state to clear.
		return true; 
	}

	/**
	 * Keeps the chosen radio option for each later lookupAuthN call.
	 */
	public void configure(org.sourceid.saml20.adapter.conf.Configuration configuration) {
		// save this properties for later lookup() method access
		radioFieldValue = configuration.getFieldValue(RADIO_BUTTON_FIELD_NAME);
	}

	/**
	 * Returning null tells callers there is no adapter info to share.
	 */
	public Map<String,Object> getAdapterInfo() {
		// no persistent state
		return null;
	}

	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req,
			HttpServletResponse resp, Map<String, Object> inParameters)
			throws AuthnAdapterException, IOException {
		
		log.debug("ENTER:lookupAuthN");
		
		// Each input parameter is cast to String, so a value of another type would throw
		// ClassCastException.
		String spEntityId = (String)inParameters.get("com.teltatec.adapter.input.parameter.partner.entityid");
		log.debug(String.format("Partner Entity ID: %s", spEntityId));

		String applicationName = (String)inParameters.get("com.teltatec.adapter.input.parameter.application.name");
		log.debug(String.format("Application Name: %s", applicationName));
		
	    String resumePath = (String)inParameters.get("com.teltatec.adapter.input.parameter.resume.path");
	    log.debug(String.format("Resume Path: %s", resumePath));		
	    
	    String oauthClientId = (String)inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id");
	    log.debug(String.format("OAuth Client ID: %s", oauthClientId));	    
	    
	    // Chained attributes come from adapters that ran earlier in the chain.
	    Map<String,AttributeValue>  chainedAttributes = (Map<String,AttributeValue>)inParameters.get("com.teltatec.adapter.input.parameter.chained.attributes");

		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		
		// We will access the HttpServletRequest object to display the incoming headers pased to the adapter.
		
		Enumeration<String> incomingHttpHeaders = req.getHeaderNames();
		log.debug(String.format("Displaying incoming HTTP headers"));
		
		// A header can carry several values, so the inner loop logs each value on its own line.
		while (incomingHttpHeaders.hasMoreElements()) {
			String headerName = incomingHttpHeaders.nextElement();
			Enumeration<String> headerVals = req.getHeaders(headerName);
			
			while (headerVals.hasMoreElements()) {
				String headerVal = headerVals.nextElement();
				log.debug(String.format("HTTP Header: %s = %s", headerName, headerVal));

			}
			
		}
		
		log.debug(String.format("Displaying Chained Attributes: %d", chainedAttributes.size()));
		for (Map.Entry<String, AttributeValue> entry : chainedAttributes.entrySet()) {
		    log.debug(String.format("%s=%s", entry.getKey(), entry.getValue()));
		}	
		
		// Display the Request URL
		log.debug(String.format("Displaying Request URL:"));
		// getRequestURL excludes the query string, so only scheme, host, port and path are logged.
		StringBuffer requestUrl = req.getRequestURL();
		log.debug(String.format("%s=%s", "requestURL", requestUrl));
	    
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(CONTRACT_USERNAME_NAME, "usernamegoeshere");
		
		// Generate a random value as a riskvalue
		Random r = new Random();
		// Example is for a Yes/No answer for riskvalue, so only generate 1 (Yes Risk) and 2 (No Risk) to safely fit the expected Contract data type of Number
		int randomNumber = r.nextInt((2 - 1) + 1) + 1;
		
		// Force a riskvalue: 1 = true (Yes Risk)
		randomNumber = 1;
		
		// The stored value is always the Integer 1, which fits the contract's Number type.
		attributes.put(CONTRACT_RISKVALUE_NAME, randomNumber);

		// Let's print out some of the values related to risk, such as the randomly generated value
		log.debug(String.format("Displaying Risk Related Data"));
		log.debug(String.format("%s = %s", CONTRACT_USERNAME_NAME, attributes.get(CONTRACT_USERNAME_NAME)));
		log.debug(String.format("%s = %s", CONTRACT_RISKVALUE_NAME, attributes.get(CONTRACT_RISKVALUE_NAME)));

		log.debug(String.format("Sucess/Failure Radio Button Value: %s", radioFieldValue));

		// Use the radioFieldValue to determin which status the adapter should return.
		
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
		
		// Status starts as SUCCESS, and only the exact, case-sensitive value "Success" keeps it;
		// "Fail" and any other value end as FAILURE.
		if (radioFieldValue.equals("Success")) {
			log.debug(String.format("ADAPTERSTATUS: Success"));			
		} else if (radioFieldValue.equals("Fail")) {
			log.debug(String.format("ADAPTERSTATUS: Fail"));
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
		} else {
			log.debug(String.format("ADAPTERSTATUS: Unknown"));
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
		}
		
		// Attributes are passed to PingFederate with the AuthnAdapterResponse that is returned by this method
		authnAdapterResponse.setAttributeMap(attributes);	

		log.debug("EXIT:lookupAuthN");
		
		return authnAdapterResponse;
	}
	
	public PluginApiSpec getApiSpec() {
		// No API spec is published for this plugin.
		return null;
	}

	public AuthnApiPluginDescriptor getApiPluginDescriptor()  {
		// Declared non-interactive because lookupAuthN never writes to the response or waits for
		// user input.
		return new AuthnApiPluginDescriptor.Builder()
		.interactive(false)
		.build();
	}

	/*
	 * Legacy lookupAuthN method; not supported by this adapter.
	 */
	public Map lookupAuthN(HttpServletRequest request,
			HttpServletResponse response, String partnerSpEntityId,
			AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException,
			IOException {
		// Always throws; only the overload taking a parameter map is supported.
		throw new UnsupportedOperationException();
	}
	
}
