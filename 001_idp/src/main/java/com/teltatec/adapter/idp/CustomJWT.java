package com.teltatec.adapter.idp;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.exception.AuthnErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jose4j.base64url.Base64Url;
import org.jose4j.json.JsonUtil;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;
import org.sourceid.saml20.adapter.AuthnAdapterException;

/**
 * Issues, signs and verifies the adapter's custom JWTs (RS256), with the key pair given as PEM
 * text: a PKCS#8 private key and an X.509 (SubjectPublicKeyInfo) public key.
 */
public class CustomJWT {

    private static final Logger log = LogManager.getLogger(CustomJWT.class);

    private static final String SIGNED_REQUEST_CLAIMS = "com.teltatec.adapter.input.parameter.signed.request.claims";
    private static final String CLIENT_ID_PARAMETER = "com.teltatec.adapter.input.parameter.oauth.client.id";
    private static final String OPENBANKING_INTENT_ID = "openbanking_intent_id";
    private static final String CLIENT_ID = "client_id";
    private static final String FLOW_ID = "flowId";

    /**
     * Has the claims-validation API check the flow's Open Banking intent id and client id, then
     * puts into customJwtArray[0] a compact JWT signed with the private key that carries them and
     * the flow id. A refused or failed check throws.
     */
    public void createCustomJWT(HttpServletRequest req, HttpServletResponse resp, AuthnAdapterResponse authnAdapterResponse,
                                Map<String, Object> inParameters, String[] customJwtArray, String adminUser, String adminPassword,
                                String claimsValidationUrl, String privateKeyPem, String publicKeyPem)
            throws AuthnAdapterException, IOException {
        String intentId = fetchIntentId(inParameters);
        String clientId = (String) inParameters.get(CLIENT_ID_PARAMETER);
        if (intentId == null || clientId == null) {
            throw new AuthnAdapterException("The request carries no Open Banking intent id or no client id.");
        }
        validateClaims(intentId, clientId, adminUser, adminPassword, claimsValidationUrl);

        String uri = req.getRequestURI();
        JwtClaims claims = new JwtClaims();
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(5);
        claims.setClaim(OPENBANKING_INTENT_ID, intentId);
        claims.setClaim(CLIENT_ID, clientId);
        claims.setClaim(FLOW_ID, uri.substring(uri.lastIndexOf('/') + 1));
        try {
            customJwtArray[0] = sign(claims.toJson(), privateKey(privateKeyPem));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | JoseException e) {
            throw new AuthnAdapterException(e);
        }
        log.debug("Custom JWT issued for intent {}", intentId);
    }

    /**
     * Signs the claims of the submitted compact JWT with the private key.
     *
     * @return the signed compact JWT.
     * @throws AuthnErrorException when the submitted value is no JWT.
     */
    public String signJwt(String jwt, String privateKeyPem, String publicKeyPem)
            throws NoSuchAlgorithmException, InvalidKeySpecException, AuthnErrorException {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length < 2) {
            throw invalid("The submitted value is not a JWT.");
        }
        try {
            JwtClaims claims = JwtClaims.parse(Base64Url.decodeToUtf8String(parts[1]));
            return sign(claims.toJson(), privateKey(privateKeyPem));
        } catch (InvalidJwtException e) {
            throw invalid("The submitted JWT carries no claims.");
        } catch (JoseException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Verifies the JWT's RS256 signature with the public key.
     *
     * @throws AuthnErrorException when the signature is not valid.
     */
    public void verifySignatureOfJwt(String jwt, String privateKeyPem, String publicKeyPem)
            throws NoSuchAlgorithmException, InvalidKeySpecException, AuthnErrorException {
        PublicKey publicKey = publicKey(publicKeyPem);
        if (jwt != null) {
            try {
                JsonWebSignature jws = new JsonWebSignature();
                jws.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT,
                        AlgorithmIdentifiers.RSA_USING_SHA256));
                jws.setCompactSerialization(jwt);
                jws.setKey(publicKey);
                if (jws.verifySignature()) {
                    log.debug("JWT signature verified");
                    return;
                }
            } catch (JoseException e) {
                log.debug("JWT not verified: {}", e.getMessage());
            }
        }
        throw invalid("The JWT's signature is not valid.");
    }

    private void validateClaims(String intentId, String clientId, String adminUser, String adminPassword,
                                String claimsValidationUrl) throws AuthnAdapterException {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put(OPENBANKING_INTENT_ID, intentId);
        request.put(CLIENT_ID, clientId);
        String credentials = Base64.getEncoder().encodeToString(
                (adminUser + ":" + adminPassword).getBytes(StandardCharsets.UTF_8));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(claimsValidationUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Basic " + credentials);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JsonUtil.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            log.debug("Claims validation answered {} {}", status, body);
            if (status != 200 || !Boolean.TRUE.equals(JsonUtil.parseJson(body).get("valid"))) {
                throw new AuthnAdapterException("Claims validation refused intent " + intentId + ": " + status + " " + body);
            }
        } catch (IOException | JoseException e) {
            throw new AuthnAdapterException("Claims validation failed for intent " + intentId, e);
        }
    }

    private static String fetchIntentId(Map<String, Object> inParameters) {
        Object value = inParameters.get(SIGNED_REQUEST_CLAIMS);
        for (String key : new String[]{"claims", "userinfo", OPENBANKING_INTENT_ID, "value"}) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value instanceof String ? (String) value : null;
    }

    private static String sign(String payload, PrivateKey privateKey) throws JoseException {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(payload);
        jws.setKey(privateKey);
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        jws.setHeader("typ", "JWT");
        return jws.getCompactSerialization();
    }

    private static PrivateKey privateKey(String pem) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der(pem)));
    }

    private static PublicKey publicKey(String pem) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der(pem)));
    }

    private static byte[] der(String pem) throws InvalidKeySpecException {
        try {
            return Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException("The key is not PEM text.", e);
        }
    }

    private static AuthnErrorException invalid(String message) {
        return new AuthnErrorException(CommonErrorSpec.VALIDATION_ERROR.makeInstanceBuilder().message(message).build());
    }
}
