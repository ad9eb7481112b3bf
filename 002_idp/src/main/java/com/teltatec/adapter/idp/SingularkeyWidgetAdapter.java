/*
 * Runs an identity-provider authentication step that serves a browser page embedding a remote
 * widget and takes the widget's JSON flow result as the authentication outcome. The constructor
 * builds the admin configuration screen and the attribute contract. configure copies the saved
 * settings into instance fields that lookupAuthN reads on every request. On a first request,
 * lookupAuthN fetches an SDK token over HTTPS, merges the template variables and settings, stores
 * a fresh CSRF token in session state, renders the template and returns IN_PROGRESS. When the page
 * posts back, or an API client submits the flow-result action, lookupAuthN copies each contract
 * attribute out of the JSON and ends in SUCCESS or FAILURE.
 */
package com.teltatec.adapter.idp;

import com.teltatec.adapter.idp.api.ActionSpec;
import com.teltatec.adapter.idp.api.StateSpec;
import com.teltatec.adapter.idp.util.MyAction;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.common.IDGenerator;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.conf.Table;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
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

public class SingularkeyWidgetAdapter implements
    IdpAuthenticationAdapterV2,
    AuthnApiPlugin
{

    /**
     * Name of the configuration table whose rows become extra template variables; configure reads
     * the table by this exact string.
     */
    public static final String ARG_TEMPLATE_VARS = "template fields";

    /**
     * Column names of each template-variable row; lookupAuthN reads both columns of every row by
     * these keys.
     */
    public static final String VAR_NAME_FIELD = "Field Name";
    public static final String VAR_VALUE_FIELD = "Field Value";

    /**
     * Attribute contract keys; lookupAuthN reads each one from the flow-result JSON under the same
     * name.
     */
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

    /**
     * Request parameter holding the posted JSON result; the raw string is also placed in the
     * output map under this key.
     */
    public static final String FLOW_RESULT = "flowResult";

    /**
     * Used both as the session attribute name and as the form parameter name, so the rendered
     * template must post the token back under exactly this name.
     */
    public static final String CSRF_TOKEN_NAME = "cSRFToken";

    /**
     * Labels of the configuration fields; configure reads saved values by these strings, so
     * changing one changes which stored value is found.
     */
    public static final String ARG_VELOCITY_TEMPLATE_NAME = "Velocity template name";
    public static final String ARG_ADAPTER_NAME = "Singularkey Widget Adapter";
    public static final String ARG_COMPANY_ID = "Company ID";
    public static final String ARG_FLOW_OR_POLICY_ID = "Flow or Policy ID";
    public static final String ARG_TYPE_OF_ID = "Type of ID";
    public static final String ARG_API_KEY = "API key";
    public static final String ARG_BASE_URL = "Base URL";
    /**
     * Radio-button labels shown to the admin; configure maps them to the flowId/policyId values
     * below, which are what the template receives.
     */
    public static final String ID_TYPE_FLOW = "Flow";
    public static final String ID_TYPE_POLICY = "Policy";
    public static final String ARG_PAGE_TITLE = "Page title";
    public static final String FLOW_ID_TYPE = "flowId";
    public static final String POLICY_ID_TYPE = "policyId";
    public static final String ARG_DEBUG = "debug";
    
    /**
     * lookupAuthN iterates this array to build the output map and the constructor copies it into
     * the contract set, so adding a key here also makes it required in every flow result.
     */
    public static final String[] attributeContractList = {
        CONTRACT_INTERACTION_ID,
        CONTRACT_COMPANY_ID,
        CONTRACT_CONNECTION_ID,
        CONTRACT_CONNECTOR_ID,
        CONTRACT_ID,
        CONTRACT_CAPABILITY_NAME,
        CONTRACT_FLOW_ID,
        CONTRACT_SUCCESS,
        CONTRACT_PARAMETERS,
        CONTRACT_ADDITIONAL_PROPERTIES
    };

    private final Log log = LogFactory.getLog(getClass());

    private final IdpAuthnAdapterDescriptor descriptor;

    /**
     * Session-scoped store that carries the CSRF token from the rendered page to the later post.
     */
    private final SessionStateSupport state = new SessionStateSupport();

    /**
     * Written by configure and read on every later request; they hold no per-user data.
     */
    private String companyId;
    private String flowOrPolicyId;
    private String typeOfId;
    private String apiKey;
    private String urlBase;
    private String pageTitle;
    /**
     * Also reassigned in configure, so the value used at request time is the one fetched there.
     */
    private AuthnApiSupport apiSupport = AuthnApiSupport.getDefault();

    /**
     * Raw checkbox value; only the exact string "true" turns on client-side debug output.
     */
    private String debug;
    private String velocityTemplate;

    /**
     * Rows of name/value pairs merged into the template parameters on each render.
     */
    private Table templateVars;

    /**
     * Builds the admin GUI: required company, target ID and API key fields, a flow/policy radio
     * group, advanced host, template, title and debug fields, an action, and a two-column
     * variables table.
     */
    public SingularkeyWidgetAdapter() {
        AdapterConfigurationGuiDescriptor configurationGuiDescriptor = new AdapterConfigurationGuiDescriptor(
            ARG_ADAPTER_NAME);

        //ADAPTER CONFIG
        TextFieldDescriptor companyId = new TextFieldDescriptor(
            ARG_COMPANY_ID,
            "Singularkey company ID in which a flow will be triggered"
        );
        companyId.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(companyId);

        TextFieldDescriptor flowOrPolicyId = new TextFieldDescriptor(
            ARG_FLOW_OR_POLICY_ID,
            "The ID of the target to trigger with the widget invocation"
        );
        flowOrPolicyId.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(flowOrPolicyId);

        String[] radioOptions = new String[]{
        	ID_TYPE_FLOW,
        	ID_TYPE_POLICY
        };
        RadioGroupFieldDescriptor radioField = new RadioGroupFieldDescriptor(
            ARG_TYPE_OF_ID,
            "The type of ID that is targeted to be triggered",
            radioOptions
        );
        configurationGuiDescriptor.addField(radioField);
        
        TextFieldDescriptor apiKey = new TextFieldDescriptor(
            ARG_API_KEY,
            "Singularkey app API key"
        );
        apiKey.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(apiKey);
				
		TextFieldDescriptor url = new TextFieldDescriptor(
			ARG_BASE_URL,
			"DNS name for your Singularkey tenant"
		);
		// Default tenant host; the HostnameValidator below checks that the value is a host name,
		// not a full URL, because getSDKToken prepends the scheme itself.
		url.setDefaultValue("devapi.singularkey.com");
		url.addValidator(new HostnameValidator());
		url.addValidator(new RequiredFieldValidator());
		configurationGuiDescriptor.addAdvancedField(url);

        //ADVANCED CONFIGURATION
        TextFieldDescriptor velocityTemplateName = new TextFieldDescriptor(
            ARG_VELOCITY_TEMPLATE_NAME,
            "The file name of the velocity template to render to load the widget in."
        );
        velocityTemplateName.setDefaultValue("singularkey.widget.adapter.html");
        velocityTemplateName.addValidator(new RequiredFieldValidator());
        velocityTemplateName.addValidator(new PFTemplateExistsValidator());
        configurationGuiDescriptor.addAdvancedField(velocityTemplateName);

        TextFieldDescriptor pageTitle = new TextFieldDescriptor(
            ARG_PAGE_TITLE,
            "HTML page title for the widget page"
        );
        pageTitle.setDefaultValue("PingFederate Singularkey Widget Adapter");
        configurationGuiDescriptor.addAdvancedField(pageTitle);

        CheckBoxFieldDescriptor debug = new CheckBoxFieldDescriptor(
            ARG_DEBUG,
            "Toggle debug javascript console output in the adapter HTML page on the client side, accessible via the browser developer tools."
        );
        configurationGuiDescriptor.addAdvancedField(debug);

        ActionDescriptor actionDescriptor = new ActionDescriptor("The action", "Do it!",
            new MyAction());
        configurationGuiDescriptor.addAction(actionDescriptor);

        TextFieldDescriptor varNameField = new TextFieldDescriptor(VAR_NAME_FIELD,
            "The name of the velocity variable");
        varNameField.addValidator(new RequiredFieldValidator());
        TextFieldDescriptor varValueField = new TextFieldDescriptor(VAR_VALUE_FIELD,
            "The value of the velocity variable to expand in the template");
        varValueField.addValidator(new RequiredFieldValidator());
        // Both columns carry a required validator, so every saved row has a name and a value.
        List<FieldDescriptor> row = Arrays.asList(varNameField, varValueField);
        TableDescriptor fields = new TableDescriptor(ARG_TEMPLATE_VARS, "Variables to expand in the velocity template", row);
        configurationGuiDescriptor.addTable(fields);

        // A set removes duplicate keys; the order of the array does not matter here.
        Set<String> attributeContract = new HashSet<>();
        Collections.addAll(attributeContract, attributeContractList);

        descriptor = new IdpAuthnAdapterDescriptor(this,
            ARG_ADAPTER_NAME,
            attributeContract,
            true,
            configurationGuiDescriptor,
            false);
    }
    
    public void configure(Configuration config){
        apiSupport = AuthnApiSupport.getDefault();
        debug = config.getFieldValue(ARG_DEBUG);
        velocityTemplate = config.getFieldValue(ARG_VELOCITY_TEMPLATE_NAME);
        pageTitle = config.getFieldValue(ARG_PAGE_TITLE);
        companyId = config.getFieldValue(ARG_COMPANY_ID);
        flowOrPolicyId = config.getFieldValue(ARG_FLOW_OR_POLICY_ID);
        String idKind = config.getFieldValue(ARG_TYPE_OF_ID);
        // Any value other than the exact label "Flow", including null, maps to policyId; for
        // example "Flow" gives "flowId" and "Policy" gives "policyId".
        typeOfId = ID_TYPE_FLOW.equals(idKind) ? FLOW_ID_TYPE : POLICY_ID_TYPE;
        apiKey = config.getFieldValue(ARG_API_KEY);
        urlBase = config.getFieldValue(ARG_BASE_URL);
        templateVars = config.getTable(ARG_TEMPLATE_VARS);
    }
    
    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        return descriptor;
    }

    @Override
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest request,
        HttpServletResponse response, Map<String, Object> inParameters) throws AuthnAdapterException
    {
        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
        log.debug("Singularkey Widget adapter request received.");

        // Chooses between processing a posted result and rendering the widget page; see
        // isSubmitFlowResultRequest for how a post is recognised.
        if (isSubmitFlowResultRequest(request)) {
            log.info("Result submitted for " + typeOfId + " " + flowOrPolicyId);
            String flowResultPayload = request.getParameter(FLOW_RESULT);
            log.debug("Flow result payload " + flowResultPayload);
            // A browser post must carry the CSRF token of the page rendered in this session
            String postedToken = request.getParameter(CSRF_TOKEN_NAME);
            // API requests skip the check; a browser post fails if its token is missing or differs
            // from the one renderForm last stored in this session.
            if (!apiSupport.isApiRequest(request) && (postedToken == null || !postedToken.equals(state.getAttribute(CSRF_TOKEN_NAME, request, response)))) {
                log.error("The posted " + CSRF_TOKEN_NAME + " does not match the one of the rendered page.");
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
                return authnAdapterResponse;
            }
            Map<String, Object> adapterOutput = new HashMap<>();
            try {
				// A null payload becomes an empty string, which org.json rejects with
				// JSONException, so a post without flowResult ends in FAILURE.
				JSONObject flowResultJSON = new JSONObject(StringUtils.defaultString(flowResultPayload));
				for (String attribute : attributeContractList) {
					// JSONObject.get throws JSONException for a missing key, so a payload lacking
					// any contract attribute, for example no "parameters", fails the whole result;
					// nested objects are stored as JSON objects, not strings.
					adapterOutput.put(attribute, flowResultJSON.get(attribute));
				}
            } catch (JSONException e) {
				log.error("The received JSON payload for " + FLOW_RESULT + " could not be parsed as valid JSON. " + e.getMessage());
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				return authnAdapterResponse;
            }
            // The raw payload is added after parsing succeeds, under a key that is not part of the
            // attribute contract.
            adapterOutput.put(FLOW_RESULT, flowResultPayload);
            // Populate adapter attributes into the AuthnAdapterResponse
            authnAdapterResponse.setAttributeMap(adapterOutput);
            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
        } else {
            // An API request naming an action other than flow-result submission gets an
            // invalid-action error body; an API request with no action ID falls through and gets
            // the rendered page.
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
            log.debug("Rendering velocity template for " + typeOfId + " id " + flowOrPolicyId);
            // Copies the incoming parameters so later puts do not change the caller's map.
            Map<String, Object> velocityParameters = new HashMap<>(inParameters);
            // Fetched before anything is rendered; if the call fails an AuthnAdapterException is
            // thrown and no page is written.
            String skToken = getSDKToken();
            // Row values override same-named incoming parameters but are themselves overridden by
            // the fixed keys put below; for example a row named "companyId" is replaced by the
            // configured company ID.
            for (Row row : templateVars.getRows()) {
                velocityParameters.put(row.getFieldValue(VAR_NAME_FIELD), row.getFieldValue(VAR_VALUE_FIELD));
            }
            // Yields "true" only when the checkbox value is "true"; null or anything else becomes
            // "false".
            velocityParameters.put("pingDebug", "true".equals(debug) ? debug : "false");
            velocityParameters.put("resumePath", inParameters.get("com.teltatec.adapter.input.parameter.resume.path"));
            velocityParameters.put("skToken", skToken);
            velocityParameters.put("urlBase", urlBase);
            velocityParameters.put("companyId", companyId);
            velocityParameters.put("flowOrPolicyId", flowOrPolicyId);
            velocityParameters.put("typeOfId", typeOfId);
            velocityParameters.put("apiKey", apiKey);
            velocityParameters.put("singularkeyWidgetPageTitle", pageTitle);

            renderForm(request, response, velocityParameters);

            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
        }
        return authnAdapterResponse;
    }

    /**
     * API requests match on the action ID of the flow-result submission; browser requests count as
     * submissions when the pf.submit parameter is present and not blank.
     */
    private boolean isSubmitFlowResultRequest(HttpServletRequest req) {
        if (apiSupport.isApiRequest(req)) {
            return ActionSpec.SUBMIT_FLOW_RESULT.getId().equals(apiSupport.getActionId(req));
        } else {
            return StringUtils.isNotBlank(req.getParameter("pf.submit"));
        }
    }

    /**
     * Each render stores a new token and overwrites the previous one, so only the most recently
     * rendered page in a session can post a browser result.
     */
    private void renderForm(HttpServletRequest request, HttpServletResponse response, Map<String, Object> parameters)
        throws AuthnAdapterException
    {
        Map<String, Object> params = new HashMap<>(parameters);

        // 20 random alphanumeric characters, stored in session state and also passed to the
        // template.
        String cSRFToken = IDGenerator.rndAlphaNumeric(20);
        state.setAttribute(CSRF_TOKEN_NAME, cSRFToken, request, response, false);
        params.put(CSRF_TOKEN_NAME, cSRFToken);

        try {
            // Template failures are wrapped in AuthnAdapterException so the caller sees the
            // adapter's own exception type.
            TemplateRendererUtil.render(request, response, velocityTemplate, params);
        } catch (TemplateRendererUtilException e) {
            throw new AuthnAdapterException(e);
        }
    }

    @Override
    public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath) throws AuthnAdapterException {
        // Not Supported
        throw new AuthnAdapterException("This adapter does not support logout action");
    }

    @Override
    public Map<String, Object> getAdapterInfo() {
        return null;
    }

    // Unsupported
    @Deprecated
    public Map<?, ?> lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    
    private String getSDKToken() throws AuthnAdapterException {
    	String result = null;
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
		    // Only HTTP 200 is accepted; any other code, for example 401 or 201, raises an
		    // IOException that the catch below wraps.
		    if (! successCodes.contains(conn.getResponseCode())) {
				throw new IOException("The response code received from the server [" + conn.getResponseCode() + "] did not match any of the expected codes (" + successCodes + ")");
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder responsePayload = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				responsePayload.append(line);
			}
			rd.close();
			result = responsePayload.toString();
		} catch (IOException e) {
		    // Logging and wrapping here means a network, status or read failure reaches
		    // lookupAuthN as an AuthnAdapterException.
		    log.error(e);
		    throw new AuthnAdapterException(e);
		} finally {
		    // Runs on both the success and the failure path, releasing the connection whether or
		    // not the body was read.
		    if(conn != null) {
		        conn.disconnect(); 
		    }
		}
		return result;
    }

	@Override
	public PluginApiSpec getApiSpec() {
        // Declares the single API state in which a client is expected to submit the flow result.
        return new PluginApiSpec(List.of(StateSpec.FLOW_RESULT_REQUIRED));
	}
}
