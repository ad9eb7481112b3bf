package com.teltatec.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.AuthnApiPluginDescriptor;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.RadioGroupFieldDescriptor;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.SessionStateSupport;

/**
 * This is a test implementation of the IdpAuthenticationAdapterV2.
 *
 */
public class TestSessionStateSample implements IdpAuthenticationAdapterV2, AuthnApiPlugin {
	//
	// Instantiate the Static values for the Radio button and provide the textual value we'll use throughout the adapter
	//
	private static final String RADIO_BUTTON_FIELD_NAME = "Success Or Fail Response";

	//
	// Instantiate the Contract Values
	//
	private static final String CONTRACT_SESSIONATTRIBUTE1_NAME = "username";
	private static final String CONTRACT_SESSIONATTRIBUTE2_NAME = "email";


	/**
	 * Built once in the constructor and returned as is on every call.
	 */
	private final IdpAuthnAdapterDescriptor descriptor;
	private Log log = LogFactory
			.getLog(this.getClass());
	/**
	 * Stays null until configure runs, and lookupAuthN calls equals on it, so configure must run
	 * before any lookup.
	 */
	private String radioFieldValue = null;
	private SessionStateSupport state = new SessionStateSupport();

	//
	// Constructor for the adapter class
	//
	public TestSessionStateSample(){
		//
		// Build a test radioButton field that allows the user to choose between success or fail values
		//
		String[] radioOptions = {"Success", "Fail"};
		// This name is also the key configure reads back, so renaming the constant changes both
		// the field and its lookup.
		RadioGroupFieldDescriptor radioField = new RadioGroupFieldDescriptor(RADIO_BUTTON_FIELD_NAME, "", radioOptions);

		//
		// Show all the fields
		//
		AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("Set the details for the backend request");
		guiDescriptor.addField(radioField);


		//
		// Build the contract for this adapter
		//
		Set<String> contract = new HashSet<String>();
		// Contract names are reused as the session keys and the attribute map keys, so all three
		// stay in step.
		contract.add(CONTRACT_SESSIONATTRIBUTE1_NAME);
		contract.add(CONTRACT_SESSIONATTRIBUTE2_NAME);


		//
		// Build the adapter descriptor with the name displayed in the PingFederate Admin UI
		//
		this.descriptor = new IdpAuthnAdapterDescriptor(this, "Test Session State Sample IdP Adapter", contract, false, guiDescriptor, false);
	}

    @Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor(){
			return descriptor;
	}


	@Override
	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req,
			HttpServletResponse resp, String resumePath)
			throws AuthnAdapterException, IOException {
		// Reports logout as done without touching any session state.
		return true;
	}


	public void configure(Configuration configuration) {
		//
		// Get the value of the selected radio button
		//
		radioFieldValue = configuration.getFieldValue(RADIO_BUTTON_FIELD_NAME);
	}

	@Override
	public Map<String, Object> getAdapterInfo() {
		// Callers get null here, not an empty map.
		return null;
	}


	@Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
		log.debug("ENTER:lookupAuthN");
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();


		//
		// Show how we can create and set session values
		//
		state.setAttribute(CONTRACT_SESSIONATTRIBUTE1_NAME, new String("value1"), req, resp, true);
		// Both values are written before either is read, so the reads below see them within this
		// same request.
		state.setAttribute(CONTRACT_SESSIONATTRIBUTE2_NAME, new String("value2"), req, resp, true);

		HashMap<String, Object> attributes = new HashMap<String, Object>();

		//
		// Show how we can get values out of sessions
		//
		attributes.put(CONTRACT_SESSIONATTRIBUTE1_NAME, state.getAttribute(CONTRACT_SESSIONATTRIBUTE1_NAME, req, resp));
		// The map keys match the contract names, so each returned attribute fills the contract
		// entry of the same name.
		attributes.put(CONTRACT_SESSIONATTRIBUTE2_NAME, state.getAttribute(CONTRACT_SESSIONATTRIBUTE2_NAME, req, resp));


		//
		// Display the Session values and the value of the radio button that was chosen in the configuration
		//
		log.debug(String.format("Displaying Session Data"));
		log.debug(String.format("%s = %s", CONTRACT_SESSIONATTRIBUTE1_NAME, attributes.get(CONTRACT_SESSIONATTRIBUTE1_NAME)));
		log.debug(String.format("%s = %s", CONTRACT_SESSIONATTRIBUTE2_NAME, attributes.get(CONTRACT_SESSIONATTRIBUTE2_NAME)));
		log.debug(String.format("Sucess/Failure Radio Button Value: %s", radioFieldValue));


		//
		// By default, we will return success
		//
		authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);

		//
		// Set the return status based on the value chosen in the radio button
		//
		// This method can form a template for making decisions based on input radio buttons
		// It doesn't have to represent a success or failed login.
		//
		if (radioFieldValue.equals("Success")) {
			log.debug(String.format("ADAPTERSTATUS: Success"));
		} else if (radioFieldValue.equals("Fail")){
			log.debug(String.format("ADAPTERSTATUS: Fail"));
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
		} else {
			log.debug(String.format("ADAPTERSTATUS: Unknown"));
			// Any value other than exactly "Success" or "Fail", including a different case, also
			// fails.
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
		}


		//
		// Put the attributes into the AuthnAdapterResponse
		//
		authnAdapterResponse.setAttributeMap(attributes);


		log.debug("EXIT:lookupAuthN");
		return authnAdapterResponse;
	}

	@Override
	public PluginApiSpec getApiSpec() {
		return null;
	}


	@Override
	public AuthnApiPluginDescriptor getApiPluginDescriptor() {
		// Declares the adapter as non-interactive for the authentication API.
		return new AuthnApiPluginDescriptor.Builder().interactive(false).build();
	}

	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath)
			throws AuthnAdapterException, IOException {
		// This signature always throws, so requests must use the overload that takes inParameters.
		throw new UnsupportedOperationException();
	}
}
