/*
 * Checks the adaptor's answer to an id_token_hint posted to /start. Tokens come from the host's
 * token endpoint, which signs the claim JSON posted to it. A sub claim yields SUCCESS with its
 * value as username. No hint, a foreign signature, an expired token, a token without the sub
 * claim, or a string that is not such a token each yield a bare FAILURE.
 */
package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Browser;
import stubs.Host;

class SampleEAMAdaptorTest {
    static Browser browser;

    @BeforeAll
    static void start() throws Exception {
        browser = Browser.host();
    }

    /**
     * Mints a signed token for the given claims by posting them to the token endpoint on the port
     * configured as eam.port; the response body is the token itself.
     */
    static String hint(String claims) throws Exception {
        return browser.post("https://localhost:" + Host.setting("eam.port") + "/token", "claims", claims).body();
    }

    @Test
    void hintInPostedBodyIsSuccess() throws Exception {
        String hint = hint("{\"sub\":\"jdoe\"}");
        assertEquals("{\"status\":\"SUCCESS\",\"attributes\":{\"username\":\"jdoe\"}}",
                browser.post("/start", "state", "x", "id_token_hint", hint).body());
    }

    @Test
    void noHintIsFailure() throws Exception {
        assertEquals("{\"status\":\"FAILURE\"}", browser.post("/start", "state", "x").body());
    }

    @Test
    void hintNotSignedByTheTenantOrExpiredIsFailure() throws Exception {
        // The token's header and payload are kept and only the signature is replaced, made with a
        // freshly generated RSA key, so the signer is the one thing that differs.
        String[] part = hint("{\"sub\":\"jdoe\"}").split("\\.");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Signature other = Signature.getInstance("SHA256withRSA");
        other.initSign(generator.generateKeyPair().getPrivate());
        other.update((part[0] + "." + part[1]).getBytes());
        String foreign = part[0] + "." + part[1] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(other.sign());
        assertEquals("{\"status\":\"FAILURE\"}", browser.post("/start", "id_token_hint", foreign).body());
        // exp is in seconds since the epoch, so subtracting sixty gives a token that expired a
        // minute ago.
        String expired = hint("{\"sub\":\"jdoe\",\"exp\":" + (System.currentTimeMillis() / 1000 - 60) + "}");
        assertEquals("{\"status\":\"FAILURE\"}", browser.post("/start", "id_token_hint", expired).body());
    }

    @Test
    void hintWithoutTheClaimOrJsonIsFailure() throws Exception {
        assertEquals("{\"status\":\"FAILURE\"}", browser.post("/start", "id_token_hint", hint("{\"name\":\"jdoe\"}")).body());
        assertEquals("{\"status\":\"FAILURE\"}", browser.post("/start", "id_token_hint", "e30.e30.e30").body());
    }
}
