/*
 * Runs a multi-step login for an identity-provider adapter and keeps each user's progress in the
 * HTTP session between requests. lookupAuthN picks a step from the request's API action id or form
 * parameters. The user id step stores USERID and asks for password characters. The password step
 * checks them over LDAP and sets VALIDATED_USERID and customState, and the OTP device step then
 * ends with SUCCESS. A later request with customState set asks the client for a JWT to sign, and
 * signing and verifying actions follow. A request with no action and no customState starts a flow
 * by building a custom JWT and redirecting to a configured landing page; configure must have run
 * first, since the steps read the LDAP, key and URL settings it stores.
 */
package com.teltatec.adapter.idp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.adapter.idp.api.action.ActionSpec;
import com.teltatec.adapter.idp.api.action.SubmitDeviceForOTP;
import com.teltatec.adapter.idp.api.action.SubmitJwtForSigning;
import com.teltatec.adapter.idp.api.action.SubmitJwtForVerifying;
import com.teltatec.adapter.idp.api.action.SubmitPasswordMemorableCharacters;
import com.teltatec.adapter.idp.api.action.SubmitUserId;
import com.teltatec.adapter.idp.api.error.ErrorDetailSpec;
import com.teltatec.adapter.idp.api.state.DeviceRequired;
import com.teltatec.adapter.idp.api.state.PasswordMemorableCharactersRequired;
import com.teltatec.adapter.idp.api.state.SignJwtRequired;
import com.teltatec.adapter.idp.api.state.StateSpec;
import com.teltatec.adapter.idp.api.state.UserIdRequired;
import com.teltatec.adapter.idp.api.state.VerifyJwtRequired;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.AuthnApiPluginDescriptor;
import com.teltatec.sdk.api.authn.common.CommonActionSpec;
import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.exception.AuthnErrorException;
import com.teltatec.sdk.api.authn.model.AuthnError;
import com.teltatec.sdk.api.authn.model.AuthnErrorDetail;
import com.teltatec.sdk.api.authn.model.AuthnState;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;
import com.teltatec.sdk.api.authn.util.AuthnApiSupport;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.HttpsURLValidator;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * Instance fields hold only settings written by configure, plus the descriptor and the API helper.
 * All per-user progress lives in the session attributes USERID, VALIDATED_USERID and customState,
 * so those three names must stay in step across the methods that read and write them.
 */
public class AuthenticationAdapter implements IdpAuthenticationAdapterV2, AuthnApiPlugin {

    private static final Logger log = LogManager.getLogger(AuthenticationAdapter.class);

    /**
     * Shared helper that tells API requests from form posts, reads action ids, deserializes
     * request bodies and writes state and error responses.
     */
    private AuthnApiSupport apiSupport = AuthnApiSupport.getDefault();

    /**
     * Key for the user id in the attribute contract and the attribute maps, and the form parameter
     * that getSubmitUserId reads in form mode.
     */
    private static final String USERID = "userId";
    private static final String OPENBANKING_INTENT_ID = "openbanking_intent_id";
    private static final String ISSUER = "iss";
    /**
     * The same string is the configuration field name and its on-screen label.
     */
    private static final String ACR_FIELD = "acr";

    private IdpAuthnAdapterDescriptor descriptor;

    /**
     * These strings are configuration keys: the constructor registers a field under each one and
     * configure reads the value back by the same name, so renaming a constant changes which stored
     * value is found.
     */
    private static final String URL_CLAIMS_VALIDATION_FIELD = "Claims Validation URL";
    private static final String BASE_DN_FIELD = "Base DN for Users";
    private static final String BIND_DN_USERNAME_FIELD = "Bind DN username";
    private static final String BIND_DN_PASSWORD_FIELD = "Bind DN password";
    private static final String URL_REDIRECT_LANDING_PAGE_FIELD = "TSB's Landing-Page URL";
    private static final String SECRET_KEY_FIELD = "Secret Key";
    private String urlClaimsValidation;
    private String urlLandingPage;
    /**
     * The LDAP host and port are kept as the strings entered in configuration and passed to
     * LDAPService as they are.
     */
    private String ldapHost;
    private String ldapPort;
    /**
     * Passed with the LDAP settings to every LDAPService call.
     */
    private String secretkey;


    private static final String LDAP_HOST_FIELD = "LDAP Host";
    private static final String LDAP_PORT_FIELD = "LDAP Port";

    /**
     * The API user and password go, with urlClaimsValidation, to createCustomJWT when a flow
     * starts.
     */
    private String adminUser;
    private String adminPassword;
    private String apiVersion;
    private String baseDn;
    private String bindDnUsername;
    private String bindDnPassword;
    /**
     * The configured value is copied into the acr attribute of every attribute map that
     * populateHashMap builds.
     */
    private String acr;
    private static final String ADMINUSER_FIELD = "API User";
    private static final String ADMINPASSWORD_FIELD = "API User pw";
    private static final String APIVERSION_FIELD = "OB API Version";
    private static final String MOBILE_URL_REDIRECT_FIELD = "Mobile URL Redirect";
    
    private String mobileUrlRedirect;
    /**
     * PEM text from configuration; both keys are passed to every CustomJWT sign, verify and create
     * call.
     */
    private String x509PublicKeyPemFormat;
    private String x509PrivateKeyPemFormat;
    private static final String X509_PRIVATE_KEY_FIELD = "TSB Key Private key to sign the JWT.";
    private static final String X509_PUBLIC_KEY_FIELD = "TSB Key Public key.";

    /**
     * Builds the admin-console descriptor. Every field gets a RequiredFieldValidator, and the
     * three URL fields also get an HttpsURLValidator. The adapter descriptor is then created with
     * userId as its only contract attribute.
     */
    public AuthenticationAdapter() {

        String description = "This is an IDP Adapter for Open Banking for Examplebank";
        AdapterConfigurationGuiDescriptor configurationGuiDescriptor = new AdapterConfigurationGuiDescriptor(description);
        String version = "1.0";
        String type = "Examplebank's Open Banking IDP " + version;

        // configure exposed adapter contract
        Set<String> attributeContract = new HashSet();
        // Only userId is declared; the other keys put into the response maps (intent id, acr, iss,
        // otpDevice) are outside this contract.
        attributeContract.add(USERID);

        // ############## STARTING WITH CONFIGURING FIELDS #################

        // --------- Claims validation URL --------------
        TextFieldDescriptor urlClaimsValidation = new TextFieldDescriptor(URL_CLAIMS_VALIDATION_FIELD,
                "URL for Claims validation");
        urlClaimsValidation.addValidator(new RequiredFieldValidator());
        urlClaimsValidation.addValidator(new HttpsURLValidator());
        configurationGuiDescriptor.addField(urlClaimsValidation);

        // --------- Base DN --------------
        TextFieldDescriptor baseDnTextFieldDescriptor = new TextFieldDescriptor(BASE_DN_FIELD,
                "Base DN for storing users");
        baseDnTextFieldDescriptor.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(baseDnTextFieldDescriptor);


        // --------- Bind DN User Name --------------
        TextFieldDescriptor bindDnTextFieldDescriptor = new TextFieldDescriptor(BIND_DN_USERNAME_FIELD,
                "Bind DN username");
        bindDnTextFieldDescriptor.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(bindDnTextFieldDescriptor);

        // --------- Bind DN Password --------------
        TextFieldDescriptor bindDnPasswordTextFieldDescriptor = new TextFieldDescriptor(BIND_DN_PASSWORD_FIELD,
                "Bind DN password");
        bindDnPasswordTextFieldDescriptor.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(bindDnPasswordTextFieldDescriptor);

        // --------- Landing-Page URL --------------
        TextFieldDescriptor urlLandingPage = new TextFieldDescriptor(URL_REDIRECT_LANDING_PAGE_FIELD,
                "URL for Examplebank's Landing-Page");
        urlLandingPage.addValidator(new RequiredFieldValidator());
        urlLandingPage.addValidator(new HttpsURLValidator());
        configurationGuiDescriptor.addField(urlLandingPage);

        // --------- Mobile URL --------------
        TextFieldDescriptor mobileUrlRedirect = new TextFieldDescriptor(MOBILE_URL_REDIRECT_FIELD,
                "URL for mobile redirection");
        mobileUrlRedirect.addValidator(new RequiredFieldValidator());
        mobileUrlRedirect.addValidator(new HttpsURLValidator());
        configurationGuiDescriptor.addField(mobileUrlRedirect);

        // --------- Public Key --------------
        TextFieldDescriptor x509PublicKeyPemFormatFieldDescriptor = new TextFieldDescriptor(X509_PUBLIC_KEY_FIELD,
                "Examplebank's Public Key.");
        x509PublicKeyPemFormatFieldDescriptor.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(x509PublicKeyPemFormatFieldDescriptor);

        // --------- Private Key --------------
        TextFieldDescriptor x509PrivateKeyPemFormatFieldDescriptor = new TextFieldDescriptor(X509_PRIVATE_KEY_FIELD,
                "Examplebank's Public Key.");
        x509PrivateKeyPemFormatFieldDescriptor.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(x509PrivateKeyPemFormatFieldDescriptor);

        // --------- LDAP Host --------------
        TextFieldDescriptor ldapHostTextFieldDescriptor = new TextFieldDescriptor(LDAP_HOST_FIELD,
                "LDAP Host for Ping-Directory");
        ldapHostTextFieldDescriptor.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(ldapHostTextFieldDescriptor);


        // --------- LDAP Port --------------
        TextFieldDescriptor ldapPortTextFieldDescriptor = new TextFieldDescriptor(LDAP_PORT_FIELD,
                "LDAP Port for Ping-Directory");
        ldapPortTextFieldDescriptor.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(ldapPortTextFieldDescriptor);

        // --------- API User --------------
        TextFieldDescriptor adminUserTextFieldDescriptor = new TextFieldDescriptor(ADMINUSER_FIELD,
                "API User");
        adminUserTextFieldDescriptor.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(adminUserTextFieldDescriptor);

        // --------- API User pw --------------
        TextFieldDescriptor adminPasswordTextFieldDescriptor = new TextFieldDescriptor(ADMINPASSWORD_FIELD,
                "API User PW");
        adminPasswordTextFieldDescriptor.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(adminPasswordTextFieldDescriptor);

        // --------- Open Banking API Version --------------
        TextFieldDescriptor apiVersionTextFieldDescriptor = new TextFieldDescriptor(APIVERSION_FIELD,
                "API Version for Open Banking");
        apiVersionTextFieldDescriptor.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(apiVersionTextFieldDescriptor);

        TextFieldDescriptor acr = new TextFieldDescriptor(ACR_FIELD,
                ACR_FIELD);
        acr.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(acr);

        TextFieldDescriptor secretKeyDescriptor = new TextFieldDescriptor(SECRET_KEY_FIELD,
                SECRET_KEY_FIELD);
        secretKeyDescriptor.addValidator(new RequiredFieldValidator());
        configurationGuiDescriptor.addField(secretKeyDescriptor);

        // version appears in the type label and as the descriptor version, so changing it also
        // changes the displayed adapter type.
        descriptor = new IdpAuthnAdapterDescriptor(
                this, type, attributeContract, true, configurationGuiDescriptor, false, version);
    }

    /**
     * Branches are tried in a fixed order and the first match wins. In form mode a non-blank
     * pf.submit already satisfies the user id test, so the password and OTP device branches can
     * only be reached through their API action ids. An AuthnErrorException becomes an error
     * response with the status left IN_PROGRESS. LDAP and key errors are rethrown unchecked, and
     * IOException and AuthnAdapterException leave as declared.
     */
    @Override
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String,Object> inParameters)
            throws AuthnAdapterException, IOException {
        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
        try {
            if (isSubmitJwtForSignature(req)) {
                // Sign only in SIGN_JWT_REQUIRED: the user passed the password step and that state cleared customState
                if (req.getSession().getAttribute("customState") != null || !getUserId(req).equals(req.getSession().getAttribute("VALIDATED_USERID"))) {
                    throw new AuthnErrorException(CommonErrorSpec.INVALID_REQUEST.makeInstance());
                }
                // Only API requests reach this line, so the null that getSubmitJwtForSigning
                // returns in form mode never occurs here.
                SubmitJwtForSigning jwtForSigning = getSubmitJwtForSigning(req);

                CustomJWT customJWT = new CustomJWT();

                // Call signJwt to generate the JWT
                String signedJwt = customJWT.signJwt(jwtForSigning.getCustomJWTForSigning(), x509PrivateKeyPemFormat, x509PublicKeyPemFormat);

                Map<String, Object> attributeMap = new HashMap<String, Object>();
                // Records the authentication instant in epoch milliseconds; every branch that sets
                // an attribute map adds this key.
                attributeMap.put("org.sourceid.saml20.adapter.idp.authn.authnInst", System.currentTimeMillis());
                authnAdapterResponse.setAttributeMap(attributeMap);

                // The signed JWT goes back to the client inside the VERIFY_JWT_REQUIRED state,
                // which is the input for the verify action.
                VerifyJwtRequired model = new VerifyJwtRequired();
                model.setSignedJwt(signedJwt);

                AuthnState<VerifyJwtRequired> authnState = apiSupport.makeAuthnState(
                        req,
                        StateSpec.VERIFY_JWT_REQUIRED, model);
                apiSupport.writeAuthnStateResponse(req, resp, authnState);
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
                return authnAdapterResponse;
            }else if (isSubmitJwtForVerifying(req)) {
                SubmitJwtForVerifying jwtForVerifying = getSubmitJwtForVerifying(req);

                CustomJWT customJWT = new CustomJWT();

                // Verify the signature of the submitted JWT
                customJWT.verifySignatureOfJwt(jwtForVerifying.getCustomJwtForVerifying(),x509PrivateKeyPemFormat, x509PublicKeyPemFormat);

                // populateHashMap again requires USERID to equal VALIDATED_USERID, so verifying
                // also depends on an earlier passed password step.
                Map<String, Object> attributeMap = populateHashMap(req, inParameters);
                authnAdapterResponse.setAttributeMap(attributeMap);
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
                return authnAdapterResponse;

        }
            else if (isSubmitUserId(req)) {
                SubmitUserId submitted = getSubmitUserId(req);
                // Blank ids are rejected only for API requests; a form post goes straight on to
                // the LDAP lookup.
                validateSubmittedAttributes(req, submitted);
                Map<String, Object> attributeMap = new HashMap<String, Object>();
                LDAPService ldapService = new LDAPService();
                attributeMap.put(USERID, submitted.getUserId());
                attributeMap.put("org.sourceid.saml20.adapter.idp.authn.authnInst", System.currentTimeMillis());
                // USERID is stored before the LDAP lookup, so it is already in the session even if
                // the lookup throws. getUserId reads it in every later step.
                req.getSession().setAttribute("USERID", submitted.getUserId());
                authnAdapterResponse.setAttributeMap(attributeMap);
                // The model sent to the client for PASSWORD_MEMORABLE_CHARS_REQUIRED comes
                // straight from LDAPService, so the client sees exactly what that lookup fills in.
                PasswordMemorableCharactersRequired model = ldapService.getDetailsFromUserId(submitted.getUserId(), ldapHost, ldapPort, baseDn, bindDnUsername, bindDnPassword, secretkey);
                log.debug("get Details From UserId method validated successfully");
                AuthnState<PasswordMemorableCharactersRequired> authnState = apiSupport.makeAuthnState(
                        req,
                        StateSpec.PASSWORD_MEMORABLE_CHARS_REQUIRED, model);

                apiSupport.writeAuthnStateResponse(req, resp, authnState);
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
                return authnAdapterResponse;
            }
            else if (isSubmitPasswordAndMemorableCharacters(req)) {
                return submitPasswordAndMemorableWordChars(req, resp, authnAdapterResponse);
            }
            else if (isSubmitDeviceForOTP(req)) {
                SubmitDeviceForOTP device = getSubmitDeviceForOTP(req);
                // Setting customState again means the next request without an action id enters the
                // SIGN_JWT_REQUIRED branch below.
                req.getSession().setAttribute("customState", "otpSubmitted");
                // Throws INVALID_REQUEST unless the password step has already recorded
                // VALIDATED_USERID for this session's USERID.
                Map<String,Object> attributeMap = populateHashMap(req, inParameters);
                attributeMap.put("otpDevice", device.getOtpDevice());

                authnAdapterResponse.setAttributeMap(attributeMap);
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
                return authnAdapterResponse;

            }
            else if (isCancelRequest(req)) {
                // Cancel ends the flow with FAILURE and sets no attribute map.
                authnAdapterResponse.setErrorMessage("User clicked Cancel");
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
                return authnAdapterResponse;
            }
            else if (apiSupport.getActionId(req) != null) {
                throw new AuthnErrorException(CommonErrorSpec.INVALID_ACTION_ID.makeInstance());
            }
            else if(null != req.getSession().getAttribute("customState")){
                Map<String, Object> attributeMap = new HashMap<String, Object>();
                attributeMap.put("org.sourceid.saml20.adapter.idp.authn.authnInst", System.currentTimeMillis());
                authnAdapterResponse.setAttributeMap(attributeMap);
                // The generation time is the server's local time of day, for example 14:05:09,
                // with no date or zone.
                String formattedTime = getFormattedTime();
                SignJwtRequired model = new SignJwtRequired();
                model.setGenerationTime(formattedTime);
                AuthnState<SignJwtRequired> authnState = apiSupport.makeAuthnState(
                        req,
                        StateSpec.SIGN_JWT_REQUIRED, model);
                // Removing customState here lets the sign action pass its customState check. It
                // also means a second plain request starts a new flow instead of repeating this
                // state.
                req.getSession().removeAttribute("customState");
                apiSupport.writeAuthnStateResponse(req, resp, authnState);
                authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
                return authnAdapterResponse;
            }
        } catch (AuthnErrorException authnErrorException) {
            apiSupport.writeErrorResponse(req, resp, authnErrorException.getValidationError());
            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
            return authnAdapterResponse;


        }
        catch ( LDAPException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }

        // Reached only for requests with no action id and no customState, that is, the start of a
        // flow; for form requests renderResponse writes nothing.
        renderResponse(req, resp, authnAdapterResponse, inParameters); // this is where customJWT kicks off.

        authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
        return authnAdapterResponse;
    }

    /**
     * Builds the attribute map returned on SUCCESS. Example: session USERID "u1" with
     * VALIDATED_USERID "u1" gives userId u1 plus the intent id, the configured acr and iss. A
     * VALIDATED_USERID of null or "u2" throws INVALID_REQUEST instead.
     */
    private Map<String, Object> populateHashMap(HttpServletRequest req, Map<String,Object> inParameters) throws AuthnErrorException {
        Map<String, Object> attributeMap = new HashMap<>();
        String userId = getUserId(req);
        if (!userId.equals(req.getSession().getAttribute("VALIDATED_USERID"))) {
            throw new AuthnErrorException(CommonErrorSpec.INVALID_REQUEST.makeInstance());
        }
        // The intent id comes from the signed request claims, and iss comes from the OAuth client
        // id that the host passes in.
        String openbankingIntentId = fetchIntentId(inParameters);
        String iss = fetchIssuer(inParameters);
        // Populate the hashmap with required attributes
        attributeMap.put("org.sourceid.saml20.adapter.idp.authn.authnInst", System.currentTimeMillis());
        attributeMap.put("userId", userId);
        attributeMap.put("openbanking_intent_id", openbankingIntentId);
        attributeMap.put("acr", acr);
        attributeMap.put("iss", iss);
        return attributeMap;
    }


    /**
     * The body is parsed as JSON in every mode, since apiSupport is not consulted here. Success
     * records VALIDATED_USERID and customState and asks for an OTP device. Failure clears both, so
     * an earlier pass does not survive a wrong attempt.
     */
    private AuthnAdapterResponse submitPasswordAndMemorableWordChars(HttpServletRequest req, HttpServletResponse resp, AuthnAdapterResponse authnAdapterResponse) throws IOException, AuthnErrorException, LDAPException, NoSuchAlgorithmException, AuthnAdapterException {
        ObjectMapper objectMapper = new ObjectMapper();
        SubmitPasswordMemorableCharacters submitted = objectMapper.readValue(req.getInputStream(), SubmitPasswordMemorableCharacters.class);
        log.debug("Submit Password and MemorableCharacters");
        // getUserId runs after the body is read and throws INVALID_REQUEST if the user id step
        // never stored USERID.
        String userId = getUserId(req);
        LDAPService ldapService = new LDAPService();
        boolean isValid = ldapService.validatePasswordAndMemorableCharacters(userId, ldapHost, ldapPort, submitted, baseDn, bindDnUsername, bindDnPassword, secretkey);
        log.debug("validate Password And MemorableCharacters method validated successfully");
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        attributeMap.put("org.sourceid.saml20.adapter.idp.authn.authnInst", System.currentTimeMillis());
        // userId goes into the map on both paths, but the map is attached to the response only on
        // success.
        attributeMap.put(USERID, userId);
        if (isValid) {
            log.debug("successfully passed password and MI");
            req.getSession().setAttribute("customState", "otpSubmitted");
            // VALIDATED_USERID is set only here, so the device, sign and verify steps all depend
            // on this success.
            req.getSession().setAttribute("VALIDATED_USERID", userId);
            authnAdapterResponse.setAttributeMap(attributeMap);
            String formattedTime = getFormattedTime();
            DeviceRequired model = new DeviceRequired();
            model.setGenerationTime(formattedTime);
            AuthnState<DeviceRequired> authnState = apiSupport.makeAuthnState(
                    req,
                    StateSpec.OTP_DEVICE_REQUIRED, model);
            apiSupport.writeAuthnStateResponse(req, resp, authnState);
            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
        } else {
            // Failure removes both attributes, so after a wrong attempt the sign, verify and
            // device checks fail.
            req.getSession().removeAttribute("customState");
            req.getSession().removeAttribute("VALIDATED_USERID");
            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
            authnAdapterResponse.setErrorMessage("Invalid credentials.");
        }
        return authnAdapterResponse;
    }

    /**
     * Formats the current time in the JVM's default zone as 24-hour HH:mm:ss; 9:05:03 PM gives
     * 21:05:03.
     */
    private static String getFormattedTime() {
        LocalTime currentTime = LocalTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        return currentTime.format(formatter);
    }

    /**
     * Reads the user id stored by the user id step. A missing value throws INVALID_REQUEST, which
     * lookupAuthN turns into an error response.
     */
    private static String getUserId(HttpServletRequest req) throws AuthnErrorException {
        String userId = (String) req.getSession().getAttribute("USERID");
        log.debug("user id fetch {}", userId);
        if (userId == null) {
            throw new AuthnErrorException(CommonErrorSpec.INVALID_REQUEST.makeInstance());
        }
        return userId;
    }

    /**
     * API requests match on the action id. Form requests match whenever pf.submit is non-blank,
     * the same test that isSubmitUserId and isSubmitDeviceForOTP use.
     */
    private boolean isSubmitPasswordAndMemorableCharacters(HttpServletRequest req) {
        if (apiSupport.isApiRequest(req)) {
            return ActionSpec.SUBMIT_PASSWORD_MEMORABLE_CHARS.getId().equals(apiSupport.getActionId(req));
        }
        return StringUtils.isNotBlank(req.getParameter("pf.submit"));
    }

    /**
     * The older lookup signature is not supported; only the map-based lookupAuthN is implemented.
     */
    @Deprecated
    public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String ignored, AuthnPolicy authnPolicy,
                           String resumePath) throws AuthnAdapterException, IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * No adapter info is provided; callers receive null.
     */
    @Override
    public Map<String, Object> getAdapterInfo() {
        return null;
    }

    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        return descriptor;
    }

    /**
     * Copies each configured value into the fields that the steps read. Values are stored as
     * given, and the LDAP port is not parsed.
     */
    @Override
    public void configure(Configuration config) {

        urlClaimsValidation = config.getFieldValue(URL_CLAIMS_VALIDATION_FIELD);
        baseDn = config.getFieldValue(BASE_DN_FIELD);
        urlLandingPage = config.getFieldValue(URL_REDIRECT_LANDING_PAGE_FIELD);
        bindDnUsername = config.getFieldValue(BIND_DN_USERNAME_FIELD);
        mobileUrlRedirect = config.getFieldValue(MOBILE_URL_REDIRECT_FIELD);
        bindDnPassword = config.getFieldValue(BIND_DN_PASSWORD_FIELD);
        ldapHost = config.getFieldValue(LDAP_HOST_FIELD);
        ldapPort = config.getFieldValue(LDAP_PORT_FIELD);
        adminUser = config.getFieldValue(ADMINUSER_FIELD);
        adminPassword = config.getFieldValue(ADMINPASSWORD_FIELD);
        apiVersion = config.getFieldValue(APIVERSION_FIELD);
        acr = config.getFieldValue(ACR_FIELD);
        x509PrivateKeyPemFormat = config.getFieldValue(X509_PRIVATE_KEY_FIELD);
        x509PublicKeyPemFormat = config.getFieldValue(X509_PUBLIC_KEY_FIELD);
        secretkey = config.getFieldValue(SECRET_KEY_FIELD);


    }

    /**
     * Logout is not handled, and false is returned for every call.
     */
    @Override
    public boolean logoutAuthN(Map mapIdpAuthnAdapterInfo, HttpServletRequest req, HttpServletResponse resp,
                               String username) throws AuthnAdapterException, IOException {
        return false;
    }

    /**
     * API requests are deserialized from the body, and read failures are wrapped in
     * AuthnAdapterException, which lookupAuthN lets escape. Form requests take the userId
     * parameter, which may be null.
     */
    private SubmitUserId getSubmitUserId(HttpServletRequest req) throws AuthnErrorException, AuthnAdapterException {

        if (apiSupport.isApiRequest(req)) {
            try {
                return (SubmitUserId) apiSupport.deserializeAsModel(req, SubmitUserId.class);
            } catch (IOException e) {
                throw new AuthnAdapterException(e);
            }
        } else {

            // If interactive mode, read the data from the form-fields posted.
            SubmitUserId result = new SubmitUserId();
            result.setUserId(req.getParameter(USERID));

            return result;
        }
    }

    /**
     * Returns null for non-API requests; lookupAuthN calls it only after isSubmitJwtForSignature,
     * which is false for them.
     */
    private SubmitJwtForSigning getSubmitJwtForSigning(HttpServletRequest req) throws AuthnErrorException, AuthnAdapterException {

        if (apiSupport.isApiRequest(req)) {
            try {
                return (SubmitJwtForSigning) apiSupport.deserializeAsModel(req, SubmitJwtForSigning.class);
            } catch (IOException e) {
                throw new AuthnAdapterException(e);
            }
        }

        return null;


    }

    /**
     * Like getSubmitJwtForSigning, it returns null in form mode and is called only after the
     * API-only verify test.
     */
    private SubmitJwtForVerifying getSubmitJwtForVerifying(HttpServletRequest req) throws AuthnErrorException, AuthnAdapterException {

        if (apiSupport.isApiRequest(req)) {
            try {
                return (SubmitJwtForVerifying) apiSupport.deserializeAsModel(req, SubmitJwtForVerifying.class);
            } catch (IOException e) {
                throw new AuthnAdapterException(e);
            }
        }

        return null;


    }

    /**
     * Form posts with pf.submit are taken by the user id branch first, so lookupAuthN reaches this
     * only for API requests.
     */
    private SubmitDeviceForOTP getSubmitDeviceForOTP(HttpServletRequest req) throws AuthnErrorException, AuthnAdapterException {

        if (apiSupport.isApiRequest(req)) {
            try {
                return (SubmitDeviceForOTP) apiSupport.deserializeAsModel(req, SubmitDeviceForOTP.class);
            } catch (IOException e) {
                throw new AuthnAdapterException(e);
            }
        }

        return null;


    }



    /**
     * Checked before the password and device tests, so for form posts a non-blank pf.submit always
     * selects the user id step.
     */
    private boolean isSubmitUserId(HttpServletRequest req) {
        if (apiSupport.isApiRequest(req)) {
            return ActionSpec.SUBMIT_USERID.getId().equals(apiSupport.getActionId(req));
        }

        return StringUtils.isNotBlank(req.getParameter("pf.submit"));
    }

    /**
     * Signing exists only as an API action; form requests never match.
     */
    private boolean isSubmitJwtForSignature(HttpServletRequest req) {
        if (apiSupport.isApiRequest(req)) {
            return ActionSpec.SUBMIT_JWT_FOR_SIGNATURE.getId().equals(apiSupport.getActionId(req));
        }

        return false;
    }

    /**
     * Verifying exists only as an API action; form requests never match.
     */
    private boolean isSubmitJwtForVerifying(HttpServletRequest req) {
        if (apiSupport.isApiRequest(req)) {
            return ActionSpec.SUBMIT_JWT_FOR_VERIFY.getId().equals(apiSupport.getActionId(req));
        }

        return false;
    }

    private boolean isSubmitDeviceForOTP(HttpServletRequest req) {
        if (apiSupport.isApiRequest(req)) {
            return ActionSpec.SUBMIT_OTP_DEVICE.getId().equals(apiSupport.getActionId(req));
        }

        return StringUtils.isNotBlank(req.getParameter("pf.submit"));
    }

    /**
     * Validates the submitted user id for API requests; a blank user id
     * results in a validation error.
     *
     * @param req
     * @param submitted
     * @throws AuthnErrorException
     */
    private void validateSubmittedAttributes(HttpServletRequest req, SubmitUserId submitted)
            throws AuthnErrorException {
        if (apiSupport.isApiRequest(req)) {
            List<AuthnErrorDetail> errorDetails = new ArrayList<>();

            // Example: an API body with userId "   " is blank, so the method throws
            // VALIDATION_ERROR carrying one INVALID_USERID detail with the message "Invalid userId
            // :   ".
            if (StringUtils.isBlank(submitted.getUserId())) {
                errorDetails.add(ErrorDetailSpec.INVALID_USERID.makeInstanceBuilder().message("Invalid userId :" + submitted.getUserId()).build());
                AuthnError authnError = CommonErrorSpec.VALIDATION_ERROR.makeInstance();
                authnError.setDetails(errorDetails);

                throw new AuthnErrorException(authnError);
            }
        }
    }

    /**
     * Matches the lowercased User-Agent against fixed substrings. For example, a header containing
     * "iPhone" becomes "iphone" and matches, while a missing header counts as non-mobile.
     */
    private boolean isMobileRequest(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        if (userAgent != null) {
            userAgent = userAgent.toLowerCase();
            return userAgent.contains("mobile") || userAgent.contains("iphone") || userAgent.contains("ipad") ||
                    userAgent.contains("android") || userAgent.contains("windows phone") ||
                    userAgent.contains("opera mini") || userAgent.contains("blackberry");
        }
        return false;
    }

    /**
     * API requests match the common cancel action id; form requests match a non-blank pf.cancel
     * parameter.
     */
    private boolean isCancelRequest(HttpServletRequest req) {
        if (apiSupport.isApiRequest(req)) {
            return CommonActionSpec.CANCEL_AUTHENTICATION.getId().equals(apiSupport.getActionId(req));
        }

        return StringUtils.isNotBlank(req.getParameter("pf.cancel"));
    }

    /**
     * Only API requests get a response here; for a form request nothing is written.
     */
    private void renderResponse(HttpServletRequest req, HttpServletResponse resp, AuthnAdapterResponse authnAdapterResponse, Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
        if (apiSupport.isApiRequest(req)) {
            renderApiResponse(req, resp, authnAdapterResponse, inParameters);
        }
    }

    /**
     * Starts a flow. It builds the custom JWT, redirects the browser to the mobile or desktop
     * landing page with the JWT and flowId as query parameters, and writes the USER_ID_REQUIRED
     * state.
     */
    private void renderApiResponse(HttpServletRequest req, HttpServletResponse resp, AuthnAdapterResponse authnAdapterResponse, Map<String, Object> inParameters) throws AuthnAdapterException, IOException {

        UserIdRequired model = new UserIdRequired();
        // One-element array passed to createCustomJWT as an output slot; element 0 is read back
        // afterwards as the JWT for the model.
        String[] customJwtArray = new String[1];

        CustomJWT customJWT = new CustomJWT();
        customJWT.createCustomJWT(req, resp, authnAdapterResponse,inParameters, customJwtArray, adminUser, adminPassword,urlClaimsValidation, x509PrivateKeyPemFormat, x509PublicKeyPemFormat);

        model.setCustomJWT(customJwtArray[0]);
        AuthnState<UserIdRequired> authnState = apiSupport.makeAuthnState(
                req,
                StateSpec.USER_ID_REQUIRED, model);

        // The User-Agent check picks the mobile redirect URL; every other client gets the
        // landing-page URL.
        String landingPageUrl = isMobileRequest(req) ? mobileUrlRedirect : urlLandingPage;

        // The flowId is the last segment of the request URI
        setFlowIdFromUri(req, model);
        String flowId = model.getFlowId();

        // The values are joined into the query as they are, and '?' is added here, so the
        // configured URL is expected to carry no query string.
        resp.sendRedirect(landingPageUrl + "?customJwt=" + model.getCustomJWT() + "&flowId=" + flowId);



        try {
            apiSupport.writeAuthnStateResponse(req, resp, authnState);

        } catch (IOException e) {
            throw new AuthnAdapterException(e);
        }

    }

    @Override
    public AuthnApiPluginDescriptor getApiPluginDescriptor() {
        return AuthnApiPlugin.super.getApiPluginDescriptor();
    }

    /**
     * Declares USER_ID_REQUIRED as the state in this plugin's API spec.
     */
    @Override
    public PluginApiSpec getApiSpec() {
        return new PluginApiSpec(Arrays.asList(
                new AuthnStateSpec[]{StateSpec.USER_ID_REQUIRED}));
    }

    /**
     * Walks the signed-request claims map through claims, then userinfo, then
     * openbanking_intent_id, then value. Each level must be present as a map for the cast and
     * lookup to succeed.
     */
    private String fetchIntentId(Map<String, Object> inParameters) {
        Map mapClaims = (Map) inParameters.get("com.teltatec.adapter.input.parameter.signed.request.claims");
        Map mapSubClaims = (Map) mapClaims.get(
                "claims");
        Map mapUserInfo = (Map) mapSubClaims.get(
                "userinfo");
        Map mapOpenBankingIntentId = (Map) mapUserInfo.get(
                "openbanking_intent_id");
        return (String) mapOpenBankingIntentId.get("value");
    }

    /**
     * The OAuth client id supplied by the host becomes the iss attribute.
     */
    private String fetchIssuer(Map<String, Object> inParameters) {
        return (String) inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id");
    }

    public void setFlowIdFromUri(HttpServletRequest request, UserIdRequired model) {
        String uri = request.getRequestURI();
        String[] parts = uri.split("/"); // Split the URL by slashes
        // Example: "/a/b/xyz" splits into "", "a", "b", "xyz", giving flowId xyz. split drops
        // trailing empty strings, so "/a/b/xyz/" also gives xyz. A URI of just "/" yields no
        // parts, and then no flowId is set.
        if (parts.length > 0) {
            model.setFlowId(parts[parts.length - 1]); // Get the last part of the URL
        }
    }

}
