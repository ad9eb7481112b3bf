/*
 * Serves the login page's poll for one session. Each poll first reads the shares the DID client
 * receives for the application instance stored under appInstanceKeyName. It files each share as
 * the certification of the session named by its request's ss_id and marks that session complete.
 * Then it writes the polled session's state as {"state": ...}. A poll can therefore complete
 * sessions other than the one polled. When no instance is stored, no shares are fetched and only
 * the state is answered.
 */
package com.teltatec.adapter.idp.shocard.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.adapter.idp.shocard.PFShocardSessionManager;
import com.teltatec.adapter.idp.shocard.data.SessionData;
import com.teltatec.did.sdk.client.DistributedIdClient;
import com.teltatec.did.sdk.client.service.model.ApplicationInstance;
import com.teltatec.did.sdk.types.Share;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.sourceid.websso.servlet.adapter.Handler;

/**
 * Answers the login page's poll (?sessionId=<login or register session id>) with {"state": ...}.
 * First it fetches what wallets shared with this application instance from the DID service and
 * stores each share as the certification of the session its request's ss_id names ("ShoCardId" =
 * the wallet's id, and the shared "<CardType>-><Attribute>" claims), then marks that session complete.
 */
public class ShocardMessageHandler implements Handler {

	private static final Logger logger = LogManager.getLogger(ShocardMessageHandler.class);
	private PFShocardSessionManager sessionManager;
	private String appInstanceKeyName;

	public ShocardMessageHandler(PFShocardSessionManager sessionManager, String appInstanceKeyName) {
		this.sessionManager = sessionManager;
		this.appInstanceKeyName = appInstanceKeyName;
	}

	public void handle(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		UUID sessionId;

		try {
			// A missing parameter passes null to UUID.fromString, which throws
			// NullPointerException; a malformed one throws IllegalArgumentException. Both end in a
			// 400 before anything else happens.
			sessionId = UUID.fromString(req.getParameter("sessionId"));
		} catch (IllegalArgumentException | NullPointerException e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "sessionId must be a session's UUID");
			return;
		}

		Object applicationInstanceJson = sessionManager.getKeyValueStateSupport().getValue(appInstanceKeyName);

		if (applicationInstanceJson != null) {
			ApplicationInstance applicationInstance = ApplicationInstance.fromJson(applicationInstanceJson.toString());

			for (Share share : new DistributedIdClient.Builder(applicationInstance).build().receiveShares()) {
				storeShare(share);
			}
		}

		resp.setContentType("application/json");
		// getState yields null for a session the manager does not know, and Jackson writes that as
		// {"state":null}.
		new ObjectMapper().writeValue(resp.getWriter(),
				Collections.singletonMap("state", sessionManager.getState(sessionId)));
	}

	private void storeShare(Share share) {
		// Only the request data's "shocard" entry is read. A share with no request, or whose entry
		// is not a map holding ss_id, is skipped with a debug log.
		Object shocard = share.getRequest() == null ? null : share.getRequest().getData().get("shocard");

		if (!(shocard instanceof Map) || ((Map<?, ?>) shocard).get("ss_id") == null) {
			logger.debug("Share without a session id ignored.");
			return;
		}

		UUID sessionId = UUID.fromString(((Map<?, ?>) shocard).get("ss_id").toString());

		// A share naming a session this manager does not know is dropped, so no certification is
		// stored for it.
		if (sessionManager.getState(sessionId) == null) {
			logger.debug("Share for an unknown session ignored: " + sessionId);
			return;
		}

		// The claims are copied into a new map before ShoCardId is added, so the share's own claim
		// data is left unchanged.
		Map<String, Object> certification = new HashMap<String, Object>(share.getClaim().getData());
		certification.put("ShoCardId", share.getClaim().getSubject().toString());

		sessionManager.putCertification(sessionId, certification);
		sessionManager.updateSessionState(sessionId, SessionData.COMPLETE_STATE);
	}
}
