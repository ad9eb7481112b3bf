/*
 * Keeps two maps in a KeyValueStateSupport store. One links a web session id to its login and
 * register session ids and to their states; the other holds certifications keyed by operational
 * session id. The constructor must run first, since every other method casts the stored values to
 * HashMap and changes them in place. createSessionMap writes the links, and the getters and
 * updateSessionState read or change them through "session:" and "action:" string keys.
 * removeAllData deletes the certifications and the session keys for one SessionData, and each
 * change is written back with setValue under the same key.
 */
package com.teltatec.adapter.idp.shocard;

import com.teltatec.adapter.idp.shocard.data.SessionData;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.sourceid.saml20.adapter.state.KeyValueStateSupport;

public class PFShocardSessionManager {

    private static final Logger logger = LogManager.getLogger(PFShocardSessionManager.class);
    private KeyValueStateSupport keyValueStateSupport;
    /**
     * Store key for the String-to-String map that holds both the "session:<id>" links and the
     * "action:<id>" states.
     */
    final static String SESSION_MAP = "pf.session.map";
    /**
     * Store key for the certification map, whose keys are UUID objects rather than strings.
     */
    final static String CERTIFICATIONS = "shocard.certifications";

    public PFShocardSessionManager(KeyValueStateSupport keyValueStateSupport) {

        Map<String, String> sessionMap = new HashMap<>();

        Map<String, Object> certifications = new HashMap<>();

        this.keyValueStateSupport = keyValueStateSupport;

        // Each construction puts new empty maps under both keys, so any entries written earlier
        // under those keys through the same store are replaced.
        this.keyValueStateSupport.setValue(SESSION_MAP, sessionMap);

        this.keyValueStateSupport.setValue(CERTIFICATIONS, certifications);

    }

    /**
     * 
     * Wrapper for the createSessionMap(UUID,UUID,UUID,String,String) method
     * 
     * @param sessionData
     */
    public void createSessionMap(SessionData sessionData) {

        // Reads all five values from the SessionData, so its ids must be set; the no-arg
        // SessionData constructor fills them with random UUIDs.
        createSessionMap(sessionData.getWebSessionId(), sessionData.getLoginSessionId(),
                sessionData.getRegisterSessionId(), sessionData.getLoginState(), sessionData.getRegisterState());
    }

    /**
     * 
     * Takes a websessionId and two operational sessionIDs.
     * 
     *
     * 
     * @param websessionId
     * @param loginsessionId
     * @param registersesssionId
     * @param loginState
     * @param registerState
     * 
     */
    public void createSessionMap(UUID websessionId, UUID loginsessionId, UUID registersesssionId, String loginState,
            String registerState) {

        // The cast requires the constructor to have stored a HashMap under SESSION_MAP; if no map
        // is stored, this is null and the first containsKey throws.
        Map<String, String> map = (HashMap<String, String>) this.keyValueStateSupport.getValue(SESSION_MAP);

        // With web id W, login id L and register id R, this writes "session:W" -> "L:R",
        // "session:L" -> "W", "session:R" -> "W", "action:L" -> loginState and "action:R" ->
        // registerState.
        String webSessionKey = "session:" + websessionId.toString();
        String loginsessionKey = "session:" + loginsessionId.toString();
        String registersessionKey = "session:" + registersesssionId.toString();

        String loginActionKey = "action:" + loginsessionId.toString();
        String registerActionKey = "action:" + registersesssionId.toString();

        // Each of the five keys is checked on its own, so a duplicate key is logged and keeps its
        // old value while the other keys are still added.
        if (!map.containsKey(webSessionKey)) {
            map.put(webSessionKey, loginsessionId.toString() + ":" + registersesssionId.toString());
        } else {
            logger.error("Cannot add new sessionMap. Websession key: " + webSessionKey + " already exists.");
        }

        if (!map.containsKey(loginsessionKey)) {
            map.put(loginsessionKey, websessionId.toString());
        } else {
            logger.error("Cannot add new sessionMap. Login Session key: " + loginsessionKey + " already exists.");
        }

        if (!map.containsKey(registersessionKey)) {
            map.put(registersessionKey, websessionId.toString());
        } else {
            logger.error("Cannot add new sessionMap. Register Session key: " + registersessionKey + " already exists.");
        }

        if (!map.containsKey(loginActionKey)) {
            map.put(loginActionKey, loginState);

        } else {
            logger.error("Cannot add new sessionMap. Login Action key: " + loginActionKey + " already exists.");
        }

        if (!map.containsKey(registerActionKey)) {
            map.put(registerActionKey, registerState);

        } else {
            logger.error("Cannot add new sessionMap. Register Action key: " + registerActionKey + " already exists.");
        }
        // Writes back the same map object that was changed in place, keeping the store entry
        // current.
        keyValueStateSupport.setValue(SESSION_MAP, map);

    }

    /**
     * 
     * Gets Session Data from a websession Id.
     * 
     * @param webSesssionId
     * @return
     */
    public SessionData getSessionData(String webSesssionId) {

        logger.debug("Getting Session Data...");
        logger.debug("websessionID: " + webSesssionId);

        Map<String, String> map = (HashMap<String, String>) this.keyValueStateSupport.getValue(SESSION_MAP);

        SessionData sessionData = new SessionData();

        String webSessionKey = "session:" + webSesssionId;

        // Requires the web session to have been registered through createSessionMap; a missing key
        // gives null here, and the split below throws.
        String loginRegisterValue = map.get(webSessionKey);

        logger.debug("Key: " + webSessionKey + " Value: " + loginRegisterValue);

        // UUID strings use hyphens and never colons, so a stored "L:R" value splits into exactly
        // two parts.
        String[] loginRegisterArray = loginRegisterValue.split(":");

        String loginSessionId = "";
        String registerSessionId = "";

        // If the split does not give two parts, both ids stay empty and the UUID.fromString calls
        // below throw.
        if (loginRegisterArray.length == 2) {
            loginSessionId = loginRegisterArray[0];
            registerSessionId = loginRegisterArray[1];
            logger.debug("loginSessionID: " + loginSessionId);
            logger.debug("registerSessionId: " + registerSessionId);
        } else {
            logger.error("Could not split the websessionKey value: " + loginRegisterValue);

        }

        // The states are looked up through the login and register ids taken from the web session
        // entry, not through the web id itself.
        String registerStateKey = "action:" + registerSessionId;
        String loginStateKey = "action:" + loginSessionId;

        String registerState = map.get(registerStateKey);
        String loginState = map.get(loginStateKey);

        sessionData.setLoginSessionId(UUID.fromString(loginSessionId));
        sessionData.setRegisterSessionId(UUID.fromString(registerSessionId));
        sessionData.setWebSessionId(UUID.fromString(webSesssionId));
        sessionData.setLoginState(loginState);
        sessionData.setRegisterState(registerState);

        return sessionData;
    }

    /**
     * 
     * Update a session's state.
     * 
     * @param sessionId
     * @param state
     */
    public void updateSessionState(UUID sessionId, String state) {

        String sessionIdString = sessionId.toString();
        logger.debug("Updating session state...");
        logger.debug("SessionId: " + sessionIdString + " state: " + state);

        Map<String, String> map = (HashMap<String, String>) this.keyValueStateSupport.getValue(SESSION_MAP);

        // Works for either operational id, login or register, since createSessionMap gives both an
        // "action:" key.
        String key = "action:" + sessionIdString;

        // Only an existing state is changed; an unknown id is logged and no new entry is created.
        if (map.containsKey(key)) {
            map.put(key, state);
        } else {
            logger.error("The action key for this entry does not exist!");
        }

        keyValueStateSupport.setValue(SESSION_MAP, map);

    }

    /**
     * Gets an operational sessionID based on the original web sessionID: the login one, the first
     * of its "login:register" pair. Can return null.
     * 
     * @param websessionId
     * @return
     */
    public UUID getSessionId(UUID websessionId) {

        UUID sessionId = null;

        Map<String, String> map = (HashMap<String, String>) this.keyValueStateSupport.getValue(SESSION_MAP);

        String key = "session:" + websessionId.toString();

        if (map.containsKey(key)) {
            // The value stored for a web id is "login:register", so element 0 of the split is the
            // login id.
            sessionId = UUID.fromString(map.get(key).split(":")[0]);
        }

        return sessionId;
    }

    /**
     * Gets an web sessionID based on the operational session id (login or register).
     * Returns null if nothing is found.
     * 
     * @param sessionId
     * @return
     */
    public UUID getWebSessionId(UUID sessionId) {

        UUID websessionId = null;
        Map<String, String> map = (HashMap<String, String>) this.keyValueStateSupport.getValue(SESSION_MAP);

        // A web id's entry holds "L:R", which is not a single UUID, so only a login or register id
        // gives a value that UUID.fromString can parse.
        String key = "session:" + sessionId.toString();

        if (map.containsKey(key)) {
            websessionId = UUID.fromString(map.get(key));
        }

        return websessionId;
    }

    /**
     * 
     * Returns the state of an operational session ID. Returns null if nothing is
     * returned.
     * 
     * @param sessionId
     * @return
     */
    public String getState(UUID sessionId) {

        Map<String, String> map = (HashMap<String, String>) this.keyValueStateSupport.getValue(SESSION_MAP);

        // Concatenation turns the UUID into its string form, matching the keys createSessionMap
        // wrote; an unknown id returns null.
        return map.get("action:" + sessionId);

    }

    /**
     * Takes an operational sesssionID and puts the certification in a map under
     * that key.
     * 
     * @param sessionId
     * @param certification
     */
    public void putCertification(UUID sessionId, Map<String, Object> certification) {

        // Certifications are keyed by the UUID object itself, so lookups must pass a UUID and not
        // its string.
        Map<UUID, Object> map = (HashMap<UUID, Object>) this.keyValueStateSupport.getValue(CERTIFICATIONS);

        // A second certification for the same id is logged and dropped, and the first one stays.
        if (!map.containsKey(sessionId)) {
            map.put(sessionId, certification);
        } else {
            logger.error("Cannot add new certification. SessionId: " + sessionId.toString() + " already exists.");
        }
        keyValueStateSupport.setValue(CERTIFICATIONS, map);

    }

    /**
     * Takes an operational session id and returns the certification for that
     * sessionId. Returns null if the sessionId does not exist.
     * 
     * @param sesssionId
     * @return
     */
    public Map<UUID, Object> getCertification(UUID sesssionId) {

        Map<UUID, Object> certification = null;

        Map<UUID, Object> map = (HashMap<UUID, Object>) this.keyValueStateSupport.getValue(CERTIFICATIONS);

        if (map.containsKey(sesssionId)) {
            certification = (Map<UUID, Object>) map.get(sesssionId);
        } else {
            logger.debug("The certification does not contain key: " + sesssionId.toString());
        }

        return certification;
    }

    /**
     * Returns the keyValueStateSupport interface.
     * 
     * @return
     */
    public KeyValueStateSupport getKeyValueStateSupport() {
        return this.keyValueStateSupport;
    }

    /**
     * Logs every entry of both maps at debug level, certification values through their toString,
     * and reports a missing map instead of failing.
     */
    public void dumpToLog() {

        logger.debug("Dumping keyValueStateSupport...");

        logger.debug("Dumping SESSION_MAP");

        Map<String, String> map = (HashMap<String, String>) this.keyValueStateSupport.getValue(SESSION_MAP);

        if (map != null) {

            Set<Entry<String, String>> set = map.entrySet();
            for (Entry<String, String> entry : set) {
                logger.debug("Key: " + entry.getKey() + " Value:" + entry.getValue());
            }
        } else {
            logger.debug("SESSION_MAP is NULL.");
        }

        logger.debug("Dumping Certifications");

        Map<UUID, Object> certificationMap = (HashMap<UUID, Object>) this.keyValueStateSupport.getValue(CERTIFICATIONS);

        if (certificationMap != null) {
            Set<Entry<UUID, Object>> cert = certificationMap.entrySet();
            for (Entry<UUID, Object> entry : cert) {
                logger.debug("Key: " + entry.getKey().toString() + " Value:" + entry.getValue().toString());
            }

        } else {
            logger.debug("CERTIFICATIONS is NULL.");
        }
    }

    /**
     * Removes everything from the key value support map based on the SessionData
     * object passed in.
     * 
     * @param sessionData
     */
    public void removeAllData(SessionData sessionData) {

        UUID webSessionId = sessionData.getWebSessionId();
        UUID loginSessionId = sessionData.getLoginSessionId();
        UUID registerSessionId = sessionData.getRegisterSessionId();

        // Removes any certification stored under each of the three ids before the session keys are
        // cleared; an id without a certification is skipped.
        removeCertificationData(webSessionId);
        removeCertificationData(loginSessionId);
        removeCertificationData(registerSessionId);

        removeSessionData(sessionData);

    }

    /**
     * Removes the three "session:" links and the two "action:" states that createSessionMap wrote.
     * The keys are built by concatenating the UUIDs, so they match that string form, and a null id
     * gives "session:null", which matches nothing.
     */
    private void removeSessionData(SessionData sessionData) {
        Map<String, String> map = (HashMap<String, String>) this.keyValueStateSupport.getValue(SESSION_MAP);

        if (map.containsKey("session:" + sessionData.getWebSessionId())) {
            map.remove("session:" + sessionData.getWebSessionId());
        }

        if (map.containsKey("session:" + sessionData.getLoginSessionId())) {
            map.remove("session:" + sessionData.getLoginSessionId());
        }

        if (map.containsKey("session:" + sessionData.getRegisterSessionId())) {
            map.remove("session:" + sessionData.getRegisterSessionId());
        }
        if (map.containsKey("action:" + sessionData.getLoginSessionId())) {
            map.remove("action:" + sessionData.getLoginSessionId());
        }

        if (map.containsKey("action:" + sessionData.getRegisterSessionId())) {
            map.remove("action:" + sessionData.getRegisterSessionId());
        }

        keyValueStateSupport.setValue(SESSION_MAP, map);

    }

    /**
     * The map is written back only when an entry was actually removed.
     */
    private void removeCertificationData(UUID sessionId) {
        Map<UUID, Object> map = (HashMap<UUID, Object>) this.keyValueStateSupport.getValue(CERTIFICATIONS);
        if (map.containsKey(sessionId)) {
            map.remove(sessionId);
            keyValueStateSupport.setValue(CERTIFICATIONS, map);
        }

    }
}
