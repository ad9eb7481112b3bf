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

/**
* Example IdP Authentication Adapter that logs request information and
* returns success or fail depending on its configuration.
*/
public class SuccessFailLogInfo implements IdpAuthenticationAdapterV2, AuthnApiPlugin {

    // Logging
    private Log log = LogFactory.getLog(this.getClass());

    // We hold a reference to our adapter descriptor so we only construct it once.
    private final IdpAuthnAdapterDescriptor descriptor;

    // Name of the radio button field in GUI 
    private static final String RADIO_BUTTON_FIELD_NAME = "Success Or Fail Response";

    // Value contained in radio button field of the GUI 
    private String radioFieldValue = null;

    private static final String CONTRACT_RANDOMVALUE_NAME = "randomValue";

    private static final String CONTRACT_RUNTIMESTAMP_NAME = "runTimestamp";

    // Name of the checkbox button field in GUI
    private static final String CHECKBOX_LOG_MISCINPARAMETERVALUES_NAME = "Misc IN_PARAMETER Values";

    // Name of the checkbox button field in GUI
    private static final String CHECKBOX_LOG_HTTPHEADERS_NAME = "Log HTTP Headers";

    // Name of the checkbox button field in GUI
    private static final String CHECKBOX_LOG_CHAINEDADAPTERVALUES_NAME = "Log Chained Adapter Values";

    // Name of the checkbox button field in GUI
    private static final String CHECKBOX_LOG_TRACKEDHTTPPARAMETERS_NAME = "Log Tracked HTTP Parameters";

    // Value contained in the GUI when checkbox button field "Log Misc IN_PARAMETER values" is selected
    private String checkBoxFieldMiscInParameterValuesValue = null;

    // Value contained in the GUI when checkbox button field "Log HTTP Headers" is selected
    private String checkBoxFieldHttpHeadersValue = null;

    // Value contained in the GUI when checkbox button field "Log chained adapter values" is selected
    private String checkBoxFieldChainedAdapterValuesValue = null;

    // Value contained in the GUI when checkbox button field "Log Tracked HTTP Params" is selected
    private String checkBoxFieldTrackedHttpParametersValue = null;

    /**
     * Constructor for the custom IDP Authentication Adapter
     */
    public SuccessFailLogInfo() {
        String desc = null;

        // ---------------------------------
        // Create the radio button field for the GUI to configure the adapter
        // ---------------------------------
        desc = "Choose whether to have the adapter return success or fail";
        // These option labels are the exact strings that lookupAuthN compares with equals, so
        // relabelling an option here also means changing those comparisons.
        String[] radioOptions = { "Success", "Fail" };
        RadioGroupFieldDescriptor radioField =
        new RadioGroupFieldDescriptor(RADIO_BUTTON_FIELD_NAME, desc, radioOptions);

        // ---------------------------------
        // Create the checkbox fields for the GUI to configure the adapter
        // ---------------------------------        
        desc = "Log Misc IN_PARAMETER values";
        CheckBoxFieldDescriptor checkBoxFieldMiscInParameterValues =
        new CheckBoxFieldDescriptor(CHECKBOX_LOG_MISCINPARAMETERVALUES_NAME, desc);
        checkBoxFieldMiscInParameterValues.setDefaultValue(false);

        desc = "Log HTTP Headers";
        CheckBoxFieldDescriptor checkBoxFieldHttpHeaders =
        new CheckBoxFieldDescriptor(CHECKBOX_LOG_HTTPHEADERS_NAME, desc);
        checkBoxFieldHttpHeaders.setDefaultValue(false);

        desc = "Log Chained Adapter Values";
        CheckBoxFieldDescriptor checkBoxFieldChainedAdapterValues =
        new CheckBoxFieldDescriptor(CHECKBOX_LOG_CHAINEDADAPTERVALUES_NAME, desc);
        checkBoxFieldChainedAdapterValues.setDefaultValue(false);

        desc = "Log Tracked HTTP Parameters";
        CheckBoxFieldDescriptor checkBoxFieldTrackedHttpParameters =
        new CheckBoxFieldDescriptor(CHECKBOX_LOG_TRACKEDHTTPPARAMETERS_NAME, desc);
        checkBoxFieldTrackedHttpParameters.setDefaultValue(false);

        // ---------------------------------
        // Build the adapter GUI configuration descriptor
        // ---------------------------------
        AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("Set the configuration for the adapter");
        guiDescriptor.addField(radioField);
        guiDescriptor.addField(checkBoxFieldMiscInParameterValues);
        guiDescriptor.addField(checkBoxFieldHttpHeaders);
        guiDescriptor.addField(checkBoxFieldChainedAdapterValues);
        guiDescriptor.addField(checkBoxFieldTrackedHttpParameters);

        // ---------------------------------
        // Named contract in the IdpAuthnAdapterDescriptor below MUST be fulfilled by
        // the AuthN method as attributes in the
        // AuthnAdapterResponse.getAttributeMap()
        // ---------------------------------
        Set<String> contract = new HashSet<String>();
        // Each contract name must match a key that lookupAuthN puts into the attribute map, so
        // renaming a constant changes both sides together.
        contract.add(CONTRACT_RUNTIMESTAMP_NAME);
        contract.add(CONTRACT_RANDOMVALUE_NAME);

        // ---------------------------------
        // Create the adapter descriptor
        // ---------------------------------
        descriptor = new IdpAuthnAdapterDescriptor(this,
                "Success/Fail Log Info Example",
                contract, false,
                guiDescriptor, false);
    }

    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        // The same descriptor instance is returned on every call because the constructor builds it
        // once.
        return this.descriptor;
    }

    @Override
    public boolean logoutAuthN(Map authnIdentifiers,
        HttpServletRequest inRequest,
        HttpServletResponse inResponse, final String resumePath) throws AuthnAdapterException, IOException {
            // Logout always reports completion without reading or writing the request or response.
            return true;
    }

    @Override
    public void configure(Configuration configuration) {

        // configure only copies the stored field strings, and all interpretation of them happens
        // per request in lookupAuthN.
        radioFieldValue = configuration.getFieldValue(RADIO_BUTTON_FIELD_NAME);

        checkBoxFieldMiscInParameterValuesValue = configuration.getFieldValue(CHECKBOX_LOG_MISCINPARAMETERVALUES_NAME);

        checkBoxFieldHttpHeadersValue = configuration.getFieldValue(CHECKBOX_LOG_HTTPHEADERS_NAME);

        checkBoxFieldChainedAdapterValuesValue = configuration.getFieldValue(CHECKBOX_LOG_CHAINEDADAPTERVALUES_NAME);

        checkBoxFieldTrackedHttpParametersValue = configuration.getFieldValue(CHECKBOX_LOG_TRACKEDHTTPPARAMETERS_NAME);
    }

    @Override
    public Map<String, Object> getAdapterInfo() {
        // No adapter info is provided, so callers receive null rather than an empty map.
        return null;
    }

    @Override
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest inRequest,
        HttpServletResponse inResponse, Map<String, Object> inParameters)
        throws AuthnAdapterException, IOException {

        // Log the start of our lookup method in the adapter
        log.debug("ENTER:lookupAuthN");

        log.debug(String.format("__________"));

        // configure must run before this method, because each checkbox value is a raw string
        // compared with "true" and calling equals on a field that is still null throws
        // NullPointerException.
        if (checkBoxFieldMiscInParameterValuesValue.equals("true")) {
            log.debug(String.format("--- Displaying Misc IN_PARAMETER values"));

            String spEntityId = (String) inParameters.get("com.teltatec.adapter.input.parameter.partner.entityid");
            log.debug(String.format("Partner Entity ID: %s", spEntityId));

            String applicationName = (String) inParameters.get("com.teltatec.adapter.input.parameter.application.name");
            log.debug(String.format("Application Name: %s", applicationName));

            String resumePath = (String) inParameters.get("com.teltatec.adapter.input.parameter.resume.path");
            log.debug(String.format("Resume Path: %s", resumePath));

            String oauthClientId = (String) inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id");
            log.debug(String.format("OAuth Client ID: %s", oauthClientId));
        }
        else {
            log.debug(String.format("--- NOT Displaying Misc IN_PARAMETER values"));
        }

        // Reading the incoming HTTP headers on the request and logging them out
        if (checkBoxFieldHttpHeadersValue.equals("true")) {
            // Each header name is looked up again with getHeaders, so a repeated header logs one
            // line per value.
            Enumeration<String> incomingHttpHeaders = inRequest.getHeaderNames();
            
            log.debug(String.format("--- Displaying HTTP headers"));
            
            while (incomingHttpHeaders.hasMoreElements()){
                String headerName = incomingHttpHeaders.nextElement();

                Enumeration<String> headerVals = inRequest.getHeaders(headerName);
                while (headerVals.hasMoreElements()) {
                    String headerVal = headerVals.nextElement();

                    log.debug(String.format("HTTP Header: %s = %s", headerName, headerVal));
                }
            }
        }
        else {
            log.debug(String.format("--- NOT Displaying HTTP headers"));
        }

        // Reading list of chained attributes on the request and logging them out
        if (checkBoxFieldChainedAdapterValuesValue.equals("true")) {
            // The cast is unchecked. With this box ticked, inParameters must hold a map under this
            // key, or size() is called on null.
            Map<String, AttributeValue> chainedAttributes =((Map<String, AttributeValue>) inParameters.get("com.teltatec.adapter.input.parameter.chained.attributes"));
            
            log.debug(String.format("--- Displaying Chained Attributes: %d", chainedAttributes.size()));
            
            for (Map.Entry<String,AttributeValue> entry : chainedAttributes.entrySet()) {
                log.debug(String.format("%s=%s",entry.getKey(),entry.getValue()));
            }
        }
        else {
            log.debug(String.format("--- NOT Displaying Chained Attributes"));
        }

        if (checkBoxFieldTrackedHttpParametersValue.equals("true")) {
            // As with the chained attributes, this branch requires a map under this key whenever
            // the box is ticked.
            Map<String, Collection> trackedHttpRequestParams =((Map<String, Collection>) inParameters.get("com.teltatec.adapter.tracked.http.request.params"));
            log.debug(String.format("--- Displaying Tracked HTTP Request Params: %d", trackedHttpRequestParams.size()));
            
            for (Map.Entry<String,Collection> entry : trackedHttpRequestParams.entrySet()) {
                log.debug(String.format("%s=%s", "val", entry));
            }
        }
        else {
            log.debug(String.format("--- NOT Displaying Tracked HTTP Request Params"));
        }

        // Create and return values for the contracts
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        
        // Get the current date/time and save it as an attribute
        Date date = new Date();
        // The timestamp is stored as the Date.toString text, not as a Date object.
        attributes.put (CONTRACT_RUNTIMESTAMP_NAME, date.toString());

        // Construct a random value for the "randomValue" contract
        Random r = new Random();
        // nextInt(100) yields 0 to 99, so adding 1 gives 1 to 100.
        int randomNumber = r.nextInt(100) + 1;

        // Save the random number as another attribute
        attributes.put (CONTRACT_RANDOMVALUE_NAME, randomNumber);        
        
        // Log the attribute values
        log.debug(String.format("--- Displaying Attribute Return Data"));
        // Both attributes are formatted with %s, which works for the String timestamp and the
        // Integer random value alike.
        log.debug(String.format("%s = %s", CONTRACT_RUNTIMESTAMP_NAME, attributes.get(CONTRACT_RUNTIMESTAMP_NAME)));
        log.debug(String.format("%s = %s", CONTRACT_RANDOMVALUE_NAME, attributes.get(CONTRACT_RANDOMVALUE_NAME)));

        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();

        // Log which radio button was selected and set the return status
        log.debug(String.format("Sucess/Failure Radio Button Value: %s", radioFieldValue));

        // SUCCESS is the default, and only the "Fail" and unrecognised branches below replace it.
        authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);

        if (radioFieldValue.equals("Success")) {
            log.debug(String.format("ADAPTERSTATUS: Success"));
        } else if (radioFieldValue.equals("Fail")) {
            log.debug(String.format("ADAPTERSTATUS: Fail"));

            // Set the status to FAILURE
            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);

            // Throw an exception carrying a custom error message that may be propagated to the browser
            AuthnAdapterException authnEx = new AuthnAdapterException("This is a custom error message returned by the adapter.   It is only a test");
            // This lets the exception text be passed on to the browser rather than replaced by a
            // generic error.
            authnEx.setAllowMessagePropagation(true);

            // The "Fail" path leaves by throwing, so the attribute map is never set and no
            // response object reaches the caller.
            throw authnEx;
        } else {
            // Any stored value other than the two radio options lands here, and the response still
            // carries the contract attributes but with FAILURE status.
            log.debug(String.format("ADAPTERSTATUS: Unknown"));

            // Set the status to FAILURE if the value is not one of the conditions above
            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
        }

        // Set the attributes returned for the contract
        authnAdapterResponse.setAttributeMap(attributes);

        log.debug(String.format("__________"));

        // Log the end of our lookup method in the adapter
        log.debug("EXIT:lookupAuthN");

        return authnAdapterResponse;
    }

    @Override
    public PluginApiSpec getApiSpec() {
        // No API spec is supplied.
        return null;
    }

    @Override
    public AuthnApiPluginDescriptor getApiPluginDescriptor() {
        // The plugin is declared non-interactive, which matches lookupAuthN never writing to the
        // response or redirecting.
        return new AuthnApiPluginDescriptor.Builder().interactive(false).build();
    }

    @Override
    public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException {
        // This overload always throws, so only the overload taking inParameters produces a
        // response.
        throw new UnsupportedOperationException();
    }
}
