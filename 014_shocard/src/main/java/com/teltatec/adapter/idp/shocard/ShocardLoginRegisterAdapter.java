/*
 * Runs a browser sign-in and sign-up flow in which the user scans one of two QR codes with a
 * mobile identity app, and the result arrives at this adapter through shared session state. A
 * first visit creates a SessionData with separate login and registration session IDs, stores its
 * web session ID in the browser session, registers the SessionData with the session manager, and
 * renders a form holding both QR codes. Later form posts are sorted by their pf.submit or
 * pf.cancel value: login looks up the shared ID through the REST client, registration gathers the
 * configured claims and runs a verification, and a final claim-view post settles the result. The
 * two HTTP handlers registered in configure share the same session manager, which is how shared
 * claims reach the certification maps read here. configure must run before lookupAuthN, because it
 * builds the session manager, the accessor, the REST data and the registration key list.
 */
package com.teltatec.adapter.idp.shocard;

import com.teltatec.access.PingOneEnvironmentAccessor;
import com.teltatec.adapter.idp.shocard.config.ShocardRegisterAction;
import com.teltatec.adapter.idp.shocard.data.RestClientApiData;
import com.teltatec.adapter.idp.shocard.data.SessionData;
import com.teltatec.adapter.idp.shocard.data.VerifyData;
import com.teltatec.adapter.idp.shocard.handler.ShocardMessageHandler;
import com.teltatec.adapter.idp.shocard.handler.ShocardVerifyStatusHandler;
import com.teltatec.adapter.idp.shocard.util.GenerateQRCode;
import com.teltatec.adapter.idp.shocard.util.OkHttpRestClient;
import com.teltatec.adapter.idp.shocard.util.ShocardAppInstance;
import com.teltatec.adapter.idp.shocard.verify.VerifyUser;
import com.teltatec.did.sdk.client.DistributedIdClient;
import com.teltatec.did.sdk.client.service.model.ApplicationInstance;
import com.teltatec.did.sdk.types.Request;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.AuthnApiPluginDescriptor;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;
import com.teltatec.sdk.api.authn.util.AuthnApiSupport;
import com.teltatec.sdk.locale.LanguagePackMessages;
import com.teltatec.sdk.locale.LocaleUtil;
import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Row;
import org.sourceid.saml20.adapter.gui.AbstractSelectionFieldDescriptor;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.PingOneEnvironmentFieldDescriptor;
import org.sourceid.saml20.adapter.gui.SelectFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.KeyValueStateSupport;
import org.sourceid.saml20.adapter.state.SessionStateSupport;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

/**
 * Fields set in configure are shared by every request this adapter serves, so per-user progress is
 * never kept in fields; it lives in the session manager, keyed by the IDs in SessionData, and in
 * browser session attributes.
 */
public class ShocardLoginRegisterAdapter implements IdpAuthenticationAdapterV2, AuthnApiPlugin {
	private static final Logger logger = LogManager.getLogger(ShocardLoginRegisterAdapter.class);
	/**
	 * Used only by renderResponse, to choose between an API reply and the HTML form.
	 */
	private AuthnApiSupport apiSupport;

	{
		// Instance initializer, so the default support object exists before the constructor runs.
		apiSupport = AuthnApiSupport.getDefault();
	}

	/**
	 * Built once in the constructor; holds the GUI configuration and the single-attribute
	 * contract.
	 */
	private final IdpAuthnAdapterDescriptor descriptor;

	private Configuration configuration;

	/**
	 * The only attribute in the contract. It is also the key under which the shared ID is put in
	 * attribute maps and read back in the claim-view step.
	 */
	private static final String USERNAME = "shocard_id";

	/**
	 * Names of the configuration table and its columns; configure joins the type column and the
	 * claim-name column of each row into one registration key.
	 */
	private static final String REGISTER_TABLE_NAME_FIELD = "Register ShoCard Attributes";
	private static final String ENABLE_REGISTRATION_NAME_FIELD = "Enable Registration";
	private static final String REGISTER_SHOCARD_KEY_NAME_FIELD = "ShoCard Attribute Name";
	private static final String REGISTER_ADAPTER_ATTRIBUTE_NAME_FIELD = "Adapter Attribute Name";
	private static final String SHOCARD_TYPE_KEY_NAME_FIELD = "ShoCard Type";
	public static final String PINGONE_CONNECTION_NAME_FIELD = "PingOne Connection";
	private static final String LOGIN_FORM_TEMPLATE_NAME_FIELD = "HTML Form Template Name";
	private static final String DISPLAY_CLAIM_VERIFICATION_NAME_FIELD = "Display Claim Verification Form";
	public static final String PINGONE_POPULATION_ID = "PingOne Identity Population ID";
	/**
	 * Key in the key-value store under which the application instance is cached as JSON; the
	 * message handler receives the same key so it reads the same entry.
	 */
	public static final String SHOCARD_APP_INSTANCE_KEY_NAME = "ShocardApplicationInstance";
	public static final String VIEW_CLAIMS_TEMPLATE_NAME_FIELD = "View Shared Claims HTML Form Name";
	public static final String PINGONE_AUTHORITATIVE_IDP_NAME_FIELD = "Authoritative Identity Provider ID";

	private PingOneEnvironmentAccessor pingOneEnvironmentAccessor;
	private PFShocardSessionManager sessionManager;
	/**
	 * One store instance is handed to the register action in the constructor and to the session
	 * manager in configure, so all of them see the same cached application instance.
	 */
	private KeyValueStateSupport kvs = new KeyValueStateSupport();
	private String p1ApiBaseURL = "";
	private Boolean isRegistrationEnabled = false;
	/**
	 * Each entry has the form "<card type>-><claim name>", for example "U.S. Passport->Birth
	 * Date". The entries are sent as requested_keys in the registration request and are used as
	 * lookup keys into the returned certification map.
	 */
	private List<String> registerKeyList = null;
	private Boolean displayClaimForm = false;
	private RestClientApiData restClientApiData;
	private String populationId = "";
	private String pingOneIdentityProviderId = "";

	/**
	 * Values the form posts in pf.submit; getFormRequestType maps them to the switch cases in
	 * lookupAuthN.
	 */
	private static final String FORM_REQUEST_LOGIN = "login";
	private static final String FORM_REQUEST_REGISTER_PROCEED = "register_proceed";
	private static final String FORM_REQUEST_LOGIN_PROCEED = "login_proceed";
	private static final String FORM_REQUEST_LOGIN_CANCEL = "login_cancel";
	private static final String FORM_REQUEST_ERROR = "error";
	private static final String FORM_REQUEST_VIEWED_CLAIMS = "claim_view";

	/**
	 * Session attribute that carries the attribute map from registerUser to the later claim-view
	 * post.
	 */
	private static final String REGISTER_ATTRIBUTES_SESSION_NAME = "registerAttributeMap";

	/**
	 * Builds the configuration screen: connection, population ID, authoritative IdP ID, template
	 * names, two checkboxes and the registration table. It also adds an action button and declares
	 * shocard_id as the one contract attribute.
	 */
	public ShocardLoginRegisterAdapter() {
		PingOneEnvironmentFieldDescriptor p1Field = new PingOneEnvironmentFieldDescriptor(
				PINGONE_CONNECTION_NAME_FIELD, "");
		TextFieldDescriptor populationIdField = new TextFieldDescriptor(PINGONE_POPULATION_ID, "");
		populationIdField.addValidator(new RequiredFieldValidator());

		TextFieldDescriptor authoritativeIdpDescriptor = new TextFieldDescriptor(PINGONE_AUTHORITATIVE_IDP_NAME_FIELD,
				"ID of this IDP in your PingOne environment.");
		// Each option uses the same text as its label and its value, so the stored type is the
		// label itself, and that label becomes the prefix of each registration key.
		List cardTypeList = new ArrayList<AbstractSelectionFieldDescriptor.OptionValue>();
		cardTypeList.add(new AbstractSelectionFieldDescriptor.OptionValue("Profile ShoCard", "Profile ShoCard"));
		cardTypeList
				.add(new AbstractSelectionFieldDescriptor.OptionValue("U.S. Driver License", "U.S. Driver License"));
		cardTypeList.add(new AbstractSelectionFieldDescriptor.OptionValue("U.S. Passport", "U.S. Passport"));

		SelectFieldDescriptor shocardTypeSelectField = new SelectFieldDescriptor(SHOCARD_TYPE_KEY_NAME_FIELD, "",
				cardTypeList);
		TableDescriptor registerKeyTable = new TableDescriptor(REGISTER_TABLE_NAME_FIELD, "");
		registerKeyTable.addRowField(shocardTypeSelectField);
		registerKeyTable.addRowField(new TextFieldDescriptor(REGISTER_SHOCARD_KEY_NAME_FIELD, ""));
		registerKeyTable.addRowField(new TextFieldDescriptor(REGISTER_ADAPTER_ATTRIBUTE_NAME_FIELD, ""));

		TextFieldDescriptor loginFormTemplateConfig = new TextFieldDescriptor(LOGIN_FORM_TEMPLATE_NAME_FIELD,
				"HTML Login template (in <pf_home>/server/default/conf/template) to render for form submission. The default value is shocard.form.template.html.");
		loginFormTemplateConfig.setDefaultValue("shocard.form.template.html");
		loginFormTemplateConfig.addValidator(new RequiredFieldValidator());

		TextFieldDescriptor viewClaimsTemplateConfig = new TextFieldDescriptor(VIEW_CLAIMS_TEMPLATE_NAME_FIELD, "");
		viewClaimsTemplateConfig.setDefaultValue("shocard.shared.claims.html");

		CheckBoxFieldDescriptor displayClaimVerificationCheckBox = new CheckBoxFieldDescriptor(
				DISPLAY_CLAIM_VERIFICATION_NAME_FIELD, "");
		displayClaimVerificationCheckBox.setDefaultValue(true);

		CheckBoxFieldDescriptor enableRegistrationCheckBox = new CheckBoxFieldDescriptor(ENABLE_REGISTRATION_NAME_FIELD,
				"Enable Registration via shocard (Ensure to configure a Local Identity Policy).");
		enableRegistrationCheckBox.setDefaultValue(true);

		AdapterConfigurationGuiDescriptor configurationGuiDescriptor = new AdapterConfigurationGuiDescriptor(
				"Shocard Login Adapter 1.0");

		configurationGuiDescriptor.addField(p1Field);
		configurationGuiDescriptor.addField(populationIdField);
		configurationGuiDescriptor.addField(authoritativeIdpDescriptor);
		configurationGuiDescriptor.addField(loginFormTemplateConfig);
		configurationGuiDescriptor.addField(enableRegistrationCheckBox);
		configurationGuiDescriptor.addField(displayClaimVerificationCheckBox);
		configurationGuiDescriptor.addField(viewClaimsTemplateConfig);
		configurationGuiDescriptor.addTable(registerKeyTable);

		// The register action gets the same key-value store that getShocardApplicationInstance
		// later reads.
		ActionDescriptor actionDescriptor = new ActionDescriptor("Register Shocard Application",
				"Register this adapter with the ID Routing Service.", new ShocardRegisterAction(kvs));
		configurationGuiDescriptor.addAction(actionDescriptor);

		Set<String> attributeContract = new HashSet<String>();
		attributeContract.add(USERNAME);

		descriptor = new IdpAuthnAdapterDescriptor(this, "Shocard Login Adapter", attributeContract, true,
				configurationGuiDescriptor, false);

	}

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return descriptor;
	}

	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp,
			String resumePath) throws AuthnAdapterException, IOException {
		return true;
	}

	/**
	 * Order matters here. The session manager is built first because registerHandlers passes it to
	 * the message handler, and configuration is assigned last, so the render methods, which read
	 * template names from it, work only after configure has finished.
	 */
	public void configure(Configuration configuration) {

		this.sessionManager = new PFShocardSessionManager(kvs);
		String connFieldValue = configuration.getFieldValue(PINGONE_CONNECTION_NAME_FIELD);

		// accessor for PingOneEnvironment
		this.pingOneEnvironmentAccessor = new PingOneEnvironmentAccessor(connFieldValue);
		this.populationId = configuration.getFieldValue(PINGONE_POPULATION_ID);
		this.pingOneIdentityProviderId = configuration.getFieldValue(PINGONE_AUTHORITATIVE_IDP_NAME_FIELD);

		String accessToken = "";

		// If the access token cannot be fetched, the error is only logged and restClientApiData
		// keeps whatever value it had before. Login and registration refresh the token again
		// before each REST call.
		try {
			accessToken = pingOneEnvironmentAccessor.getAccessToken();
			restClientApiData = new RestClientApiData(pingOneEnvironmentAccessor.getManagementEndpoint() + "/v1/",
					pingOneEnvironmentAccessor.getEnvironmentId(), "", populationId, pingOneIdentityProviderId,
					accessToken);
		} catch (IOException e) {
			logger.error(e);
		}

		// The same base URL as the REST data. It is used to build the DistributedIdClient and to
		// create a new application instance.
		this.p1ApiBaseURL = pingOneEnvironmentAccessor.getManagementEndpoint() + "/v1/";
		this.isRegistrationEnabled = configuration.getBooleanFieldValue(ENABLE_REGISTRATION_NAME_FIELD);
		this.displayClaimForm = configuration.getBooleanFieldValue(DISPLAY_CLAIM_VERIFICATION_NAME_FIELD);
		// Rebuilt from scratch on each configure, so removing a table row also removes that key
		// from later registration requests.
		this.registerKeyList = new ArrayList<String>();

		// For example, a row with type "U.S. Driver License" and claim name "Last Name" yields the
		// key "U.S. Driver License->Last Name".
		for (Row row : configuration.getTable(REGISTER_TABLE_NAME_FIELD).getRows()) {
			String shocardTypeName = row.getFieldValue(SHOCARD_TYPE_KEY_NAME_FIELD);
			String shocardAttributeName = row.getFieldValue(REGISTER_SHOCARD_KEY_NAME_FIELD);

			registerKeyList.add(shocardTypeName + "->" + shocardAttributeName);
		}

		// Runs on every configure and registers both paths again with handlers that hold the
		// session manager just created.
		registerHandlers();
		this.configuration = configuration;
	}

	public Map<String, Object> getAdapterInfo() {
		return null;
	}

	/**
	 * Entry point for every browser request in the flow. The application instance and a new client
	 * are prepared before branching, so even a cancel post goes through
	 * getShocardApplicationInstance. Each branch returns its own response status; the default
	 * branch returns a response with no status set.
	 */
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
		AuthnAdapterResponse adapterResponse = new AuthnAdapterResponse();
		ApplicationInstance applicationInstance = getShocardApplicationInstance();
		DistributedIdClient distributedIdClient = getDistributedIdClient(applicationInstance);
		SessionStateSupport sessionStateSupport = new SessionStateSupport();
		String requestType = getFormRequestType(req);
		logger.debug("The request Type: " + requestType);
		String webSessionId = "";
		SessionData sessionData = null;
		String loginQrCodeLink = "";
		String registerQrCodeLink = "";

		switch (requestType) {
		// First visit, with neither pf.submit nor pf.cancel present. A new SessionData supplies
		// three IDs: the web session ID is saved in the browser session so later posts can find
		// the same SessionData, and the login and registration IDs become ss_id in the two
		// requests whose URLs are drawn as QR codes.
		case FORM_REQUEST_LOGIN:
			SessionData pfSessionData = new SessionData();

			sessionStateSupport.setAttribute("pf.shocard.websession", pfSessionData.getWebSessionId(), req, resp, true);
			Request didLoginRequest = getDidLoginJsonRequest(distributedIdClient, pfSessionData.getLoginSessionId());
			Request didRegisterRequest = getDidRegistrationJsonRequest(distributedIdClient,
					pfSessionData.getRegisterSessionId());

			loginQrCodeLink = didLoginRequest.getUrl();
			registerQrCodeLink = didRegisterRequest.getUrl();

			// Registers the session with the manager before the page is shown, so a callback to
			// the message handler can find it as soon as the user scans.
			sessionManager.createSessionMap(pfSessionData);
			sessionManager.dumpToLog();

			renderLoginFormResponse(req, resp, inParameters, loginQrCodeLink, registerQrCodeLink,
					pfSessionData.getLoginSessionId().toString(), pfSessionData.getRegisterSessionId().toString(),
					false);

			adapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
			break;

		// If loginUser reports IN_PROGRESS, the shared ID was not found as a user, so the same
		// page is rendered again with the registration panel visible. The QR URLs and session IDs
		// come from the hidden fields the form posted back, so no new requests are created and the
		// registration session already tied to this SessionData stays valid. A missing field
		// leaves that value blank.
		case FORM_REQUEST_LOGIN_PROCEED:
			webSessionId = sessionStateSupport.getAttribute("pf.shocard.websession", req, resp).toString();
			adapterResponse = loginUser(webSessionId);

			if (adapterResponse.getAuthnStatus().equals(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS)) {
				logger.debug("Rendering register form...");
				dumpToLogHttpRequest(req);

				String loginSessionId = "";
				String regSessionId = "";

				if (req.getParameter("loginQrCodeUrl") != null) {
					loginQrCodeLink = req.getParameter("loginQrCodeUrl");
					logger.debug("loginQrCodeUrl found: " + loginQrCodeLink);
				} else {
					logger.debug("loginQrCodeUrl not found!");
				}

				if (req.getParameter("registerQrCodeUrl") != null) {
					registerQrCodeLink = req.getParameter("registerQrCodeUrl");
					logger.debug("registerQrCodeUrl found: " + registerQrCodeLink);
				} else {
					logger.debug("registerQrCodeUrl not found!");
				}

				if (req.getParameter("loginSessionId") != null) {
					loginSessionId = req.getParameter("loginSessionId");
					logger.debug("loginSessionId found: " + loginSessionId);
				} else {
					logger.debug("loginSessionId not found!");
				}

				if (req.getParameter("regSessionId") != null) {
					regSessionId = req.getParameter("regSessionId");
					logger.debug("regSessionId found: " + regSessionId);
				} else {
					logger.debug("regSessionId not found!");
				}

				renderLoginFormResponse(req, resp, inParameters, loginQrCodeLink, registerQrCodeLink, loginSessionId,
						regSessionId, true);
			}
			break;
		// The user scanned the registration code and pressed proceed; registerUser decides the
		// status and may render the claims form.
		case FORM_REQUEST_REGISTER_PROCEED:
			webSessionId = sessionStateSupport.getAttribute("pf.shocard.websession", req, resp).toString();
			adapterResponse = registerUser(distributedIdClient, req, resp, inParameters, webSessionId,
					sessionStateSupport);
			break;

		// Final step after the claims form. The username and attributes come from the map that
		// registerUser saved in the session. The result is SUCCESS only when all four checks in
		// the condition below hold, so a post without a preceding registration fails.
		case FORM_REQUEST_VIEWED_CLAIMS:
			Map<String, Object> attributes = null;

			if (sessionStateSupport.getAttribute(REGISTER_ATTRIBUTES_SESSION_NAME, req, resp) != null) {
				attributes = (Map<String, Object>) sessionStateSupport.getAttribute(REGISTER_ATTRIBUTES_SESSION_NAME, req, resp);

				if (attributes.get(USERNAME) != null) {
					adapterResponse.setUsername(attributes.get(USERNAME).toString());
				}

			} else {
				logger.warn("No attributes found!");
			}

			webSessionId = sessionStateSupport.getAttribute("pf.shocard.websession", req, resp).toString();
			sessionData = sessionManager.getSessionData(webSessionId);
			// SUCCESS only for this session's registration whose ID verification the verify-status handler saw succeed
			VerifyData verifyData = (VerifyData) sessionStateSupport.getAttribute("verifyData", req, resp);
			Map<UUID, Object> registerClaims = sessionManager.getCertification(sessionData.getRegisterSessionId());
			boolean verified = attributes != null && verifyData != null && registerClaims != null
					&& VerifyData.VERIFY_SUCCESS.equals(verifyData.getStatus())
					&& verifyData.getShocardId().equals(registerClaims.get("ShoCardId"));
			// Session data is removed whether or not verification passed, so this post ends the
			// flow either way.
			sessionManager.removeAllData(sessionData);
			adapterResponse.setAttributeMap(attributes);
			adapterResponse.setAuthnStatus(verified ? AuthnAdapterResponse.AUTHN_STATUS.SUCCESS
					: AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
			break;
		// The user pressed cancel: the session data is cleared and authentication fails.
		case FORM_REQUEST_LOGIN_CANCEL:
			webSessionId = sessionStateSupport.getAttribute("pf.shocard.websession", req, resp).toString();
			sessionData = sessionManager.getSessionData(webSessionId);
			sessionManager.removeAllData(sessionData);
			adapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
			break;
		// Also reached for FORM_REQUEST_ERROR, an unrecognized pf.submit value; nothing is
		// rendered and no status is set.
		default:
			break;
		}

		return adapterResponse;
	}

	public PluginApiSpec getApiSpec() {
		return null;
	}

	public AuthnApiPluginDescriptor getApiPluginDescriptor() {
		return new AuthnApiPluginDescriptor.Builder().interactive(false).build();
	}

	@Deprecated
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId,
			AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException {
		// we are registering as Version2 and hence this lookup is not used
		throw new UnsupportedOperationException();
	}

	/**
	 * Chooses the API response when apiSupport recognizes an API request, and otherwise renders
	 * the form with the registration panel hidden.
	 */
	private void renderResponse(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters,
			String loginQrCodeData, String registerQrCodeData, String regSessionId, String loginSessionId)
			throws AuthnAdapterException {
		if (apiSupport.isApiRequest(req)) {
			renderApiResponse(req, resp, inParameters);
		} else {
			renderLoginFormResponse(req, resp, inParameters, loginQrCodeData, registerQrCodeData, loginSessionId,
					regSessionId, false);
		}
	}

	private void renderApiResponse(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters)
			throws AuthnAdapterException {
	}

	/**
	 * Fills the login template. displayRegScreen switches the registration panel's CSS display
	 * between "none" and "block". Each QR payload is rendered as a 200 by 200 image, and the raw
	 * URLs and session IDs are also passed, so the template can post them back as the hidden
	 * fields that the login-proceed branch reads.
	 */
	private void renderLoginFormResponse(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> inParameters, String loginQrCodeData, String registerQrCodeData, String loginSessionId,
			String regSessionId, Boolean displayRegScreen) throws AuthnAdapterException {
		String displayReg = "none";

		if (displayRegScreen) {
			displayReg = "block";
		}

		Map<String, Object> params = new HashMap<String, Object>();
		String loginQrCode = GenerateQRCode.create(loginQrCodeData, 200, 200);
		String registerQrCode = GenerateQRCode.create(registerQrCodeData, 200, 200);

		params.put("enableRegistration", isRegistrationEnabled);
		params.put("loginQrCodeUrl", loginQrCodeData);
		params.put("registerQrCodeUrl", registerQrCodeData);
		params.put("loginSessionId", loginSessionId);
		params.put("regSessionId", regSessionId);
		params.put("loginQrCode", loginQrCode);
		params.put("registerQrCode", registerQrCode);
		// The resume path comes from the adapter's input parameters, so the form posts back to
		// this same flow.
		params.put("resumePath", inParameters.get("com.teltatec.adapter.input.parameter.resume.path"));
		params.put("submit", "pf.submit");
		params.put("cancel", "pf.cancel");
		params.put("displayReg", displayReg);

		Locale userLocale = LocaleUtil.getUserLocale(req);

		// Localized strings come from the "shocard-form-template" language pack for the user's
		// locale.
		LanguagePackMessages lpm = new LanguagePackMessages("shocard-form-template", userLocale);
		params.put("pluginTemplateMessages", lpm);

		try {
			TemplateRendererUtil.render(req, resp, configuration.getFieldValue(LOGIN_FORM_TEMPLATE_NAME_FIELD), params);
		} catch (TemplateRendererUtilException e) {
			throw new AuthnAdapterException(e);
		}
	}

	/**
	 * Fills the claims template. A verifyStatus of exactly "success" shows the claims block
	 * (inline-block) and hides the status block; any other value does the reverse.
	 */
	private void renderVerifyClaimsForm(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> inParameters, Map<String, String> claimMap, String verifyStatus)
			throws AuthnAdapterException {
		String displayClaims = "none";
		String displayVerifyStatus = "none";

		if (verifyStatus.equals("success")) {
			displayClaims = "inline-block";
		} else {
			displayVerifyStatus = "block";
		}

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("displayClaimDiv", displayClaims);
		params.put("displayVerifyDiv", displayVerifyStatus);
		params.put("claimmap", claimMap);
		params.put("resumePath", inParameters.get("com.teltatec.adapter.input.parameter.resume.path"));
		params.put("submit", "pf.submit");
		// The form's submit button sends claim_view, which getFormRequestType routes to
		// FORM_REQUEST_VIEWED_CLAIMS.
		params.put("submitvalue", FORM_REQUEST_VIEWED_CLAIMS);
		params.put("cancel", "pf.cancel");

		Locale userLocale = LocaleUtil.getUserLocale(req);

		LanguagePackMessages lpm = new LanguagePackMessages("shocard-form-template", userLocale);
		params.put("pluginTemplateMessages", lpm);

		try {
			TemplateRendererUtil.render(req, resp,
					configuration.getFieldValue(VIEW_CLAIMS_TEMPLATE_NAME_FIELD), params);
		} catch (TemplateRendererUtilException e) {
			throw new AuthnAdapterException(e);
		}
	}

	/**
	 * pf.submit is checked before pf.cancel, so a post carrying both is treated as a submit. For
	 * example, pf.submit=login_proceed gives FORM_REQUEST_LOGIN_PROCEED, pf.submit=xyz gives
	 * FORM_REQUEST_ERROR, and a request with neither parameter, or with only blank values, gives
	 * FORM_REQUEST_LOGIN.
	 */
	private String getFormRequestType(HttpServletRequest request) {
		if (StringUtils.isNotBlank(request.getParameter("pf.submit"))) {
			if (request.getParameter("pf.submit").equals(FORM_REQUEST_LOGIN_PROCEED)) {
				return FORM_REQUEST_LOGIN_PROCEED;
			} else if (request.getParameter("pf.submit").equals(FORM_REQUEST_REGISTER_PROCEED)) {
				return FORM_REQUEST_REGISTER_PROCEED;
			} else if (request.getParameter("pf.submit").equals(FORM_REQUEST_VIEWED_CLAIMS)) {
				return FORM_REQUEST_VIEWED_CLAIMS;
			} else {
				return FORM_REQUEST_ERROR;
			}
		} else if (StringUtils.isNotBlank(request.getParameter("pf.cancel"))) {
			return FORM_REQUEST_LOGIN_CANCEL;
		}

		return FORM_REQUEST_LOGIN;
	}

	/**
	 * A new client is built on each call, from the given instance and the base URL set in
	 * configure.
	 */
	private DistributedIdClient getDistributedIdClient(ApplicationInstance applicationInstance) {
		return new DistributedIdClient.Builder(applicationInstance).withBaseUrl(p1ApiBaseURL)
				.build();
	}

	/**
	 * The instance is created once and cached as JSON in the shared key-value store; later calls
	 * parse it back. If parsing fails, the error is logged and null is returned. lookupAuthN and
	 * both request builders call this method, so one request may read the store several times.
	 */
	private ApplicationInstance getShocardApplicationInstance() {
		KeyValueStateSupport keyValueStateSupport = sessionManager.getKeyValueStateSupport();
		ApplicationInstance applicationInstance = null;

		if (keyValueStateSupport.getValue(SHOCARD_APP_INSTANCE_KEY_NAME) != null) {
			String applicationInstanceJson = keyValueStateSupport.getValue(SHOCARD_APP_INSTANCE_KEY_NAME).toString();

			try {
				applicationInstance = ApplicationInstance.fromJson(applicationInstanceJson);
			} catch (IOException e) {
				logger.error(e);
			}
		} else {
			// create new application instance
			applicationInstance = ShocardAppInstance.create(p1ApiBaseURL);
			keyValueStateSupport.setValue(SHOCARD_APP_INSTANCE_KEY_NAME, applicationInstance.toJson(true));
		}

		return applicationInstance;
	}

	/**
	 * Builds the login request. The ss_id ties the phone's reply to the login session ID,
	 * requested_keys is an empty array because only the identity itself is needed, and the request
	 * expires ten minutes after it is created.
	 */
	private Request getDidLoginJsonRequest(DistributedIdClient didClient, UUID sessionId) {
		String applicationInstanceId = getShocardApplicationInstance().getId().toString();

		Map<String, Object> shocardMap = new HashMap<String, Object>();

		shocardMap.put("ss_id", sessionId.toString());
		shocardMap.put("shocardid", applicationInstanceId);
		shocardMap.put("action", "request_share");
		shocardMap.put("message", "Please click Share Identity to sign on.");
		shocardMap.put("requested_keys", new ArrayList<String>().toArray());

		Map<String, Object> requestMap = new HashMap<String, Object>();

		requestMap.put("note", "login");
		requestMap.put("shocard", shocardMap);

		return didClient.createRequest(requestMap, Instant.now().plus(10L, ChronoUnit.MINUTES));
	}

	/**
	 * Same shape as the login request, but tied to the registration session ID and asking for
	 * every configured registration key.
	 */
	private Request getDidRegistrationJsonRequest(DistributedIdClient didClient, UUID sessionId) {
		String applicationInstanceId = getShocardApplicationInstance().getId().toString();

		Map<String, Object> shocardMap = new HashMap<String, Object>();

		shocardMap.put("ss_id", sessionId.toString());
		shocardMap.put("shocardid", applicationInstanceId);
		shocardMap.put("action", "request_share");
		shocardMap.put("message", "Please share your First Name, Last Name, and Birth Date to complete registration.");
		shocardMap.put("requested_keys", registerKeyList);

		Map<String, Object> requestMap = new HashMap<String, Object>();

		requestMap.put("note", "Register");
		requestMap.put("shocard", shocardMap);

		return didClient.createRequest(requestMap, Instant.now().plus(10L, ChronoUnit.MINUTES));
	}

	/**
	 * Reads the claims certified for this session's login ID. An absent or blank ShoCardId fails
	 * at once and clears the session data. Otherwise the REST client looks the user up by that ID:
	 * a blank user ID means the user is not registered, any exception fails and clears the data,
	 * and a found user gives SUCCESS with shocard_id as the username and the only attribute.
	 */
	private AuthnAdapterResponse loginUser(String webSessionId) {
		logger.debug("The user peformed a login action.");

		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		SessionData sessionData = sessionManager.getSessionData(webSessionId);
		UUID sessionId = sessionData.getLoginSessionId();

		Map<String, Object> attributes = new HashMap<String, Object>();
		Map<UUID, Object> responseClaims = sessionManager.getCertification(sessionId);
		// a missing ShoCardId (or nothing shared yet) is treated like a blank one
		Object shocardIdClaim = responseClaims != null ? responseClaims.get("ShoCardId") : null;
		String shocardId = shocardIdClaim != null ? shocardIdClaim.toString() : "";

		if (!shocardId.isBlank()) {
			String accessToken = "";

			try {
				accessToken = pingOneEnvironmentAccessor.getAccessToken();
				restClientApiData.setAccessToken(accessToken);

				String userId = OkHttpRestClient.getUser(restClientApiData, shocardId);

				if (userId.isBlank()) {
					logger.debug("This user has not registered! Displaying registerPage.");
					logger.debug("Resetting Login SessionState for sessionId: " + sessionId);
					// The login session state is reset to "initial", and the session data is
					// deliberately kept, because the registration panel shown next still needs the
					// registration session ID stored in it.
					sessionManager.updateSessionState(sessionId, "initial");
					authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
					return authnAdapterResponse;
				}
			} catch (Exception e) {
				logger.error(e);
				sessionManager.removeAllData(sessionData);
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				return authnAdapterResponse;
			}

			attributes.put(USERNAME, responseClaims.get("ShoCardId").toString());
			authnAdapterResponse.setUsername(shocardId);
			authnAdapterResponse.setAttributeMap(attributes);
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);

			sessionManager.removeAllData(sessionData);
		} else {
			logger.error("ShoCardId was not found!");
			sessionManager.removeAllData(sessionData);
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
		}

		return authnAdapterResponse;
	}

	/**
	 * Reads the claims certified for the registration session ID. It copies each configured key
	 * that is present into two maps, one for display and one for the adapter's attributes, and
	 * then runs a verification for the shared ID. With the claims form enabled, it saves the
	 * attributes, the REST data and the verification result in the session, renders the form, and
	 * returns IN_PROGRESS, keeping the session data for the claim-view check. Otherwise it clears
	 * the data and succeeds at once.
	 */
	private AuthnAdapterResponse registerUser(DistributedIdClient distributedIdClient, HttpServletRequest req,
			HttpServletResponse resp, Map<String, Object> inParameters, String webSessionId,
			SessionStateSupport sessionStateSupport) {
		logger.debug("The user performed a register action");

		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		SessionData sessionData = sessionManager.getSessionData(webSessionId);
		UUID sessionId = sessionData.getRegisterSessionId();

		Map<String, Object> attributes = new HashMap<String, Object>();
		Map<UUID, Object> responseClaims = sessionManager.getCertification(sessionId);

		if (responseClaims != null && responseClaims.get("ShoCardId") != null) {
			String shocardId = responseClaims.get("ShoCardId").toString();

			attributes.put(USERNAME, responseClaims.get("ShoCardId").toString());
			authnAdapterResponse.setUsername(shocardId);

			String cardType = "";
			String claimName = "";
			String attributeName = "";
			HashMap<String, String> claimMap = new HashMap<String, String>();

			logger.debug("Getting claims...");

			for (String keyName : registerKeyList) {
				// For example, "U.S. Passport->Birth Date" splits into card type "U.S. Passport"
				// and claim name "Birth Date", and the attribute name becomes "Birth_Date" after
				// spaces are replaced with underscores.
				String[] splitClaim = keyName.split("->");
				cardType = splitClaim[0];
				claimName = splitClaim[1];
				attributeName = claimName.replace(" ", "_");

				logger.debug("CardType: " + cardType + " ClaimName: " + claimName + " AttributeName: " + attributeName);

				// The certification map is looked up by the full "type->name" key, so a claim
				// shared under another card type is not picked up. Keys that are absent are
				// skipped without error.
				if (responseClaims.get(keyName) != null) {
					// Image claims are turned into a PNG data URI, so the template can show them
					// directly in an img tag.
					if (claimName.equals("CardImage")) {
						logger.debug("Image found.");
						String image = "data:image/png;base64," + responseClaims.get(keyName).toString();
						claimMap.put(claimName, image);
						attributes.put(attributeName, image);
					} else {
						logger.debug("Value: " + responseClaims.get(keyName).toString());
						claimMap.put(claimName, responseClaims.get(keyName).toString());
						attributes.put(attributeName, responseClaims.get(keyName).toString());
					}
				}
			}

			VerifyUser verifyUser = new VerifyUser(shocardId);

			// A failed token refresh is only logged, and verification then runs with the token
			// already held in restClientApiData.
			try {
				restClientApiData.setAccessToken(pingOneEnvironmentAccessor.getAccessToken());
			} catch (Exception e) {
				logger.error(e);
			}
			
			// The returned status selects which panel renderVerifyClaimsForm shows. The VerifyData
			// kept on verifyUser is what the claim-view step later compares against the
			// registration claims.
			String verifyStatus = verifyUser.performVerification(restClientApiData, distributedIdClient);

			if (displayClaimForm) {
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);

				try {
					logger.debug(verifyUser.getVerifyData().toString());
					logger.debug(restClientApiData.toString());
					// These attributes are set with the last argument false, while the web session
					// ID was set with true on the first visit.
					sessionStateSupport.setAttribute(REGISTER_ATTRIBUTES_SESSION_NAME, attributes, req, resp, false);
					sessionStateSupport.setAttribute("restClientApiData", restClientApiData, req, resp, false);
					sessionStateSupport.setAttribute("verifyData", verifyUser.getVerifyData(), req, resp, false);
					renderVerifyClaimsForm(req, resp, inParameters, claimMap, verifyStatus);
				} catch (AuthnAdapterException e) {
					logger.error(e);
					authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				}

			} else {
				sessionManager.removeAllData(sessionData);
				authnAdapterResponse.setAttributeMap(attributes);
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
			}
		} else {
			logger.error("ShoCardId was not found!");
			sessionManager.removeAllData(sessionData);
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
		}

		return authnAdapterResponse;
	}

	/**
	 * Exposes two callback endpoints: the message-status handler shares this adapter's session
	 * manager and instance key, and the verify-status handler is built without arguments.
	 */
	private void registerHandlers() {
		String path = "/shocard/messagestatus";
		HandlerRegistry.registerHandler(path, new ShocardMessageHandler(sessionManager, SHOCARD_APP_INSTANCE_KEY_NAME));
		path = "/shocard/verifystatus";
		HandlerRegistry.registerHandler(path, new ShocardVerifyStatusHandler());
	}

	/**
	 * Writes every request header and parameter at debug level; it is called only when the
	 * registration panel is about to be shown again.
	 */
	private void dumpToLogHttpRequest(HttpServletRequest request) {
		logger.debug("Request output:");

		Enumeration<String> headerNames = request.getHeaderNames();

		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			logger.debug("Header Name - " + headerName + ", Value - " + request.getHeader(headerName));
		}

		Enumeration<String> params = request.getParameterNames();

		while (params.hasMoreElements()) {
			String paramName = params.nextElement();
			logger.debug("Parameter Name - " + paramName + ", Value - " + request.getParameter(paramName));
		}
	}

	/**
	 * Logs each input parameter at debug level by calling toString on its value.
	 */
	private void dumpToLogInParameters(Map<String, Object> inParameters) {
		logger.debug("Dumping inParameters...");

		for (String key : inParameters.keySet()) {
			logger.debug("inParameter Name = " + key + ", Value - " + inParameters.get(key).toString());
		}
	}
}
