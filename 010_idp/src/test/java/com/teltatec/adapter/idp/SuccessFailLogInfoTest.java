/*
 * Checks the /start answer under default settings and with the adapter set to fail: SUCCESS
 * attributes that include a numeric randomValue and a runTimestamp string, or a 500 response
 * carrying the adapter's custom error message.
 */
package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import stubs.Browser;

class SuccessFailLogInfoTest {

    @Test
    void successWithAttributesAfterLoggingEverything() throws Exception {
        String body = Browser.host().get("/start").body();
        assertTrue(body.matches("\\{\"status\":\"SUCCESS\",\"attributes\":\\{.*\"randomValue\":[0-9]+.*}}"), body);
        assertTrue(body.contains("\"runTimestamp\":\""), body);
    }

    @Test
    void failShowsTheAdaptersMessage() throws Exception {
        HttpResponse<String> response = Browser.host("field.Success Or Fail Response=Fail").get("/start");
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("This is a custom error message returned by the adapter."), response.body());
    }
}
