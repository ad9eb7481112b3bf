/*
 * Authenticates a request without user interaction from a signed JWT passed in the id_token_hint
 * request parameter. The constructor builds the two-field configuration screen and the attribute
 * contract. configure copies the key-set URL and claim name into public fields, which lookupAuthN
 * reads on every call, so configuration must happen first. lookupAuthN decodes the token and
 * fetches the JSON Web Key Set over HTTPS. It takes the certificate of the key whose kid matches
 * the header, checks the RSA SHA-256 signature and any exp claim, and returns SUCCESS with the
 * username attributes or FAILURE with an error written to the response.
 */
package com.teltatec.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.api.authn.AuthnApiPlugin;
import com.teltatec.sdk.api.authn.AuthnApiPluginDescriptor;
import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.model.AuthnError;
import com.teltatec.sdk.api.authn.model.AuthnErrorDetail;
import com.teltatec.sdk.api.authn.spec.AuthnErrorDetailSpec;
import com.teltatec.sdk.api.authn.spec.PluginApiSpec;
import com.teltatec.sdk.api.authn.util.AuthnApiSupport;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

public class SampleEAMAdaptor implements IdpAuthenticationAdapterV2, AuthnApiPlugin {
	/**
	 * Attribute names in the contract and keys of the attribute map built on success; both places
	 * must use the same constants.
	 */
	private static final String ATTR_SUB = "username";
	/**
	 * The two field labels are also the keys configure reads back, so renaming one here changes
	 * both.
	 */
	private static final String CONFIG_BASE_TATTR = "Entra Token Username holder";
	private static final String CONFIG_BASE_JWKS = "Entra Tenant JWKS";
	private static final String sub = "";
	
	private static final String ATTR_PREFERED_USERNAME = "prefered";
	
	private final IdpAuthnAdapterDescriptor descriptor;
	
	/**
	 * Claim name looked up in the token payload; stays null until configure runs.
	 */
	public String jwksun = null;
	
	/**
	 * Key-set address; it must be an https URL, because lookupAuthN casts the opened connection to
	 * HttpsURLConnection.
	 */
	public String jwksurl = null;
	
	// config
	public SampleEAMAdaptor() {

		TextFieldDescriptor jwksNetworkAddressField = new TextFieldDescriptor(CONFIG_BASE_JWKS,
				"Enter the url of the Entra JWKS");
		
		jwksNetworkAddressField.setDefaultValue("https://login.microsoftonline.com/tenantid/discovery/v2.0/keys");
		
		TextFieldDescriptor jwksUserNameField = new TextFieldDescriptor(CONFIG_BASE_TATTR,
				"Enter the field with the username");
		
		// The default is guidance text, and configure stores the field verbatim, so lookupAuthN
		// would look for a claim with exactly this name.
		jwksUserNameField.setDefaultValue("sub or preferred_username");

		AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor("Set the details of the Entra Tenant JWKS and the attribute to use from the login hint");
		
		guiDescriptor.addField(jwksNetworkAddressField);
		guiDescriptor.addField(jwksUserNameField);
		
		// Lists the attribute names this adapter can return; lookupAuthN fills exactly these two
		// keys.
		Set<String> contract = new HashSet<String>();
		contract.add(ATTR_SUB);
		contract.add(ATTR_PREFERED_USERNAME);
		
		// Built once here; getAdapterDescriptor hands back this same instance.
		this.descriptor = new IdpAuthnAdapterDescriptor(this, "Sample EAM Adapter", contract, false, guiDescriptor,
				false);
	}

	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return this.descriptor;
	}

	/**
	 * Keeps no session state, so logout reports success without touching the request or response.
	 */
	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req, HttpServletResponse resp,
			String resumePath) throws AuthnAdapterException, IOException {
		return true;
	}

	/**
	 * Replaces both fields on each call; lookupAuthN sees the latest values.
	 */
	public void configure(Configuration configuration) {
		jwksun = configuration.getFieldValue(CONFIG_BASE_TATTR);
		jwksurl = configuration.getFieldValue(CONFIG_BASE_JWKS);	
	}

	
	public Map<String, Object> getAdapterInfo() {
		return null;
	}

	
	// get username from the signature-verified id_token_hint
	public AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp,
			Map<String, Object> inParameters) throws AuthnAdapterException, IOException {
		// Retrieve the SP entityId
		String spEntityId = (String) inParameters.get("com.teltatec.adapter.input.parameter.partner.entityid");
		// Starts with no status; every return path below sets one first.
		AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
		
		try {
			
			
			String b64String = req.getParameter("id_token_hint");
			// A missing token gives FAILURE without writing an error body, unlike the later
			// failure paths.
			if (b64String == null) {
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				return authnAdapterResponse;
			}
									
			// Split the token into its parts
	        String[] parts = b64String.split("\\.");
	        String header = parts[0];
	        String jpayload = parts[1];
	        String signature = parts[2];

	        // Decode the Base64Url-encoded header and payload
	        byte[] headerBytes = Base64.getUrlDecoder().decode(header);
	        byte[] payloadBytes = Base64.getUrlDecoder().decode(jpayload);
	        byte[] signatureBytes = Base64.getUrlDecoder().decode(signature); // Base64Url decoding for signature

	        // Convert the payload and header from byte array to String
			String headerJson = new String(headerBytes, StandardCharsets.UTF_8);
	        String payloadJsonString = new String(payloadBytes, StandardCharsets.UTF_8);

	        JSONObject payloadJson = new JSONObject(payloadJsonString);
	        // getString throws JSONException when the configured claim is absent, while
	        // preferred_username is optional and becomes null.
	        String sub = payloadJson.getString(jwksun);
	        String prefered = payloadJson.optString("preferred_username", null);
	        

	        
	        System.out.println("pre jwks url"+ jwksurl +" " );	        
            // A malformed URL or network error raises an IOException, which is not caught here and
            // leaves the method.
            URL url = new URL(jwksurl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            System.out.println("connected" );
            // Read response
            StringBuilder response = new StringBuilder();
            // Lines are joined without separators, which keeps JSON intact; try-with-resources
            // closes the stream.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                System.out.println("built" +response.toString());
            }
            // Parse JWKS JSON
            JSONObject jwksJson = new JSONObject(response.toString());
            JSONArray keys = jwksJson.getJSONArray("keys");
            // The key named by the token header's kid
            String kid = new JSONObject(headerJson).getString("kid");
            JSONObject jwk = null;
            // The loop does not stop at the first match, so with duplicate kids the last one wins.
            for (int i = 0; i < keys.length(); i++) {
                if (kid.equals(keys.getJSONObject(i).optString("kid"))) {
                    jwk = keys.getJSONObject(i);
                }
            }
            // Throwing JSONException routes an unknown kid into the same catch and error response
            // as a malformed token.
            if (jwk == null) {
                throw new JSONException("No key " + kid + " in the JWKS");
            }
            JSONArray x5c = jwk.getJSONArray("x5c");
            // Only the first x5c entry is used; its public key does the verification.
            String certificateBase64 = x5c.getString(0); // Base64 DER certificate
            System.out.println("publickey" +certificateBase64);
            
            
            // Decode the Base64 certificate
            byte[] decoded = Base64.getDecoder().decode(certificateBase64);
            System.out.println("decoded" +decoded);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
            X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(bais);
            PublicKey publicKey = certificate.getPublicKey();
            

         // Create a Signature object for verifying the signature
	        Signature sig = Signature.getInstance("SHA256withRSA");
	        sig.initVerify(publicKey);

	        // Update the Signature object with the header and payload (signinput) to prepare for verification
	        sig.update((header + "." + jpayload).getBytes(StandardCharsets.UTF_8));

	        // Verify the signature, and the expiry where the token has one
	        boolean verifies = sig.verify(signatureBytes)
	                && (!payloadJson.has("exp") || payloadJson.getLong("exp") > System.currentTimeMillis() / 1000);

			if (verifies) {
				
								
			    System.out.println("Subject: " + sub);
	            			    
			    
			    String remoteAddressStr = req.getRemoteAddr();
	            
	            System.out.println("Client '" + remoteAddressStr + "' is trying to sign on to SP '" + sub + " " + spEntityId + "'");               
	            	            
	                                  
	            
	            // prefered may be null when the token lacks preferred_username.
	            Map<String, Object> attributes = new HashMap<>();
	            attributes.put(ATTR_SUB, sub);
	            attributes.put(ATTR_PREFERED_USERNAME, prefered);
	            authnAdapterResponse.setAttributeMap(attributes);
	            authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.SUCCESS);
	            
				
			} else {
				// Authentication failed, send the error to the client
				authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
				AuthnApiSupport apiSupport = AuthnApiSupport.getDefault();
				AuthnErrorDetailSpec requestFailed = new AuthnErrorDetailSpec.Builder().code("1001")
						.message("An invalid was provided.").build();

				AuthnErrorDetail errorDetail = requestFailed.makeInstanceBuilder().build();
				AuthnError authnError = CommonErrorSpec.VALIDATION_ERROR.makeInstanceBuilder().detail(errorDetail)
						.build();
				apiSupport.writeErrorResponse(req, resp, authnError);				
			}
		} catch (SignatureException | JSONException |InvalidKeyException |CertificateException   |NoSuchAlgorithmException | IndexOutOfBoundsException | IllegalArgumentException e) {
			authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
			System.out.println("exception by Alex");			
			AuthnApiSupport apiSupport = AuthnApiSupport.getDefault();
			AuthnError error = new AuthnError.Builder().code("1001").message("Invalid credentials provided.").build();
			apiSupport.writeErrorResponse(req, resp, error);
		}
		return authnAdapterResponse;
	}

	public PluginApiSpec<?, ?, ?, ?> getApiSpec() {
		return null;
	}


	/**
	 * Non-interactive, matching lookupAuthN, which never prompts and decides from the request
	 * alone.
	 */
	public AuthnApiPluginDescriptor getApiPluginDescriptor() {
		return new AuthnApiPluginDescriptor.Builder()
				.interactive(false) 
				.build();
	}

	@Deprecated
	public Map lookupAuthN(HttpServletRequest req, HttpServletResponse resp, String partnerSpEntityId,
			AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException {
		// Only the map-based lookupAuthN overload is supported.
		throw new UnsupportedOperationException();
	}

	/**
	 * Keeps only pairs with a non-empty key and value, and a repeated key keeps its last value.
	 * For example, "a=1&b=&=c&d" yields just a=1; a null query string throws NullPointerException.
	 */
	private Map<String, String> parseQueryString(String queryString) {
		Map<String, String> params = new HashMap<>();
		for (String param : queryString.split("&")) {
			int idx = param.indexOf("=");
			if (idx > 0 && idx < param.length() - 1) {
				String key = decode(param.substring(0, idx));
				String value = decode(param.substring(idx + 1));
				params.put(key, value);
			}
		}
		return params;
	}

	/**
	 * Any decoding failure, such as a malformed escape like "%zz", returns an empty string instead
	 * of throwing.
	 */
	private String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

}
