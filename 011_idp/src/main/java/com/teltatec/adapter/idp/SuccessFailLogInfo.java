package com.teltatec.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.AuthnApiPluginDescriptor;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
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
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.RadioGroupFieldDescriptor;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public class SuccessFailLogInfo implements IdpAuthenticationAdapterV2, AuthnApiPlugin {

	/**
	 * This one constant is both the GUI field name and the key read back in configure, so the two
	 * cannot drift apart.
	 */
	private static final String RADIO_BUTTON_FIELD_NAME = "Success Or Fail Response";

	private static final String CONTRACT_RANDOMVALUE_NAME = "randomValue";
	private static final String CONTRACT_RUNTIMESTAMP_NAME = "runTimestamp";

	private static final String CHECKBOX_LOG_MISCINPARAMETERVALUES_NAME = "Misc IN_PARAMETER Values";
	private static final String CHECKBOX_LOG_HTTPHEADERS_NAME = "Log HTTP Headers";
	private static final String CHECKBOX_LOG_CHAINEDADAPTERVALUES_NAME = "Log Chained Adapter Values";
	private static final String CHECKBOX_LOG_TRACKEDHTTPPARAMETERS_NAME = "Log Tracked HTTP Parameters";

	private final IdpAuthnAdapterDescriptor descriptor;
	/**
	 * getClass() makes a subclass log under its own name.
	 */
	private Log log = LogFactory.getLog(this.getClass());
	private String radioFieldValue = null;

	public SuccessFailLogInfo() {
		String desc = null;

		// Configure the configuration display and variables
		desc = "Choose whether to have the adapter return success or fail";
		// These option labels must stay identical to the literals compared in lookupAuthN, or
		// every request falls through to the unknown branch and fails.
		String[] radioOptions = new String[] { "Success", "Fail" };
		RadioGroupFieldDescriptor radioField = new RadioGroupFieldDescriptor(RADIO_BUTTON_FIELD_NAME, desc, radioOptions);

		desc = "Log Misc IN_PARAMETER values";
		CheckBoxFieldDescriptor checkBoxFieldMiscInParameterValues = new CheckBoxFieldDescriptor(
				CHECKBOX_LOG_MISCINPARAMETERVALUES_NAME, desc);
		checkBoxFieldMiscInParameterValues.setDefaultValue(false);

		desc = "Log HTTP Headers";
		CheckBoxFieldDescriptor checkBoxFieldHttpHeaders = new CheckBoxFieldDescriptor(CHECKBOX_LOG_HTTPHEADERS_NAME,
				desc);
		checkBoxFieldHttpHeaders.setDefaultValue(false);

		desc = "Log Chained Adapter Values";
		CheckBoxFieldDescriptor checkBoxFieldChainedAdapterValues = new CheckBoxFieldDescriptor(
				CHECKBOX_LOG_CHAINEDADAPTERVALUES_NAME, desc);
		checkBoxFieldChainedAdapterValues.setDefaultValue(false);

		desc = "Log Tracked HTTP Parameters";
		CheckBoxFieldDescriptor checkBoxFieldTrackedHttpParameters = new CheckBoxFieldDescriptor(
				CHECKBOX_LOG_TRACKEDHTTPPARAMETERS_NAME, desc);
		checkBoxFieldTrackedHttpParameters.setDefaultValue(false);

		AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor(
				"Set the configuration for the adapter");
		guiDescriptor.addField(radioField);
		guiDescriptor.addField(checkBoxFieldMiscInParameterValues);
		guiDescriptor.addField(checkBoxFieldHttpHeaders);
		guiDescriptor.addField(checkBoxFieldChainedAdapterValues);
		guiDescriptor.addField(checkBoxFieldTrackedHttpParameters);

		// Create the contract
		Set<String> contract = new HashSet<String>();
		// These names must match the keys put into the attribute map below, or the returned
		// attributes do not line up with the declared contract.
		contract.add(CONTRACT_RUNTIMESTAMP_NAME);
		contract.add(CONTRACT_RANDOMVALUE_NAME);

		// Configure the GUI and Contract
		this.descriptor = new IdpAuthnAdapterDescriptor(this, // The PF Adapter
				"Success/Fail Log Info Example", // Name of the interface
				contract, false,
				guiDescriptor, false
		);
	}

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return descriptor;
	}

	/**
	 * Tells the PingFederate Server whether the adapter thinks the current user
	 * is still authenticated to it.
	 * 
	 * This implementation simply returns true always.
	 */
	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath)
			throws AuthnAdapterException, IOException {
		return true;
	}

	/**
	 * Load the GUI configuration data
	 */
	public void configure(Configuration configuration) {
		radioFieldValue = configuration.getFieldValue(RADIO_BUTTON_FIELD_NAME);

	}

	public Map<String, Object> getAdapterInfo() {
		return null;
	}

	/**
	 * This is the main authentication method.
	 * 
	 * This logs the incoming parameters, headers, chained attributes and tracked
	 * request parameters, fills the contract with a timestamp and a fixed value,
	 * and returns success or failure depending on the configured radio button.
	 * 
	 * Since the PingFederate server is capable of using chained data from other
	 * adapters and configuration options this method demonstrates how to perform
	 * those operations in order to help someone figure out how to develop their
	 * own adapter.
	 */
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> inParameters) throws AuthnAdapterException, IOException {

		log.debug("ENTER:lookupAuthN");
		log.debug(String.format("----------"));
		log.debug(String.format("Displaying Misc IN_PARAMETER values"));
		// Absent keys log as "null"; a value that is not a String throws ClassCastException.
		String spEntityId = (String) inParameters.get("com.teltatec.adapter.input.parameter.partner.entityid");
		log.debug(String.format("Partner Entity ID: %s", spEntityId));

		String applicationName = (String) inParameters.get("com.teltatec.adapter.input.parameter.application.name");
		log.debug(String.format("Application Name: %s", applicationName));

		String resumePath = (String) inParameters.get("com.teltatec.adapter.input.parameter.resume.path");
		log.debug(String.format("Resume Path: %s", resumePath));

		String oauthClientId = (String) inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id");
		log.debug(String.format("OAuth Client ID: %s", oauthClientId));

		// Sometimes, another adapter may have already
		// authenticated the user and we want to add extra
		// information of our own into how or the fact we
		// authenticated them is different, for these cases
		// the PF server has a way to chain data into your
		// adapter which gets passed in here.
		Map<String, AttributeValue> chainedAttributes = (Map<String, AttributeValue>) inParameters
				.get("com.teltatec.adapter.input.parameter.chained.attributes");

		final AuthnAdapterResponse authnAdapterResponse;

		authnAdapterResponse = new AuthnAdapterResponse();

		Enumeration<String> incomingHttpHeaders = req.getHeaderNames();
		log.debug(String.format("Displaying incoming HTTP headers"));
		while (incomingHttpHeaders.hasMoreElements()) {
			String headerName = incomingHttpHeaders.nextElement();
			// A header that is sent several times is logged once per value, each on its own line.
			Enumeration<String> headerVals = req.getHeaders(headerName);
			while (headerVals.hasMoreElements()) {
				String headerVal = headerVals.nextElement();
				log.debug(String.format("HTTP Header: %s = %s", headerName, headerVal));
			}

		}

		// The chained-attributes entry must be present in inParameters; without it size() throws
		// NullPointerException.
		log.debug(String.format("Displaying Chained Attributes: %d", chainedAttributes.size()));
		for (Map.Entry<String, AttributeValue> entry : chainedAttributes.entrySet()) {
			log.debug(String.format("%s=%s", entry.getKey(), entry.getValue()));
		}

		// Get a list of all non standard parameters on the request URL
		// This will be a list of your own custom
		// http://localhost/idp/startSSO.ping?<your custom params>
		// variables
		Map<String, Collection> trackedHttpRequestParams = (Map<String, Collection>) inParameters
				.get("com.teltatec.adapter.tracked.http.request.params");
		// The tracked-params entry must likewise be present, or this throws NullPointerException.
		log.debug(String.format("Displaying Tracked HTTP Request Params: %d", trackedHttpRequestParams.size()));
		for (Map.Entry<String, Collection> entry : trackedHttpRequestParams.entrySet()) {
			// This logs the literal "val" followed by the whole entry, so a parameter foo with the
			// single value a appears as val=foo=[a].
			log.debug(String.format("%s=%s", "val", entry));
		}

		log.debug(String.format("Displaying Request URL:"));
		// getRequestURL holds scheme, host, port and path but never the query string, so custom
		// query parameters do not show up here.
		StringBuffer requestUrl = req.getRequestURL();
		log.debug(String.format("%s=%s", "requestURL", requestUrl));

		// NOTE: This step is where your custom authentication
		// magic would go. Do whatever you need to if you determined
		// you could pass them :-)

		// Return some attributes
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		Date date = new Date();
		// Date.toString uses the pattern "EEE MMM dd HH:mm:ss zzz yyyy" in the JVM's default time
		// zone, so the value is text and depends on the server's zone.
		attributes.put(CONTRACT_RUNTIMESTAMP_NAME, date.toString());

		// Fairly busted random number generation, use a "real" random
		// number generator for higher security needs
		Random r = new Random(date.toInstant().getEpochSecond());
		// nextInt(99) yields 0 to 98, so adding 1 gives a range of 1 to 99.
		int randomNumber = r.nextInt(99) + 1;
		randomNumber = 1;

		// Stored as a boxed Integer, unlike the timestamp, which is a String.
		attributes.put(CONTRACT_RANDOMVALUE_NAME, randomNumber);

		log.debug(String.format("Displaying Attribute Return Data"));
		log.debug(String.format("%s = %s", CONTRACT_RUNTIMESTAMP_NAME, attributes.get(CONTRACT_RUNTIMESTAMP_NAME)));
		log.debug(String.format("%s = %s", CONTRACT_RANDOMVALUE_NAME, attributes.get(CONTRACT_RANDOMVALUE_NAME)));

		log.debug(String.format("Sucess/Failure Radio Button Value: %s", radioFieldValue));
		// SUCCESS is set first as the default, so the "Success" branch needs no call of its own
		// and the other two branches overwrite it.
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
		// Only the exact strings "Success" and "Fail" are recognised, so anything else, including
		// different case, ends in FAILURE. A null value, meaning configure never ran, throws
		// NullPointerException here.
		if (radioFieldValue.equals("Success")) {
			log.debug(String.format("ADAPTERSTATUS: Success"));
		} else if (radioFieldValue.equals("Fail")) {
			log.debug(String.format("ADAPTERSTATUS: Fail"));
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
		} else {
			log.debug(String.format("ADAPTERSTATUS: Unknown"));
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
		}

		// Attributes are attached whatever the status, so a failed response still carries them.
		authnAdapterResponse.setAttributeMap(attributes);
		log.debug(String.format("----------"));

		log.debug("EXIT:lookupAuthN");
		return authnAdapterResponse;
	}

	@Override
	public PluginApiSpec getApiSpec() {
		return null;
	}

	@Override
	public AuthnApiPluginDescriptor getApiPluginDescriptor() {
		// Declares the plugin non-interactive, so it does not describe any user-facing API states.
		return new AuthnApiPluginDescriptor.Builder().interactive(false).build();
	}

	@Override
	public Map lookupAuthN(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath)
			throws AuthnAdapterException, IOException {
		// Only the Map-based lookupAuthN is implemented; calling this overload always throws.
		throw new UnsupportedOperationException();
	}
}
