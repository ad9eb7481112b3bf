/*
 * Implements a two-step IdP authentication adapter around a Singularkey widget. On the first call,
 * lookupAuthN fetches an SDK token over HTTPS and builds a JSON "parameters" object from the
 * configured parameter table. It then renders a Velocity page that loads the widget, storing a
 * fresh CSRF token in session state. When the page posts back (form field pf.submit or the
 * submitFlowResult API action), the adapter checks the token for browser posts, parses the
 * flowResult JSON and copies known contract attributes into the adapter result. configure must run
 * before lookupAuthN, since every config field read there is null until then.
 */
package com.teltatec.adapter.idp;

import com.teltatec.access.ClientAccessor;
import com.teltatec.access.ConnectionAccessor;
import com.teltatec.adapter.idp.api.ActionSpec;
import com.teltatec.adapter.idp.api.StateSpec;
import com.teltatec.adapter.idp.util.PFTemplateExistsValidator;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;
import com.teltatec.sdk.api.authn.util.AuthnApiSupport;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.common.IDGenerator;
import org.sourceid.oauth20.domain.ParamValues;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.RadioGroupFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.HostnameValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.SessionStateSupport;

/**
 * One lookupAuthN serves both browser form posts and authentication API requests, telling them
 * apart through AuthnApiSupport.
 */
public class SingularkeyWidgetAdapter implements IdpAuthenticationAdapterV2, AuthnApiPlugin {

	/**
	 * These labels are both the GUI field names set in the constructor and the keys configure
	 * reads back, so each pair must stay identical.
	 */
	public static final String ARG_TEMPLATE_VARS = "template fields";
	public static final String VAR_NAME_FIELD = "Field Name";
	public static final String VAR_VALUE_FIELD = "Field Value";
	public static final String CONTRACT_INTERACTION_ID = "interactionId";
	public static final String CONTRACT_COMPANY_ID = "companyId";
	public static final String CONTRACT_CONNECTION_ID = "connectionId";
	public static final String CONTRACT_CONNECTOR_ID = "connectorId";
	public static final String CONTRACT_ID = "id";
	public static final String CONTRACT_CAPABILITY_NAME = "capabilityName";
	public static final String CONTRACT_FLOW_ID = "flowId";
	public static final String CONTRACT_SUCCESS = "success";
	public static final String CONTRACT_PARAMETERS = "parameters";
	public static final String CONTRACT_ADDITIONAL_PROPERTIES = "additionalProperties";
	public static final String FLOW_RESULT = "flowResult";
	public static final String CSRF_TOKEN_NAME = "cSRFToken";
	public static final String ARG_VELOCITY_TEMPLATE_NAME = "Velocity template name";
	public static final String ARG_ADAPTER_NAME = "Singularkey Widget Adapter";
	public static final String ARG_COMPANY_ID = "Company ID";
	public static final String ARG_FLOW_OR_POLICY_ID = "Flow or Policy ID";
	public static final String ARG_TYPE_OF_ID = "Type of ID";
	public static final String ARG_API_KEY = "API key";
	public static final String ARG_BASE_URL = "Base URL";
	public static final String ARG_JS_WIDGET_URL = "JS WIDGET URL";
	public static final String ARG_OUTGOING_PROPERTY_NAME = "OUTGOING PROPERTY NAME";
	public static final String ARG_OUTGOING_PROPERTY_TYPE = "OUTGOING PROPERTY TYPE";
	/**
	 * Compared case-insensitively with the radio options "Mapped", "Chained", "Tracked" and
	 * "Static", so "Mapped" matches MAPPED.
	 */
	public static final String ARG_OUTGOING_PROPERTY_TYPE_MAPPED = "MAPPED";
	public static final String ARG_OUTGOING_PROPERTY_TYPE_CHAINED = "CHAINED";
	public static final String ARG_OUTGOING_PROPERTY_TYPE_TRACKED = "TRACKED";
	public static final String ARG_OUTGOING_PROPERTY_TYPE_STATIC = "STATIC";
	public static final String ARG_OUTGOING_PROPERTY_VALUE = "OUTGOING PROPERTY VALUE";
	public static final String ARG_TABLE_SINGULARKEY_ITEMS = "SINGULAR KEY PARAMETERS";
	public static final String ARG_EXTPROPS = "INCLUDE EXTENDED PROPERTIES";
	public static final String ARG_PAR = "INCLUDE PUSHED AUTHN REQUESTS";

	public static final String ID_TYPE_FLOW = "Flow";
	public static final String ID_TYPE_POLICY = "Policy";

	// Velocity template parameter
	public static final String ARG_PAGE_TITLE = "Page title";

	// Field IDs for id type to give to API
	public static final String FLOW_ID_TYPE = "flowId";
	/**
	 * configure stores one of these two values, not the radio label, in typeOfId, and that value
	 * is what the template receives.
	 */
	public static final String POLICY_ID_TYPE = "policyId";

	// Debug
	public static final String ARG_DEBUG = "debug";

	// Contract
	public static final String attributeContractList[] = {
		  CONTRACT_INTERACTION_ID,
		  CONTRACT_COMPANY_ID,
		  CONTRACT_CONNECTION_ID,
		  CONTRACT_CONNECTOR_ID,
		  CONTRACT_ID,
		  CONTRACT_CAPABILITY_NAME,
		  CONTRACT_FLOW_ID,
		  CONTRACT_SUCCESS,
		  CONTRACT_ADDITIONAL_PROPERTIES,
		  CONTRACT_PARAMETERS
	};

	// Logger
	private final Log log = LogFactory.getLog(this.getClass());

	// Instance vars
	private final IdpAuthnAdapterDescriptor descriptor;

	// State support
	private final SessionStateSupport state = new SessionStateSupport();

	// Names of stuff
	private final String extPropKeyName = "extendedProperties";
	/**
	 * Key under which the signed request claims are nested in the parameters JSON when the PAR
	 * checkbox is on.
	 */
	private final String parKeyName = "signedreqattr";

	// Config values
	private String companyId;
	private String flowOrPolicyId;
	/**
	 * Holds "flowId" or "policyId" after configure, never the raw "Flow"/"Policy" choice.
	 */
	private String typeOfId;
	private String apiKey;
	private String urlBase;
	private String jsWidgetUrl;
	private String pageTitle;
	/**
	 * Set here as well as in configure, so apiSupport is usable even if a request arrives before
	 * configure has run.
	 */
	private AuthnApiSupport apiSupport = AuthnApiSupport.getDefault();
	/**
	 * Raw checkbox text. lookupAuthN passes it on only when it equals "true", and sends "false"
	 * otherwise.
	 */
	private String debug;
	private String velocityTemplate;
	/**
	 * Rows of name/value pairs copied straight into the Velocity context on each render.
	 */
	private Table templateVars;
	/**
	 * Rows of name/type/value used by buildSingularKeyInputSchema to build the JSON sent to the
	 * widget.
	 */
	private Table templateParams;
	private boolean includeExtendedProps;
	private boolean includePushedAuthReqs;

	/**
	 * Builds the configuration GUI and the attribute contract once per instance. The fields read
	 * in configure are not set here.
	 */
	public SingularkeyWidgetAdapter() {
		// Configuration GUI
		AdapterConfigurationGuiDescriptor configurationGuiDescriptor = new AdapterConfigurationGuiDescriptor(ARG_ADAPTER_NAME);
		// JSON parameters of singular key table
		TextFieldDescriptor outgoingPropertyName = new TextFieldDescriptor(ARG_OUTGOING_PROPERTY_NAME, "The name of the property as Singularkey knows it.");
		TextFieldDescriptor outgoingPropertyValue = new TextFieldDescriptor(ARG_OUTGOING_PROPERTY_VALUE, "The value of the property.  This can either be the name of the property as PingFederte knows it.  Or this is a static value.");
		// Options are title case, while the comparison constants are upper case.
		// buildSingularKeyInputSchema relies on equalsIgnoreCase to match them.
		String[] propertyTypeOptions = new String[] {"Mapped", "Chained", "Tracked", "Static"};
		RadioGroupFieldDescriptor outgoingPropertyType = new RadioGroupFieldDescriptor(ARG_OUTGOING_PROPERTY_TYPE, "Where to pull data from.  MAPPED is the policy incoming data mapped via the Options link in the tree."
				+ "  CHAINED is a chained attribute previous to this adapter in the policy tree.  TRACKED is a tracked parameter.  STATIC is simply sending static data.", propertyTypeOptions);
		// New rows default to Chained, meaning the value names an attribute from an earlier
		// adapter in the policy.
		outgoingPropertyType.setDefaultValue("Chained");
		List<FieldDescriptor> rowItems = new Vector<FieldDescriptor>();
		rowItems.add(outgoingPropertyName);
		rowItems.add(outgoingPropertyType);
		rowItems.add(outgoingPropertyValue);
		// Value map table
		TableDescriptor itemsMapTable = new TableDescriptor(
				ARG_TABLE_SINGULARKEY_ITEMS,
				"A table of items that are passed to Singularkey upon startup of a flow",
				rowItems
		);
		// The parameter table is registered before the plain fields, so it is part of the
		// descriptor ahead of them.
		configurationGuiDescriptor.addTable(itemsMapTable);
		// Company ID
		TextFieldDescriptor companyId = new TextFieldDescriptor(ARG_COMPANY_ID, "Singularkey company ID in which a flow will be triggered");
		companyId.addValidator(new RequiredFieldValidator());
		configurationGuiDescriptor.addField(companyId);
		// Flow ID
		TextFieldDescriptor flowOrPolicyId = new TextFieldDescriptor(ARG_FLOW_OR_POLICY_ID, "The ID of the target to trigger with the widget invocation");
		flowOrPolicyId.addValidator(new RequiredFieldValidator());
		configurationGuiDescriptor.addField(flowOrPolicyId);
		String[] radioOptions = {ID_TYPE_FLOW, ID_TYPE_POLICY};
		// No default is set. configure treats anything other than "Flow", including an unset
		// value, as a policy ID.
		RadioGroupFieldDescriptor radioField = new RadioGroupFieldDescriptor(ARG_TYPE_OF_ID, "The type of ID that is targeted to be triggered", radioOptions);
		configurationGuiDescriptor.addField(radioField);
		// API key
		TextFieldDescriptor apiKey = new TextFieldDescriptor(ARG_API_KEY, "Singularkey app API key");
		apiKey.addValidator(new RequiredFieldValidator());
		configurationGuiDescriptor.addField(apiKey);
		// Extended properties checkbox
		CheckBoxFieldDescriptor extProps = new CheckBoxFieldDescriptor(ARG_EXTPROPS, "If checked, an additional attribute, "+
				extPropKeyName+", will be sent containing the Extended Properties associated to the application being accessed.");
		configurationGuiDescriptor.addField(extProps);
		// PAR checkbox
		CheckBoxFieldDescriptor pars = new CheckBoxFieldDescriptor(ARG_PAR, "If checked, an additional attribute, "+
				parKeyName+", will be sent containing data associated to the Pushed Authentication Request that started this interaction.");
		configurationGuiDescriptor.addField(pars);
		// URL Base
		TextFieldDescriptor url = new TextFieldDescriptor(ARG_BASE_URL, "DNS name for your Singularkey tenant.  For Devportal use devapi.singularkey.com and for Sandbox use pingsandboxapi.singularkey.com");
		url.setDefaultValue("devapi.singularkey.com");
		url.addValidator(new HostnameValidator());
		url.addValidator(new RequiredFieldValidator());
		configurationGuiDescriptor.addAdvancedField(url);
		TextFieldDescriptor jsUrl = new TextFieldDescriptor(ARG_JS_WIDGET_URL, "The full URL of the Widget JS.  For Devportal use https://devsdk.singularkey.com/internal/latest/singularkey.js and for Sandbox user https://pingsandboxsdk.singularkey.com/latest/singularkey.js");
		jsUrl.setDefaultValue("https://devsdk.singularkey.com/internal/latest/singularkey.js");
		jsUrl.addValidator(new RequiredFieldValidator());
		configurationGuiDescriptor.addAdvancedField(jsUrl);
		// Template filename
		TextFieldDescriptor velocityTemplateName = new TextFieldDescriptor(ARG_VELOCITY_TEMPLATE_NAME, "The file name of the velocity template to render to load the widget in.");
		velocityTemplateName.setDefaultValue("singularkey.widget.adapter.html");
		velocityTemplateName.addValidator(new RequiredFieldValidator());
		// Checks at configuration time that the named template exists, so renderForm does not fail
		// on a missing file at login time.
		velocityTemplateName.addValidator(new PFTemplateExistsValidator());
		configurationGuiDescriptor.addAdvancedField(velocityTemplateName);
		// Widget page title
		TextFieldDescriptor pageTitle = new TextFieldDescriptor(ARG_PAGE_TITLE, "HTML page title for the widget page");
		pageTitle.setDefaultValue("PingFederate Singularkey Widget Adapter");
		configurationGuiDescriptor.addAdvancedField(pageTitle);
		// Debug checkbox
		CheckBoxFieldDescriptor debug = new CheckBoxFieldDescriptor(ARG_DEBUG, "Toggle debug javascript console output in the adapter HTML page on the client side, accessible via the browser developer tools.");
		configurationGuiDescriptor.addAdvancedField(debug);
		// Field/value velocity table
		TextFieldDescriptor varNameField = new TextFieldDescriptor(VAR_NAME_FIELD, "The name of the velocity variable");
		varNameField.addValidator(new RequiredFieldValidator());
		TextFieldDescriptor varValueField = new TextFieldDescriptor(VAR_VALUE_FIELD, "The value of the velocity variable to expand in the template");
		varValueField.addValidator(new RequiredFieldValidator());
		// Both columns are required, so every template variable row has a name and a value when
		// lookupAuthN copies it.
		List<FieldDescriptor> row = Arrays.<FieldDescriptor>asList(varNameField, varValueField);
		TableDescriptor fields = new TableDescriptor(ARG_TEMPLATE_VARS, "Variables to expand in the velocity template", row);
		configurationGuiDescriptor.addTable(fields);
		// The contract set comes from attributeContractList, the same array lookupAuthN walks when
		// copying result attributes. Adding a name there extends both the contract and the copy.
		Set<String> attributeContract = new HashSet<String>();
		Collections.addAll(attributeContract, attributeContractList);
		descriptor = new IdpAuthnAdapterDescriptor(this, ARG_ADAPTER_NAME, attributeContract, true, configurationGuiDescriptor, false);
	}

	/**
	 * Reads every setting into instance fields. Each read is independent, so the order of the
	 * steps does not matter.
	 */
	public void configure(Configuration config) {
		// API
		apiSupport = AuthnApiSupport.getDefault();
		// Debug
		debug = config.getFieldValue(ARG_DEBUG);
		// Velocity template
		velocityTemplate = config.getFieldValue(ARG_VELOCITY_TEMPLATE_NAME);
		// Velocity template title
		pageTitle = config.getFieldValue(ARG_PAGE_TITLE);
		// Company ID
		companyId = config.getFieldValue(ARG_COMPANY_ID);
		// Flow or Policy ID
		flowOrPolicyId = config.getFieldValue(ARG_FLOW_OR_POLICY_ID);
		// Type of ID
		String idKind = config.getFieldValue(ARG_TYPE_OF_ID);
		// Example: "Flow" gives "flowId". "Policy", null or any other text gives "policyId".
		typeOfId = ID_TYPE_FLOW.equals(idKind) ? FLOW_ID_TYPE : POLICY_ID_TYPE;
		// API key
		apiKey = config.getFieldValue(ARG_API_KEY);
		// URL Base
		urlBase = config.getFieldValue(ARG_BASE_URL);
		// Fields in velocity template
		templateVars = config.getTable(ARG_TEMPLATE_VARS);
		// Load JSON parameters for SK setup
		templateParams = config.getTable(ARG_TABLE_SINGULARKEY_ITEMS);
		// Extended props
		includeExtendedProps = config.getBooleanFieldValue(ARG_EXTPROPS);
		// Embedded widget URL
		jsWidgetUrl = config.getFieldValue(ARG_JS_WIDGET_URL);
		// PAR
		includePushedAuthReqs = config.getBooleanFieldValue(ARG_PAR);
	}

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return descriptor;
	}

	/**
	 * The first call renders the widget page and returns IN_PROGRESS. A later call carrying the
	 * flow result returns SUCCESS or FAILURE.
	 */
	@Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> inParameters) throws AuthnAdapterException {

		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		log.debug("Singularkey Widget adapter request received.");

		// Any request that is not a flow result submission renders or re-renders the page, unless
		// it is an API call with some other action.
		if (!isSubmitFlowResultRequest(request)) {
			// An API call naming an unknown action gets an INVALID_ACTION_ID error body and stays
			// IN_PROGRESS, so the flow can continue with a valid action.
			if (apiSupport.isApiRequest(request) && apiSupport.getActionId(request) != null) {
				log.debug("API action was received that is not handled by this adapter (" + apiSupport.getActionId(request) + ")");
				try {
					apiSupport.writeErrorResponse(request, response, CommonErrorSpec.INVALID_ACTION_ID.makeInstance());
				} catch (IOException e) {
					log.debug(e.getMessage());
					throw new AuthnAdapterException(e);
				}
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
				return authnAdapterResponse;
			}

			// From here on, every render makes one outbound call for an SDK token before any HTML
			// is written.
			log.debug("Rendering velocity template for " + typeOfId + " id " + flowOrPolicyId);

			// Velocity parameters
			Map<String, Object> velocityParameters = new HashMap<String,Object>(inParameters);

			// SDK token
			String skToken = getSDKToken();

			// Template variables
			for (Row row : templateVars.getRows()) {
				// Template variables are applied after inParameters were copied, so a variable
				// with the same name as an input parameter replaces it. The fixed keys below are
				// put afterwards, so a variable named "apiKey" would be overwritten by the
				// configured key.
				velocityParameters.put(row.getFieldValue(VAR_NAME_FIELD), row.getFieldValue(VAR_VALUE_FIELD));
			}

			// Debug flag and resume path
			velocityParameters.put("pingDebug", "true".equals(debug) ? debug : "false");
			// Passes through the resume path from the input parameters so the page can post back
			// to continue the same transaction.
			velocityParameters.put("resumePath",
					inParameters.get("com.teltatec.adapter.input.parameter.resume.path"));

			// Parameters for actual widget loading
			velocityParameters.put("skToken", skToken);
			velocityParameters.put("urlBase", urlBase);
			velocityParameters.put("companyId", companyId);
			velocityParameters.put("flowOrPolicyId", flowOrPolicyId);
			velocityParameters.put("typeOfId", typeOfId);
			velocityParameters.put("apiKey", apiKey);
			velocityParameters.put("singularkeyWidgetPageTitle", pageTitle);

			// The value is a JSON string, "{}" when no row resolves. The casts assume each input
			// parameter has the type shown.
			velocityParameters.put("parameters", this.buildSingularKeyInputSchema(
					(String) inParameters.get("com.teltatec.adapter.input.parameter.userid"),
					(Map<String, Object>) inParameters.get("com.teltatec.adapter.input.parameter.chained.attributes"),
					(Map<String, Collection<String>>) inParameters.get("com.teltatec.adapter.tracked.http.request.params"),
					(String) inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id"),
					(String) inParameters.get("com.teltatec.adapter.input.parameter.partner.entityid"),
					(Map<String, Object>) inParameters.get("com.teltatec.adapter.input.parameter.signed.request.claims")
			));

			// Put last among the widget settings, so a template variable with this name cannot
			// override the configured script URL.
			velocityParameters.put("jsWidgetUrl", jsWidgetUrl);

      // Render HTML
			renderForm(request, response, velocityParameters);

			// IN_PROGRESS keeps the transaction open until the page posts the flow result back.
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
			return authnAdapterResponse;
		}

		// Result submitted, build map of items
		log.info("Result submitted for " + typeOfId + " " + flowOrPolicyId);

		// Act on workflow's result
		String flowResultPayload = request.getParameter(FLOW_RESULT);
		// The payload may be null here. Null is not rejected until JSON parsing below.
		log.debug("Flow result payload " + flowResultPayload);

		// A browser post must carry the CSRF token of the page rendered in this session
		String postedToken = request.getParameter(CSRF_TOKEN_NAME);
		// Browser posts must echo the token stored by the latest renderForm call. A missing token,
		// a token from an older page, or no stored token all fail. API requests skip this check.
		if (!apiSupport.isApiRequest(request) && (postedToken == null || !postedToken.equals(state.getAttribute(CSRF_TOKEN_NAME, request, response)))) {
			log.error("The posted " + CSRF_TOKEN_NAME + " does not match the one of the rendered page.");
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
			return authnAdapterResponse;
		}

    // JSON parsing to process each contract attribute
    Map<String, Object> adapterOutput = new HashMap<String, Object>();
    try {
    	// A null payload becomes an empty string, which JSONObject rejects with JSONException, so
    	// a missing flowResult ends in FAILURE.
    	JSONObject flowResultJSON = new JSONObject(StringUtils.defaultString(flowResultPayload));
      for (String attribute : attributeContractList) {
      	// opt returns null only for absent keys. A JSON null value comes back as JSONObject.NULL
      	// and is stored as the text "null".
      	Object attributeValue = flowResultJSON.opt(attribute);
      	// We will skip the attribute if it has no value
      	if (attributeValue != null) {
      		log.debug("Processing contract attribute [" + attribute + "] and setting value in adapter contract with [" + attributeValue.toString() + "]");
      		// Every value is stored as a string, so a nested object such as parameters is stored
      		// as its JSON text and a boolean success as "true" or "false".
      		adapterOutput.put(attribute, attributeValue.toString());
      	} else {
          log.debug("Skipping contract attribute [" + attribute + "]. No value.");
          continue;
      	}
      }
    }
    catch (JSONException e) {
      log.error("The received JSON payload for " + FLOW_RESULT + " could not be parsed as valid JSON. " + e.getMessage());
      authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
      return authnAdapterResponse;
    }
    // Set the input payload as an attribute
    adapterOutput.put(FLOW_RESULT, flowResultPayload);
    authnAdapterResponse.setAttributeMap(adapterOutput);
    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
		return authnAdapterResponse;
	}

	/**
	 * API requests qualify only when their action ID is submitFlowResult. Browser requests qualify
	 * when the pf.submit parameter is present and not blank.
	 */
	private boolean isSubmitFlowResultRequest(HttpServletRequest req){
		if(apiSupport.isApiRequest(req)){
			return ActionSpec.SUBMIT_FLOW_RESULT.getId().equals(apiSupport.getActionId(req));
		}
		return StringUtils.isNotBlank(req.getParameter("pf.submit"));
	}

	/**
	 * Works on a copy, so the caller's map does not receive the token. Each render replaces the
	 * session token, which invalidates any earlier page's token.
	 */
	private void renderForm(HttpServletRequest request, HttpServletResponse response, Map<String, Object> parameters) throws AuthnAdapterException {
		Map<String,Object> params = new HashMap<>(parameters);
		String cSRFToken = IDGenerator.rndAlphaNumeric(20);
		// The token must be stored before rendering, because the posted value is later compared
		// against this stored copy.
		state.setAttribute(CSRF_TOKEN_NAME, cSRFToken, request, response, false);
		params.put(CSRF_TOKEN_NAME, cSRFToken);
		try {
			TemplateRendererUtil.render(request, response, velocityTemplate, params);
		} catch (TemplateRendererUtilException e) {
			throw new AuthnAdapterException(e);
		}
	}

	/**
	 * Logout is not supported. Any call ends in an exception.
	 */
	@Override
	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath) throws AuthnAdapterException {
		throw new AuthnAdapterException("This adapter does not support logout action");
	}

	@Override
	public Map<String, Object> getAdapterInfo() {
		// No adapter info map is provided.
		return null;
	}

	@Override
	@Deprecated
	public Map<?, ?> lookupAuthN(HttpServletRequest request, HttpServletResponse response, String partnerSpEntityId,
			AuthnPolicy authnPolicy, String resumePath) throws UnsupportedOperationException {
		// Only the map-based lookupAuthN is supported. This older signature always throws.
		throw new UnsupportedOperationException();
	}

	private String getSDKToken() throws AuthnAdapterException {
		String result = null;
		// Only HTTP 200 counts as success. Any other status, including other 2xx codes, becomes an
		// IOException.
		List<Integer> successCodes = List.of(HttpURLConnection.HTTP_OK);
		HttpURLConnection conn = null;
		try {
			URL url = new URL("https://" + urlBase + "/v1/company/" + companyId + "/sdkToken");
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("X-SK-API-Key", apiKey);
			if (!successCodes.contains(conn.getResponseCode())) {
				throw new IOException("The response code received from the server [" + conn.getResponseCode() + "] did not match any of the expected codes (" + successCodes + ")");
			}
			// The body is read with the platform default charset.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder responsePayload = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				responsePayload.append(line);
			}
			rd.close();
			result = responsePayload.toString();
		} catch (IOException e){
			log.error(e);
			throw new AuthnAdapterException(e);
		} finally { 
	    // Runs on both success and failure, so the connection is released even when the status
	    // check throws.
	    if(conn != null) {
	    	conn.disconnect();
	    }
		}
		return result;
	}

	/**
	 * Declares the single API state this adapter exposes, in which the client must submit a flow
	 * result.
	 */
	@Override
	public PluginApiSpec getApiSpec() {
		return new PluginApiSpec(List.of(StateSpec.FLOW_RESULT_REQUIRED));
	}

	/**
	 * Resolves each parameter table row by its type and collects the results into one JSON object.
	 * Rows that resolve to a null or blank value are skipped. A later row with the same name
	 * replaces an earlier one. Example: a row named email of type Chained with value mail, where
	 * the chained attribute mail is "a@b", gives {"email":"a@b"}.
	 */
	private String buildSingularKeyInputSchema(
			String mappedUserID,
			Map<String, Object> chainedAttrs,
			Map<String, Collection<String>> trackedAttrs,
			String clientId,
			String entityId,
			Map<String, Object> par)
	{
		JSONObject paramsObj = new JSONObject();
		try {
			List<Row> paramRows = templateParams.getRows();
			for (int i = 0; i < paramRows.size(); i++) {
				// Rows are read by the same field labels the constructor used for the table
				// columns.
				String localOutName = paramRows.get(i).getFieldValue(ARG_OUTGOING_PROPERTY_NAME);
				String localOutValue = paramRows.get(i).getFieldValue(ARG_OUTGOING_PROPERTY_VALUE);
				String localOutType = paramRows.get(i).getFieldValue(ARG_OUTGOING_PROPERTY_TYPE);
				String localOutValueResolved = null;
				// Mapped ignores the row's value and always sends the mapped user ID.
				if (ARG_OUTGOING_PROPERTY_TYPE_MAPPED.equalsIgnoreCase(localOutType)) {
					if (mappedUserID != null && mappedUserID.trim().length() > 0) {
						localOutValueResolved = mappedUserID;
						paramsObj.put(localOutName, localOutValueResolved);
					}
				} else if (ARG_OUTGOING_PROPERTY_TYPE_CHAINED.equalsIgnoreCase(localOutType)) {
					// The row value names a chained attribute, and each chained value is expected
					// to be an AttributeValue.
					AttributeValue innerStrAV = chainedAttrs == null ? null : (AttributeValue) chainedAttrs.get(localOutValue);
					if (innerStrAV != null) {
						String innerStr = innerStrAV.getValue();
						if (innerStr != null && innerStr.trim().length() > 0) {
							localOutValueResolved = innerStr;
							paramsObj.put(localOutName, localOutValueResolved);
						}
					}
				}	else if (ARG_OUTGOING_PROPERTY_TYPE_TRACKED.equalsIgnoreCase(localOutType)) {
					// The row value names a tracked request parameter. Only the first of its
					// values is sent.
					Collection<String> innerCol = trackedAttrs == null ? null : trackedAttrs.get(localOutValue);
					if (innerCol != null && !innerCol.isEmpty() && innerCol.size() > 0) {
						localOutValueResolved = innerCol.iterator().next();
						paramsObj.put(localOutName, localOutValueResolved);
					}
				} else if (ARG_OUTGOING_PROPERTY_TYPE_STATIC.equalsIgnoreCase(localOutType)) {
					// Static sends the row's own value text unchanged.
					if (localOutValue != null && localOutValue.trim().length() > 0) {
						localOutValueResolved = localOutValue;
						paramsObj.put(localOutName, localOutValueResolved);
					}
				} 
			} 
			// Add in the extended properties if specified in the config
			if (includeExtendedProps) {
				ClientAccessor clientAcc = new ClientAccessor();
				ConnectionAccessor connAcc = new ConnectionAccessor();
				Map<String, ParamValues> clientExtendedProps = clientAcc.getExtendedProperties(clientId);
				Map<String, ParamValues> connectionExtendedProps = connAcc.getSpConnectionExtendedProperties(entityId);
				Map<String, ParamValues> processingExtendedProps = null;
				// Was there anything found
				if (clientExtendedProps.size() > 0 || connectionExtendedProps.size() > 0) {
					// Favor the client's extended props over the connection's
					if (clientExtendedProps.size() > 0) {
						processingExtendedProps = clientExtendedProps;
					} else if (connectionExtendedProps.size() > 0) {
						processingExtendedProps = connectionExtendedProps;
					}
					if (processingExtendedProps.size() > 0) {
						JSONArray finalArray = new JSONArray();
						// Each property becomes its own one-key object in the array. Example: dept
						// with one value and roles with values a and b give
						// [{"dept":"x"},{"roles":["a","b"]}]. A property with zero values takes
						// the multi-value branch and yields an empty array.
						for(Map.Entry<String, ParamValues> entry : processingExtendedProps.entrySet()) {
							String entryKey = entry.getKey();
							ParamValues entryParamValues = entry.getValue();
							List<String> entryParamValuesList = entryParamValues.getElements();
							int entryParamValuesListSize = entryParamValuesList.size();
							JSONObject localStore = new JSONObject();
							// Is it a single or multi valued param
							if (entryParamValuesListSize == 1) {
								String value = entryParamValuesList.get(0);
								localStore.put(entryKey, value);
								finalArray.put(localStore);
							} else {
								JSONArray innerArray = new JSONArray();
								for (int i = 0; i < entryParamValuesListSize; i++) {
									String value = entryParamValuesList.get(i);
									innerArray.put(value);
								}
								localStore.put(entryKey, innerArray);
								finalArray.put(localStore);
							}
						}
						paramsObj.put(extPropKeyName,finalArray);
					} 
				} 
			} 
			// All signed request claims are nested as one JSON object, and only when at least one
			// claim is present.
			if (includePushedAuthReqs) {
				if (par != null && par.size() > 0) {
					log.debug("SingularkeyWidgetAdapter :: buildSingularKeyInputSchema :: in includePushedAuthReqs :: par.size() :: " + String.valueOf(par.size()));
					JSONObject json = new JSONObject(par);
					paramsObj.put(parKeyName,json);
				}
			} 
		} catch (Exception e) {
			// Any exception stops further building, and the method still returns whatever was
			// added before the failure.
			log.debug("SingularkeyWidgetAdapter :: buildSingularKeyInputSchema :: Excpetion e");
			e.printStackTrace();
		}
		log.debug("SingularkeyWidgetAdapter :: buildSingularKeyInputSchema :: paramsObj :: " + paramsObj.toString());
		// Always returns valid JSON text, at least "{}".
		return paramsObj.toString();
	}
}
