/*
 * Handles pushed authorization requests sent by POST and answers with a reference URI for the
 * stored parameters. `doPost` first authenticates the client through `ClientJwtValidator` and
 * answers 401 on failure. It then copies every parameter except `request` into a JSON object, and
 * `processRequestObject` validates either the plain parameters or the request object, answering
 * 400 on any failure. `dropOffRequestParameters` POSTs that JSON to the base URL plus
 * `/ext/ref/dropoff` and builds prefix + `REF`, which is returned with status 201 and
 * `expires_in`. `PARAuthorizationParamFilter` later strips the same prefix to fetch the parameters
 * back, so both must be configured with the same prefix and base URL.
 */
package com.teltatec.cdr.par;

import com.teltatec.cdr.par.utils.HttpResponseObj;
import com.teltatec.cdr.par.utils.MASSLClient;
import com.teltatec.cdr.par.utils.RequestParameterWrapper;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.sourceid.oauth20.bindings.AuthorizationEndpointBinding;
import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.domain.ClientManager;
import org.sourceid.oauth20.domain.ClientVerificationKeyResolver;
import org.sourceid.oauth20.handlers.AuthorizationRequestException;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.oauth20.validate.ClientJwtValidator;
import org.sourceid.openid.connect.domain.ConnectProviderRuntimePolicySupport;
import org.sourceid.openid.connect.domain.OpenIdConnectProviderInfo;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.servlet.HttpStatusCodeException;

public class PARRequestServlet extends HttpServlet {
	private static final String DEFAULT_PF = "https://localhost:9031";
	private static final String REF_DROPOFF = "/ext/ref/dropoff";
	private static final String DEFAULT_REQUEST_URI_PREFIX = "urn:ietf:params:oauth:request_uri:";
	/**
	 * This value is only reported to clients as `expires_in`; nothing in this class applies it to
	 * the stored reference.
	 */
	private static final int DEFAULT_REQUEST_URI_TIMEOUT = 60;
	
	private final Log log = LogFactory.getLog(this.getClass()); 
	private String requestUriPrefix = DEFAULT_REQUEST_URI_PREFIX;
	private String pingfederateBaseUrl = DEFAULT_PF;
	private String pfRefUsername = "";
	private String pfRefPassword = "";
	private String pfRefAdapter = "";
	private int requestUriTimeout = DEFAULT_REQUEST_URI_TIMEOUT;
	/**
	 * Obtained once per servlet instance and used by `getRequestJwtClaims` to look up the cached
	 * client by id.
	 */
	private final ClientManager clientManager = MgmtFactory.getClientManager();
	private ConnectProviderRuntimePolicySupport connectProviderRuntimePolicySupport = new ConnectProviderRuntimePolicySupport();
	
    private static final long serialVersionUID = 1L;
    
    @Override
    public void init(ServletConfig config) throws ServletException {
    	super.init(config);
    	requestUriPrefix = getConfiguration(config, "RequestURIPrefix", DEFAULT_REQUEST_URI_PREFIX);
    	pingfederateBaseUrl = getConfiguration(config, "PFBaseURL", DEFAULT_PF);
		pfRefUsername = getConfiguration(config, "PFAgentlessUsername", "");
		pfRefPassword = getConfiguration(config, "PFAgentlessPassword", "");
		pfRefAdapter = getConfiguration(config, "PFAgentlessAdapterId", "");
		
		try {
			// A value that does not parse as an integer, such as "abc", falls back to 60, and a
			// blank value already gets 60 from `getConfiguration`.
			requestUriTimeout = Integer.parseInt(getConfiguration(config, "RequestURITimeout", Integer.toString(DEFAULT_REQUEST_URI_TIMEOUT)));
		} catch (NumberFormatException e) {
			requestUriTimeout = DEFAULT_REQUEST_URI_TIMEOUT;
		}
    }

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
    @SuppressWarnings("unchecked")
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The content type is set first so that the 401, 400 and 201 bodies are all sent as JSON.
		response.setContentType("application/json");
		
    	Client clientObject = null;
    	try {
    		ClientJwtValidator jwtValidator = new ClientJwtValidator();
    		// A null client is turned into an exception so that it takes the same 401 path as a
    		// validation failure.
    		clientObject = jwtValidator.getValidClient(request);
    		if (clientObject == null)
    			throw new Exception("Unable to retrieve client object");
    	} catch (Exception e) {
    		log.error("Error validating client assertion", e);
    		this.setUnauthorized(response);
    		
    		return;
    	}
		
		JSONObject dropoffObject = new JSONObject();
    	
        // `getParameter` keeps only the first value of a repeated parameter. The `request`
        // parameter is skipped here, case-insensitively, and is stored only after
        // `processRequestObject` has validated it.
        for (String paramName : request.getParameterMap().keySet()) {
        	if (paramName.equalsIgnoreCase("request"))
        		continue;
        	
            dropoffObject.put(paramName , request.getParameter(paramName));
        }

        try {
        	this.processRequestObject(request, clientObject, dropoffObject);
        } catch (Exception e) {
        	log.error("Could not verify the request object", e);
        	// The exception message from whichever check failed becomes the `error_description`.
        	this.setBadRequest(response, "invalid_request_object", e.getMessage());

        	return;
        }
        
        String requestUri = this.dropOffRequestParameters(request, dropoffObject);
        // A failed drop-off is not reported as a JSON error; it surfaces as a `ServletException`
        // to the container.
        if (requestUri == null)
        	throw new ServletException("Could not drop off the pushed request parameters");
        
        this.setSuccess(response, requestUri);
    }
    
 	@Override
 	public void destroy() {
 		
 	}
	
	private void setBadRequest(HttpServletResponse response, String error, String description) throws IOException {
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		
		JSONObject responseObj = new JSONObject();
		responseObj.put("error", error);
		responseObj.put("error_description", description);
		
		PrintWriter pw = response.getWriter();
		pw.print(responseObj.toJSONString());
		// Each response helper writes one JSON body and closes the writer, so nothing may be
		// written to the response afterwards.
		pw.close(); 
	}
	
	@SuppressWarnings("unchecked")
	private void setSuccess(HttpServletResponse response, String requestUri) throws IOException {
		response.setStatus(HttpServletResponse.SC_CREATED);
		
		JSONObject responseObject = new JSONObject();
		responseObject.put("request_uri", requestUri);
		responseObject.put("expires_in", requestUriTimeout);
		
		PrintWriter pw = response.getWriter();
		pw.print(responseObject.toJSONString());
		pw.close(); 
	}
	
	private void setUnauthorized(HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		
		JSONObject responseObj = new JSONObject();
		responseObj.put("error", "invalid_client");
		responseObj.put("error_description", "Unable to verify client assertion");
		
		PrintWriter pw = response.getWriter();
		pw.print(responseObj.toJSONString());
		pw.close(); 
	}
	
	private String dropOffRequestParameters(HttpServletRequest request, JSONObject requestParameters) {
		String refDropoffEndpoint = this.pingfederateBaseUrl + REF_DROPOFF;
		
		String data = requestParameters.toJSONString();
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type",  "application/json");
		headers.put("Accept", "application/json");
		headers.put("ping.uname", this.pfRefUsername);
		headers.put("ping.pwd", this.pfRefPassword);
		headers.put("ping.instanceId", this.pfRefAdapter);
		
		HttpResponseObj dropoffResponse = null;
		
		try {
			dropoffResponse = MASSLClient.executeHTTP(refDropoffEndpoint, "POST", headers, data, null, null, true, 10000);
			
		} catch (Exception e) {
			log.error("Could not drop off the request parameters", e);
			return null;
		}
		
		if (dropoffResponse == null) {
			return null;
		}
		
		if (dropoffResponse.getStatusCode() != HttpServletResponse.SC_OK) {
			return null;
		}
		
		JSONParser parser = new JSONParser();
		JSONObject jsonRespObj = null;
		try {
			jsonRespObj = (JSONObject) parser.parse(dropoffResponse.getResponseBody());
		} catch (ParseException e) {
			log.error("Could not parse the drop-off response", e);
			return null;
		}
		
		String referenceValue = (String) jsonRespObj.get("REF");
		
		// For a returned `REF` of `abc` and the default prefix, the client receives
		// `urn:ietf:params:oauth:request_uri:abc`.
		return this.requestUriPrefix + referenceValue;
	}
	
	private void processRequestObject(HttpServletRequest request, Client clientObject, JSONObject dropoffObject) throws Exception {
		String requestObject = request.getParameter("request");
		// Without a request object, only two checks apply: `client_id` must equal the
		// authenticated client and `redirect_uri` must be one of its registered URIs.
		if (requestObject == null) {
			if (!StringUtils.equals(clientObject.getClientId(), request.getParameter("client_id")))
				throw new Exception("Could not validate client_id");
			if (!clientObject.getRedirectUris().contains(request.getParameter("redirect_uri")))
				throw new Exception("Invalid redirect_uri");
			return;
		}
		
		// A compact JWS has three dot-separated parts; part 1, the payload, is base64url-decoded
		// here without checking the signature, which `getRequestJwtClaims` verifies later.
		String[] splitRequestObject = requestObject.split("\\.");
		if (splitRequestObject.length != 3)
			throw new Exception("Request object is not a valid JWT");
		
		JSONParser parser = new JSONParser();
		
		byte[] decodedContent = Base64.getUrlDecoder().decode(splitRequestObject[1].getBytes());
		String requestClaimString = new String(decodedContent);
		JSONObject requestContent = (JSONObject) parser.parse(requestClaimString);
		if (requestContent == null)
			throw new Exception("Request content returned null");
		
		// Also check if the requestUri was passed in the clear.
		String requestUri = request.getParameter("request_uri") == null ? getClaimFromRequestObject(requestContent, "request_uri") : request.getParameter("request_uri");
		if (!StringUtils.isEmpty(requestUri)) {
			throw new Exception("request_uri should not be presented to PAR request");
		}
		
		// First, check that the client_id is correct.
		String clientId = request.getParameter("client_id") == null ? getClaimFromRequestObject(requestContent, "client_id") : request.getParameter("client_id");
		if (StringUtils.isEmpty(clientId)) {
			throw new Exception("Could not determine client_id");
		}
		
		if (!StringUtils.equals(clientObject.getClientId(), clientId)) {
			throw new Exception("Could not validate client_id");
		}
		
		// `redirect_uri` is taken only from the claim, never from the request parameter.
		String redirectUri = getClaimFromRequestObject(requestContent, "redirect_uri");
		if (redirectUri == null || !clientObject.getRedirectUris().contains(redirectUri)) {
			throw new Exception("Invalid redirect_uri");
		}
		
		// Check that the request object contains exp and the openid scope
		Object exp = getClaimFromRequestObject(requestContent, "exp");
		// Only the presence of `exp` is checked here.
		if (exp == null) {
			throw new Exception("Missing exp member");
		}
		
		String scope = getClaimFromRequestObject(requestContent, "scope");
		if (scope == null) {
			throw new Exception("Request object missing scopes");
		}
		
		// Scopes are split on single spaces; for example, "openid accounts" gives `[openid,
		// accounts]`, which passes.
		String[] scopeSplit = scope.split(" ");
		List<String> scopeList = Arrays.asList(scopeSplit);
		boolean hasOpenIDScope = scopeList.contains("openid");
		if (!hasOpenIDScope) {
			throw new Exception("Request object missing openid scope");
		}
		
		// Use the response_type request parameter, falling back to the request object claim.
		String responseType = request.getParameter("response_type") == null ? getClaimFromRequestObject(requestContent, "response_type") :  request.getParameter("response_type");
		
		// Use the standard library for openid connect for validation of items
		RequestParameterWrapper requestWrapper = new RequestParameterWrapper(request);
		requestWrapper.addParameter("client_id", clientId);
		requestWrapper.addParameter("response_type", responseType);
		
		AuthorizationEndpointBinding authorizationEndpointBinding = new AuthorizationEndpointBinding();
		authorizationEndpointBinding.doReceive(requestWrapper);
		
		// Validate the cdr_arrangement_id when present
		String arrangementId = getClaimFromRequestObject(requestContent, "cdr_arrangement_id");
		if (!StringUtils.isEmpty(arrangementId)) {
			// The returned value is ignored; only an exception matters, and it is reported as
			// `invalid_request_object`.
			CDRAURequestUtilities.getValidatedArrangementId(clientId, arrangementId, null);
		}
		
		// The claims are discarded; the call matters only for its exceptions, which reject a bad
		// signature, issuer, audience or algorithm.
		this.getRequestJwtClaims(clientId, requestObject, responseType);
		
		// Store the validated values in the dropoff object.
		dropoffObject.put("client_id", clientId);
		dropoffObject.put("response_type", responseType);
		dropoffObject.put("request", requestObject);
		
		return;
	}

	private String getClaimFromRequestObject(JSONObject requestContent, String claimName) {
		if (!requestContent.containsKey(claimName))
			return null;
		
		// Claim values are turned into strings, so a numeric `exp` of 42 comes back as "42".
		return requestContent.get(claimName).toString();
		
	}
	
    /**
     * Verifies the request object for the given client and returns its claims.
     * @return {@link org.jose4j.jwt.JwtClaims} parsed JwtClaims
     */
    private JwtClaims getRequestJwtClaims(String clientId, String requestObj, String responseType) throws HttpStatusCodeException, AuthorizationRequestException {

        // The issuer is used as the only accepted audience of the request object.
        String issuer = connectProviderRuntimePolicySupport.getIssuer();

        Client client = clientManager.getCachedClient(clientId);
        if (client != null && client.isEnabled()) {
            VerificationKeyResolver verificationKeyResolver = new ClientVerificationKeyResolver(client, false);

            // The issuer must be the client id and the audience must be this server's issuer, with
            // 60 seconds of clock skew. Signatures are not strictly required, so unsigned objects
            // get through only when the algorithm list allows `none`.
            JwtConsumerBuilder jwtConsumerBuilder = new JwtConsumerBuilder()
                    .setExpectedIssuer(false, clientId)
                    .registerValidator(new RequestObjectClientIdValidator(clientId))
                    .registerValidator(new RequestObjectResponseTypeValidator(responseType))
                    .setExpectedAudience(false, new String[]{issuer})
                    .setJwsAlgorithmConstraints(getSigRequiredConstraints(client))
                    .setDisableRequireSignature()
                    .setAllowedClockSkewInSeconds(60)
                    .setVerificationKeyResolver(verificationKeyResolver);

            // When signed requests are not required but the client has JWKS configured, key lookup
            // is skipped for `alg` `none`, so an unsigned object does not fail for lack of a key.
            if (!client.isRequireSignedRequests() && (StringUtils.isNotBlank(client.getJwksUrl()) || StringUtils.isNotBlank(client.getJwks()))) {
                jwtConsumerBuilder.setSkipVerificationKeyResolutionOnNone();
            }

            JwtConsumer jwtConsumer = jwtConsumerBuilder.build();

            try {
                return jwtConsumer.processToClaims(requestObj);
            } catch (InvalidJwtException e) {
                log.debug("Authorization server can not verify the signed request", e);
                // A JWT failure becomes a 400 `HttpStatusCodeException`, which `doPost` catches as
                // a generic exception and reports as `invalid_request_object`.
                throw new HttpStatusCodeException("Authorization server can not verify the signed request", HttpServletResponse.SC_BAD_REQUEST);
            }
        } else {
            if (client != null && !client.isEnabled()) {
                log.debug("Client " + client.getClientId() + " is disabled");
            }
            // Unknown and disabled clients both end here; only a disabled client is logged.
            throw new AuthorizationRequestException(null, "Unknown or invalid " + Parameters.CLIENT_ID);
        }
    }

    private AlgorithmConstraints getSigRequiredConstraints(Client client) {
        String[] algsArray;
        // A client-specific signing algorithm becomes the only one allowed. Otherwise the server's
        // supported algorithms are allowed, plus `none` when the client does not require signed
        // requests.
        if (StringUtils.isNotBlank(client.getRequestObjectSigningAlgorithm())) {
            algsArray = new String[]{client.getRequestObjectSigningAlgorithm()};
        } else {
            List<String> algs = OpenIdConnectProviderInfo.getVerificationAlgorithmsSupported();
            if (!client.isRequireSignedRequests()) {
                algs.add("none");
            }
            algsArray = algs.toArray(new String[algs.size()]);
        }
        return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algsArray);
    }

    /**
     * The `client_id` claim is optional, but when present it must equal the resolved client id.
     * Returning null means the check passed, and a string is the failure reason.
     */
    class RequestObjectClientIdValidator implements Validator {
        private final String clientId;

        public RequestObjectClientIdValidator(String clientId) {
            this.clientId = clientId;
        }
        public String validate(JwtContext jwtContext) throws MalformedClaimException {
            String clientIdClaimValue = jwtContext.getJwtClaims().getStringClaimValue(Parameters.CLIENT_ID);
            if (clientIdClaimValue != null) {
                if (!clientIdClaimValue.equals(clientId)) {
                    return "When present in the Request Object, the claim value must match the client_id request parameter value.";
                }
            }
            return null;
        }
    }

    /**
     * This works like the `client_id` check. If neither the parameter nor the claim supplied a
     * `response_type`, the expected value is null and an absent claim passes.
     */
    class RequestObjectResponseTypeValidator implements Validator {
        private final String responseType;

        public RequestObjectResponseTypeValidator(String responseType) {
            this.responseType = responseType;
        }

        public String validate(JwtContext jwtContext) throws MalformedClaimException {
            String clientResponseType = jwtContext.getJwtClaims().getStringClaimValue("response_type");
            if (clientResponseType != null) {
                if (!clientResponseType.equals(responseType)) {
                    return "When present in the Request Object, the claim value must match the response_type request parameter value.";
                }
            }
            return null;
        }
    }
	
	private String getConfiguration(ServletConfig config, String configurationName, String defaultValue) {
		String configurationValue =  config.getInitParameter(configurationName);
		// A blank or missing init parameter takes the default, just as in the filter.
		if (configurationValue == null || configurationValue.trim().equals("")) {
			configurationValue = defaultValue;
		}
		
		return configurationValue;
	}

}
