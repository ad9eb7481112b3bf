/*
 * Carries one web session id, its login and register session ids, and a state string for each, in
 * the form PFShocardSessionManager stores and rebuilds. Both constructors set both states to
 * INITIAL_STATE, and the no-arg one also draws three random UUIDs.
 */
package com.teltatec.adapter.idp.shocard.data;

import java.util.UUID;

public class SessionData {

    private UUID loginSessionId;
    private UUID registerSessionId;
    private UUID webSessionId;
    private String loginState;
    private String registerState;

    /**
     * The four state values used for loginState and registerState; the setters accept any string,
     * so other values are not rejected.
     */
    public static final String INITIAL_STATE = "initial";
    public static final String PROCESSING_STATE = "processing";
    public static final String COMPLETE_STATE = "complete";
    public static final String ERROR_STATE = "error";

    public SessionData() {

        this.loginSessionId = UUID.randomUUID();
        this.registerSessionId = UUID.randomUUID();
        this.webSessionId = UUID.randomUUID();
        this.loginState = INITIAL_STATE;
        this.registerState = INITIAL_STATE;

    }

    /**
     * Takes the three ids as given, with no null check, and sets both states to INITIAL_STATE.
     */
    public SessionData(UUID loginSessionId, UUID registerSessionId, UUID webSessionId) {

        this.loginSessionId = loginSessionId;
        this.registerSessionId = registerSessionId;
        this.webSessionId = webSessionId;
        this.loginState = INITIAL_STATE;
        this.registerState = INITIAL_STATE;

    }

    public UUID getLoginSessionId() {
        return this.loginSessionId;
    }

    public void setLoginSessionId(UUID loginSessionId) {
        this.loginSessionId = loginSessionId;
    }

    public UUID getRegisterSessionId() {
        return this.registerSessionId;
    }

    public void setRegisterSessionId(UUID registerSessionId) {
        this.registerSessionId = registerSessionId;
    }

    public UUID getWebSessionId() {

        return this.webSessionId;

    }

    public void setWebSessionId(UUID webSessionId) {

        this.webSessionId = webSessionId;
    }

    public String getLoginState() {

        return this.loginState;
    }

    public void setLoginState(String state) {

        this.loginState = state;
    }

    public String getRegisterState() {

        return this.registerState;
    }

    public void setRegisterState(String state) {
        this.registerState = state;
    }

}
