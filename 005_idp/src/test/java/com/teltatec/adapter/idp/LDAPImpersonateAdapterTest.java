package com.teltatec.adapter.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import stubs.Browser;

class LDAPImpersonateAdapterTest {

    private static final String CAROL = "uid=carol,ou=People,dc=example,dc=com";
    private static final String GRACE = "cn=Gray\\, Grace (Sales),ou=People,dc=example,dc=com";

    /** The host with the example settings (in.userid=admin, a member) and the directory on port 10051. */
    private static Browser host(String... overrides) throws Exception {
        String[] all = new String[overrides.length + 1];
        all[0] = "ldap.port=10051";
        System.arraycopy(overrides, 0, all, 1, overrides.length);
        return Browser.host(all);
    }

    private static String success(String user) {
        return "{\"status\":\"SUCCESS\",\"attributes\":{\"impersonatedUsername\":\"" + user + "\"}}";
    }

    /** Opens a flow; returns the search form's action (the resume path). */
    private static String flow(Browser browser) throws Exception {
        Matcher m = Pattern.compile("action=\"(/flow/\\w+)\"").matcher(browser.get("/start").body());
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void nonMemberPassesAsSelf() throws Exception {
        Browser bob = host("in.userid=bob");
        assertEquals(success("bob"), bob.get("/start").body());
        // nor may a non-member pick a user
        assertEquals(success("bob"), bob.post("/start", "ACTION_IMPERSONATE", "SELECT_USER",
                "SELECTED_USERNAME", CAROL).body());
    }

    @Test
    void memberGetsSearchForm() throws Exception {
        String form = host().get("/start").body();
        assertTrue(form.contains("<form method=\"post\" action=\"/flow/"), form);
        assertTrue(form.contains("Last name <input type=\"text\" name=\"HTML_SEARCHFIELD_sn\" value=\"\">"), form);
        assertTrue(form.contains("First name <input type=\"text\" name=\"HTML_SEARCHFIELD_givenName\""), form);
        assertTrue(form.contains("Results show: User ID Name Email"), form);
    }

    @Test
    void searchShowsResultsOrWhyNot() throws Exception {
        Browser admin = host();
        String flow = flow(admin);
        String page = admin.post(flow, "HTML_SEARCHFIELD_sn", "Smith", "HTML_SEARCHFIELD_givenName", "").body();
        assertTrue(page.contains("value=\"" + CAROL + "\"></td><td>carol</td><td>Carol Smith</td><td>carol@example.com"), page);
        assertTrue(page.contains("<td>dave</td>") && !page.contains("<td>erin</td>"), page);
        assertTrue(admin.post(flow, "HTML_SEARCHFIELD_sn", "Nobody").body().contains("returned no results"));
        assertTrue(admin.post(flow, "HTML_SEARCHFIELD_sn", "S*").body().contains("too many results"));
        assertTrue(admin.post(flow, "HTML_SEARCHFIELD_sn", "a(b").body().contains("illegal characters"));
    }

    @Test
    void selectedUserIsKeptForTheSession() throws Exception {
        Browser admin = host();
        assertEquals("{\"status\":\"FAILURE\"}", admin.post(flow(admin), "ACTION_IMPERSONATE", "SELECT_USER",
                "SELECTED_USERNAME", "uid=nobody,ou=People,dc=example,dc=com").body());
        assertEquals(success("carol"), admin.post(flow(admin), "ACTION_IMPERSONATE", "SELECT_USER",
                "SELECTED_USERNAME", CAROL).body());
        assertEquals(success("carol"), admin.get("/start").body());
    }

    @Test
    void userWhoseDnHasCommaAndParentheses() throws Exception {
        // grace, a member, gets the search form; admin may pick her
        assertTrue(host("in.userid=grace").get("/start").body().contains("<form"));
        Browser admin = host();
        assertEquals(success("grace"), admin.post(flow(admin), "ACTION_IMPERSONATE", "SELECT_USER",
                "SELECTED_USERNAME", GRACE).body());
    }

    @Test
    void skipPassesAsSelf() throws Exception {
        Browser admin = host();
        assertEquals(success("admin"), admin.post(flow(admin), "ACTION_IMPERSONATE", "SKIP").body());
    }
}
