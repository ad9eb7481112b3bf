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
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.CheckBoxFieldDescriptor;
import org.sourceid.saml20.adapter.gui.RadioGroupFieldDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * This is a PingFederate adapter.  The adapter will either control behavior by either always succeeding
 * or always failing.  If failing, you can have optional configurations with a custom message that 
 * will be returned to the calling partner application.
 *
 * Some logging of PingFederate values will also be performed.
 * 
 *   - Support for choosing either to return a success or fail state.
 *   - Support for logging all of the Misc IN_PARAMETER values
 *   - Support for logging HTTP headers
 *   - Support for logging chained adapter values 
 *   - Support for logging tracked http parameters
 *   - Support some options for the fail message
 */
public class SuccessFailLogInfo implements IdpAuthenticationAdapterV2, AuthnApiPlugin {
	
	/**
	 * These names are the keys under which the GUI stores each field and that configure() reads
	 * back with getFieldValue, so renaming one changes the configuration key it maps to.
	 */
	private final static String RADIO_BUTTON_FIELD_NAME = "Success Or Fail Response";
	/**
	 * Contract names are used twice: in the descriptor's contract set and as keys in the attribute
	 * map returned by lookupAuthN, so both must stay equal.
	 */
	private final static String CONTRACT_RANDOMVALUE_NAME = "randomValue";
	private static final String CONTRACT_RUNTIMESTAMP_NAME = "runTimestamp";	
	private static final String CHECKBOX_LOG_MISCINPARAMETERVALUES_NAME = "Misc IN_PARAMETER Values"; 
	private static final String CHECKBOX_LOG_HTTPHEADERS_NAME = "Log HTTP Headers";
	private static final String CHECKBOX_LOG_CHAINEDADAPTERVALUES_NAME = "Log Chained Adapter Values";
	private static final String CHECKBOX_LOG_TRACKEDHTTPPARAMETERS_NAME = "Log Tracked HTTP Parameters";
	private static final String CHECKBOX_RETURNCUSTOMMESSAGEONFAIL_NAME = "Return a custom message on failure";
	private static final String TEXTFIELD_CUSTOMFAILMESSAGE_NAME = "Custom Fail Message";
	
    private final IdpAuthnAdapterDescriptor descriptor;
    private Log log = LogFactory.getLog(getClass());
    /**
     * All of these stay null until configure() runs; lookupAuthN compares them with equals and so
     * expects configure() to have run first.
     */
    private String radioFieldValue = null;
    private String checkBoxFieldMiscInParameterValuesValue = null;
    private String checkBoxFieldHttpHeadersValue = null;
    private String checkBoxFieldChainedAdapterValuesValue = null;
    private String checkBoxFieldTrackedHttpParametersValue = null;
    private String checkBoxFieldReturnCustomMessageOnFailValue = null;
    private String textFieldCustomFailMessageValue = null;

    public SuccessFailLogInfo() {
        String desc = null;

    	// Setup a field value for the return status
    	desc = "Choose whether to have the adapter return success or fail";
        String[] radioOptions = {
                "Success",
                "Fail",
        };
        // The option strings "Success" and "Fail" are compared literally in lookupAuthN; changing
        // one here without changing it there sends that choice to the unknown branch, which fails.
        RadioGroupFieldDescriptor radioField = new RadioGroupFieldDescriptor(RADIO_BUTTON_FIELD_NAME, desc, radioOptions);

    	// Setup a field value to determine if we should log the Misc IN_PARAMETER values
    	desc = "Log Misc IN_PARAMETER values";
    	CheckBoxFieldDescriptor checkBoxFieldMiscInParameterValues  = new CheckBoxFieldDescriptor(CHECKBOX_LOG_MISCINPARAMETERVALUES_NAME, desc);
    	// Every logging checkbox starts unchecked, so nothing extra is logged unless an
    	// administrator turns it on.
    	checkBoxFieldMiscInParameterValues.setDefaultValue(false);
    	
    	// Setup a field value to determine if we should log the HTTP headers
    	desc = "Log HTTP Headers";
    	CheckBoxFieldDescriptor checkBoxFieldHttpHeaders  = new CheckBoxFieldDescriptor(CHECKBOX_LOG_HTTPHEADERS_NAME, desc);	    	
    	checkBoxFieldHttpHeaders.setDefaultValue(false);
    	
    	// Setup a field value to determine if we should log the chained adapter values
    	desc = "Log Chained Adapter Values";
    	CheckBoxFieldDescriptor checkBoxFieldChainedAdapterValues  = new CheckBoxFieldDescriptor(CHECKBOX_LOG_CHAINEDADAPTERVALUES_NAME, desc);	    	
    	checkBoxFieldChainedAdapterValues.setDefaultValue(false);

    	// Setup a field value to determine if we should log the tracked HTTP params
    	desc = "Log Tracked HTTP Parameters";
    	CheckBoxFieldDescriptor checkBoxFieldTrackedHttpParameters  = new CheckBoxFieldDescriptor(CHECKBOX_LOG_TRACKEDHTTPPARAMETERS_NAME, desc);	    	
    	checkBoxFieldTrackedHttpParameters.setDefaultValue(false);
    	
    	// Setup a field value to determine if we should return a custom message on adapter fail
    	desc = "Return a custom message on adapter Fail";
    	CheckBoxFieldDescriptor checkBoxFieldReturnCustomMessageOnFail  = new CheckBoxFieldDescriptor(CHECKBOX_RETURNCUSTOMMESSAGEONFAIL_NAME, desc);	    	
    	checkBoxFieldReturnCustomMessageOnFail.setDefaultValue(false);
    	
    	// Setup a field value to enter in a custom error message for Fail
    	TextFieldDescriptor textFieldCustomFailMessage  = new TextFieldDescriptor(TEXTFIELD_CUSTOMFAILMESSAGE_NAME, "Enter in the custom error message to return on Fail");

    	// Create the GUI descriptor and add the fields
    	AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("Set the configuration for the adapter");
    	guiDescriptor.addField(radioField);
    	guiDescriptor.addField(checkBoxFieldMiscInParameterValues);
    	guiDescriptor.addField(checkBoxFieldHttpHeaders);
    	guiDescriptor.addField(checkBoxFieldChainedAdapterValues);
    	guiDescriptor.addField(checkBoxFieldTrackedHttpParameters);
    	guiDescriptor.addField(checkBoxFieldReturnCustomMessageOnFail);
    	guiDescriptor.addField(textFieldCustomFailMessage);

    	// Object Return
    	Set<String> contract = new HashSet<String>();
        contract.add(CONTRACT_RANDOMVALUE_NAME);
        contract.add(CONTRACT_RUNTIMESTAMP_NAME);
        // The contract set must list every key put into the attribute map in lookupAuthN.
        descriptor = new IdpAuthnAdapterDescriptor(this, "Success/Fail Log Info Example", contract, false, guiDescriptor, false);
    }

	@Override
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return descriptor;
	}

	@Override
	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp, String resumePath)
			throws AuthnAdapterException, IOException {
		// This adapter stores nothing per user, so logout has nothing to undo and always reports
		// success.
		return true;
	}

	@Override
	public AuthnApiPluginDescriptor getApiPluginDescriptor() {
		// Declared non-interactive because lookupAuthN never writes to the response; it always
		// returns or throws in a single call.
		return new AuthnApiPluginDescriptor.Builder().interactive(false).build();
	}

	@Override
	public PluginApiSpec getApiSpec() {
		return null;
	}

	@Override
	public void configure(Configuration configuration) {
		
		// Read the values from the config
		radioFieldValue = configuration.getFieldValue(RADIO_BUTTON_FIELD_NAME);
		// Checkbox values are kept as raw strings and later compared with "true".
		checkBoxFieldMiscInParameterValuesValue = configuration.getFieldValue(CHECKBOX_LOG_MISCINPARAMETERVALUES_NAME);
		checkBoxFieldHttpHeadersValue = configuration.getFieldValue(CHECKBOX_LOG_HTTPHEADERS_NAME);
		checkBoxFieldChainedAdapterValuesValue = configuration.getFieldValue(CHECKBOX_LOG_CHAINEDADAPTERVALUES_NAME);
		checkBoxFieldTrackedHttpParametersValue = configuration.getFieldValue(CHECKBOX_LOG_TRACKEDHTTPPARAMETERS_NAME);
		checkBoxFieldReturnCustomMessageOnFailValue = configuration.getFieldValue(CHECKBOX_RETURNCUSTOMMESSAGEONFAIL_NAME);
		textFieldCustomFailMessageValue = configuration.getFieldValue(TEXTFIELD_CUSTOMFAILMESSAGE_NAME);		
	}

	@Override
	public Map<String, Object> getAdapterInfo() {
		return null;
	}

	@Override
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId,
			AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException {
		// Only the overload taking inParameters is implemented; this signature always throws.
		throw new UnsupportedOperationException();
	}

    
	@Override
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters) throws AuthnAdapterException, IOException {

		log.debug("ENTER:lookupAuthN");
		log.debug(String.format("__________"));

		// If configured to do so, check for any miscellaneous string values passed into the adapter
		// via IN_PARAMETER values
		//
		if (checkBoxFieldMiscInParameterValuesValue.equals("true")) {
			// Each value is cast to String. A missing key logs as "null" because %s formats null
			// that way.
			log.debug(String.format("--- Displaying Misc IN_PARAMETER values"));
			
			// Show the partner that we're able to acquire misc values being sent in via an SP adapter
			// that may not be a part of the attributes output
			String spEntityId = (String)inParameters.get("com.teltatec.adapter.input.parameter.partner.entityid");
			log.debug(String.format("Partner Entity ID: %s", spEntityId));

			String applicationName = (String)inParameters.get("com.teltatec.adapter.input.parameter.application.name");
			log.debug(String.format("Application Name: %s", applicationName));
			
			String resumePath = (String)inParameters.get("com.teltatec.adapter.input.parameter.resume.path");
			log.debug(String.format("Resume Path: %s", resumePath));
			
			String oauthClientId = (String)inParameters.get("com.teltatec.adapter.input.parameter.oauth.client.id");
			log.debug(String.format("OAuth Client ID: %s", oauthClientId));
	
		} else {
			log.debug(String.format("--- NOT Displaying Misc IN_PARAMETER values"));
		}
		
		
		// If configured to do so, check the HTTP headers
		//
		if (checkBoxFieldHttpHeadersValue.equals("true")) {
			Enumeration incomingHttpHeaders = req.getHeaderNames();
			log.debug(String.format("--- Displaying HTTP headers"));
			while (incomingHttpHeaders.hasMoreElements()) {
				
				String headerName = (String)incomingHttpHeaders.nextElement();
				
				// A header sent more than once is logged once per value, each on its own line.
				Enumeration headerVals = req.getHeaders(headerName);
				while(headerVals.hasMoreElements()){
					String headerVal = (String)headerVals.nextElement();
					log.debug(String.format("HTTP Header: %s = %s", headerName, headerVal));
				}
			}
		} else {
			log.debug(String.format("--- NOT Displaying HTTP headers"));
		}		
		
		
		// If configured to do so, check the chained adapter values
		//
		if (checkBoxFieldChainedAdapterValuesValue.equals("true")) {
			// Each attribute is logged through its AttributeValue toString().
			Map<String, AttributeValue> chainedAttributes = (Map)inParameters.get("com.teltatec.adapter.input.parameter.chained.attributes");
			log.debug(String.format("--- Displaying Chained Attributes: %d", chainedAttributes.size()));
			for (Map.Entry<String, AttributeValue> entry : chainedAttributes.entrySet())
			{
				log.debug(String.format("%s=%s", entry.getKey(),  entry.getValue()));
			}
		} else {
			log.debug(String.format("--- NOT Displaying Chained Attributes"));
		}
		
		
		// If configured to do so, check the tracked HTTP request parameters
		//
		if (checkBoxFieldTrackedHttpParametersValue.equals("true")) {
			Map<String, Collection> trackedHttpRequestParams = (Map)inParameters.get("com.teltatec.adapter.tracked.http.request.params");
			log.debug(String.format("--- Displaying Tracked HTTP Request Params: %d", trackedHttpRequestParams.size()));
			for (Map.Entry<String, Collection> entry : trackedHttpRequestParams.entrySet())
			{
				// The whole entry, key together with its collection of values, is logged on one
				// line.
				log.debug(String.format("%s", entry));
			}
		} else {			
			log.debug(String.format("--- NOT Displaying Tracked HTTP Request Params"));
		}

		
        // Setup the object to return authentication data to PF
        //
        HashMap<String, Object> attributes = new HashMap<>();

        // Set a timestamp value to the contract
        Date date = new Date();
        // Stored as Date.toString() text in the JVM's default time zone, not as an epoch number.
        attributes.put(CONTRACT_RUNTIMESTAMP_NAME, date.toString());
        
        // Set a random number between 1 and 100 to the contract
        Random r = new Random();
        // nextInt(100) yields 0 to 99, so adding 1 gives 1 to 100; for example, 0 becomes 1 and 99
        // becomes 100.
        int randomNumber = r.nextInt(100) + 1;
        attributes.put(CONTRACT_RANDOMVALUE_NAME,  randomNumber);

        //
        // Display the return values
        // - do this even for an 'invalid' return as the idea is to potentially look 
        //   at the values in the logs on a fail
        //
		log.debug(String.format("--- Displaying Attribute Return Data: %d", attributes.size()));
		// These values are logged before the success or fail decision, so they also appear when
		// the custom-message path throws.
		for (Map.Entry<String, Object> entry : attributes.entrySet())
		{
			log.debug(String.format("%s=%s", entry.getKey(),  entry.getValue()));
		}

		
		// Provide an example where we process the cookie from the remember me adapter
		//
		log.debug(String.format("--- Processing the cookie from the remember me adapter"));
		
		// The remember me cookie value
		String rememberMeCookie = "eyJhbGciOiJFQ0RILUVTK0EyNTZLVyIsImVuYyI6IkEyNTZDQkMtSFM1MTIiLCJraWQiOiJjb20ucGluZ2lkZW50aXR5LnBzLnBmLmFkYXB0ZXIuaWRwLkZpbmdlcnByaW50VG9rZW4iLCJjdHkiOiJKV1QiLCJlcGsiOnsia3R5IjoiRUMiLCJ4IjoiTU9fekRMUk43d2VKRWcwZUIzd0JyczJQNHE3Q09RZkk4ZnBnd2Z2eEdJYyIsInkiOiIxV0R0akoxdExia0ZLU2p3S0lubk9tSWJhaGRmSkRMRmlaLWh2cUdYODR3IiwiY3J2IjoiUC0yNTYifX0.kIktTEPTqQlKIpeHlPrE88mfOhuLvY-1m_F5XC83E5kops-jxt-zoaG6kV1R2YQT1576vLmpybOuqyj4ZMBYbIChfx73a9Hu.yjbZJJONw5QJNKrMzTEfnQ.y7SXcd1queUTjwBMVBzVp3xFD_GKBWOeUy0bIE3tBs2N6ipxIqHzfVqfQNzErr7gw_7_xRfz9_fujfyaKCyprzezosf4Bv598Q4xiOxIBbjmYi0Spbeix7SLgSIwObDixtexB3wdRZsVMgqS_Uq_PA30sZe095AL1Lp89Bk6_rlbx9QXvXc2mPFFTMafkvNApwr3SA2u_kZfIDKGvphK87Tz0JMcB-BXMMsxeL8Y83-5s64JVTEH_ogan64froUFHGeFXJAXCdwgya5ZScpWTJkYV5GnLClOhMnkwJdYkuD9MjyN8TJco-AArHEZ7bFxBLR4EQBuPQ_O_CnoyZHOE80NJZbOQQrcjS1yHmzUO1S9f8xJtAPRS6oAP2wSow1U1v982liWsrnxT0thqmWiQODha3F9GyWqlGJbWsptzeERqg2VtqgemvnGVaZYg_cniwjcN93_Vlj0HKnKenl5Lg1I2s9QsypL71yR6a2OTabmuO-ViU-anN-prqn7rkbrErtPcgYknHWZx_6AeMBNZr9yN9XJGMj9u01PTk_KLn87k8qan8WLuxaPN5z84LX1.wLG8KNll_-tS5vC2_9c2kvjKM_a6QMifHquGckKLyOE";

		// The JWE key (public/private)
		String jweJson = "{\"kty\":\"EC\",\"kid\":\"com.pingidentity.ps.pf.adapter.idp.FingerprintToken\",\"x\":\"Ow8w-G0mAhePTo1GcFmhUJ6z8851ROydMgHXh6kZ4mk\",\"y\":\"dVusw6JYeZp-vWG1OiH8SSsPZIHH6AI5exkZ3bxYhLk\",\"crv\":\"P-256\",\"d\":\"YOUR_JWE_PRIVATE_KEY_D\"}";

		// The JWS key (public/private)
		String jwsJson = "{\"kty\":\"EC\",\"kid\":\"com.pingidentity.ps.pf.adapter.idp.FingerprintToken\",\"x\":\"3AY0t1T1CUtEFNjPzh0Kj4-pPT6SUW7arOOujJZRofI\",\"y\":\"y0haXnWaXPTLWaG5R4AwYbWsebjj3LIUDdSgW-lo1-0\",\"crv\":\"P-256\",\"d\":\"YOUR_JWS_PRIVATE_KEY_D\"}";
		
		// Any exception from parsing the keys or consuming the token is caught and logged, so the
		// adapter's outcome never depends on this step.
		try {
			// Acquire the keys
			PublicJsonWebKey jwe = PublicJsonWebKey.Factory.newPublicJwk(jweJson);
			// The encryption key's private part is used to decrypt, and only the public part of
			// the signing key is used to verify.
			PublicJsonWebKey jws = PublicJsonWebKey.Factory.newPublicJwk(jwsJson);
			
			// Give decrypting the cookie a try
			consumeJwt(rememberMeCookie, jwe, jws);
			
		} catch (Exception e) {
			
			// Formatting the exception with %s logs its toString() and not its stack trace.
			log.debug(String.format("Exception thrown decrypting the JWT value.  %s:%s %s",
					e.getClass(),
					e.getMessage(),
					e));
		}

		log.debug(String.format("Sucess/Failure Radio Button Value: %s", radioFieldValue));
		
		// Default to a successful adapter response but check for failures
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
        // The response starts as SUCCESS and only the branches below downgrade it.
        authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
        // The comparison is exact and case-sensitive against the radio option strings.
        if (radioFieldValue.equals("Success")) {
            log.debug(String.format("ADAPTERSTATUS: Success"));
        } else if (radioFieldValue.equals("Fail")) {
            log.debug(String.format("ADAPTERSTATUS: Fail"));
            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
        	
            // A custom message is used only when this checkbox is "true" and the text is
            // non-empty; otherwise the plain FAILURE response below is returned.
            if (checkBoxFieldReturnCustomMessageOnFailValue.equals("true")) {
            	// If a text string has content
            	if ((textFieldCustomFailMessageValue != null) && (textFieldCustomFailMessageValue.length() > 0)) {
            		
            		log.debug(String.format("FAILing with a custom message: %s", textFieldCustomFailMessageValue));
                	AuthnAdapterException authnEx = new AuthnAdapterException (textFieldCustomFailMessageValue);
                	// Allowing propagation lets the message reach the calling partner. Throwing
                	// here replaces the response, so no attributes are returned on this path.
                	authnEx.setAllowMessagePropagation(true);
                	throw authnEx;
            	}
            }

            // Reached when the custom-message checkbox is off or the message text is empty.
            log.debug(String.format("FAILing with the standard message"));
        } else {
            // Any value other than "Success" or "Fail" is treated as a failure, and no custom
            // message is ever used.
            log.debug(String.format("ADAPTERSTATUS: Unknown"));
        	authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
        }
        
        // The attribute map is attached to both SUCCESS and FAILURE responses.
        authnAdapterResponse.setAttributeMap(attributes);
        log.debug(String.format("__________"));
        log.debug("EXIT:lookupAuthN");
        return authnAdapterResponse;
	}

	/**
	 * Simple example to demonstrate how to decrypt/consume a JWE token using a set of asymmetric keys
	 * @param jwt A JWT token (normally being passed via a cookie)
	 * @param jwkEncryption The JWE key that makes up the public/private key pairs
	 * @param jwkSignature The JWS key that makes up the public/private key pairs
	 * @throws InvalidJwtException If unable to process the JWT token
	 */
    public void consumeJwt(String jwt, PublicJsonWebKey jwkEncryption, PublicJsonWebKey jwkSignature) throws InvalidJwtException {
    	
    	JwtClaims jwtClaims = null;  	
  	
		// A null token is ignored without an exception, and nothing is logged.
		if (jwt != null) {
    		// The presence of these restrictions make the consumer more strict based on known values 
    		// These are optional methods and not required.
    		// Elliptic Curve signature
    		AlgorithmConstraints jwsAlgConstraints = new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, 
    				"ES256");
    		// Elliptic Curve Diffie-Hellman key management
    		AlgorithmConstraints jweAlgConstraints = new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, 
    				"ECDH-ES+A128KW", 
    				"ECDH-ES+A256KW");
    		// Allowed content encryption algorithms
    		AlgorithmConstraints jweEncConstraints = new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, 
    				"A128CBC-HS256", 
    				"A256CBC-HS512");
    		
    		// The token is a signed JWT nested inside a JWE. Decryption uses the private
    		// encryption key and verification uses the public signing key. It must carry exp and
    		// sub claims, the issuer "FingerprintIssuer" and the audience "FingerprintAudience".
    		// Only ES256 signatures, ECDH-ES+A128KW or ECDH-ES+A256KW key management, and
    		// A128CBC-HS256 or A256CBC-HS512 content encryption are accepted; any other algorithm
    		// is rejected.
    		JwtConsumer jwtConsumer = new JwtConsumerBuilder()
    				.setRequireExpirationTime() // the JWT must have an expiration time
    				.setRequireSubject() // the JWT must have a subject claim
    				.setExpectedIssuer("FingerprintIssuer") // whom the JWT needs to have been issued by
    				.setExpectedAudience("FingerprintAudience") // to whom the JWT is intended for
    				.setDecryptionKey(jwkEncryption.getPrivateKey())
    				.setVerificationKey(jwkSignature.getPublicKey()) // verify the signature with the public key
    				// optional constraints
    				.setJwsAlgorithmConstraints(jwsAlgConstraints) 
    				.setJweAlgorithmConstraints(jweAlgConstraints)
    				.setJweContentEncryptionAlgorithmConstraints(jweEncConstraints)
    				// end optional constraints
    				.build(); // create the JwtConsumer instance
    		
    		// Any failed check throws InvalidJwtException before anything is logged.
    		jwtClaims = jwtConsumer.processToClaims(jwt);
    		// The claims are only logged; the method returns nothing to the caller.
    		log.debug(String.format("decrypted token value: %s", jwtClaims.toJson()));
    	}
    }
}
