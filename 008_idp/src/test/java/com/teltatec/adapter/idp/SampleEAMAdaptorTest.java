package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

    @Test
    void hintInPostedBodyIsSuccess() throws Exception {
        String hint = browser.post("https://localhost:" + Host.setting("eam.port") + "/token",
                "claims", "{\"sub\":\"jdoe\"}").body();
        assertEquals("{\"status\":\"SUCCESS\",\"attributes\":{\"username\":\"jdoe\"}}",
                browser.post("/start", "state", "x", "id_token_hint", hint).body());
    }

    @Test
    void noHintIsFailure() throws Exception {
        assertEquals("{\"status\":\"FAILURE\"}", browser.post("/start", "state", "x").body());
    }
}
