package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

import stubs.Browser;
import stubs.Host;

class AccessManagerAdapterTest {

    @Test
    void signInThroughJourneyThenValidSession() throws Exception {
        Browser b = Browser.host();
        String journey = b.get("/start").headers().firstValue("Location").orElseThrow();
        assertTrue(journey.startsWith("http://localhost:10040/am/XUI/?realm=alpha&authIndexType=service&authIndexValue=Login&goto="));
        assertTrue(b.get(journey).body().contains("<form"));
        String back = URLDecoder.decode(journey.substring(journey.indexOf("goto=") + 5), StandardCharsets.UTF_8);
        HttpResponse<String> login = b.post("http://localhost:10040/am/XUI/", "realm", "alpha", "goto", back,
                "username", "jdoe", "password", "jdoe-Pass1");
        assertEquals(back, login.headers().firstValue("Location").orElseThrow());
        // a second instance configured with another cookie name leaves this one's name alone
        ForgeRockAmAdapter other = new ForgeRockAmAdapter();
        Properties settings = Host.load(Path.of("settings.properties"), "field.Cookie Name=otherSession");
        Host.interpolate(settings);
        other.configure(Host.check(other.getAdapterDescriptor().getGuiDescriptor(), settings));
        assertEquals("{\"status\":\"SUCCESS\",\"username\":\"jdoe\",\"attributes\":{\"uid\":\"jdoe\"}}",
                b.get(back.substring(back.indexOf("/flow/"))).body());
    }

    @Test
    void rootRealmSessionIsValidated() throws Exception {
        Browser b = Browser.host("accessmanager.port=10041", "accessmanager.realms=/", "field.Realm=/");
        b.post("http://localhost:10041/am/XUI/", "realm", "/", "username", "jdoe", "password", "jdoe-Pass1");
        assertEquals("{\"status\":\"SUCCESS\",\"username\":\"jdoe\",\"attributes\":{\"uid\":\"jdoe\"}}",
                b.get("/start").body());
    }

    @Test
    void sessionNotIssuedRedirectsToJourney() throws Exception {
        Browser b = Browser.host();
        HttpResponse<String> r = b.get("/start", "Cookie", "amSession=forged");
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").orElseThrow().contains("/am/XUI/?realm=alpha"));
    }

    @Test
    void non200AnswerIsAdapterException() throws Exception {
        HttpResponse<String> r = Browser.host("field.Realm=beta").get("/start", "Cookie", "amSession=any");
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("Authentication failed"));
    }

    @Test
    void emptyRequiredFieldRefused() {
        assertEquals("Realm is required",
                assertThrows(ValidationException.class, () -> Browser.host("field.Realm=")).getMessage());
    }
}
