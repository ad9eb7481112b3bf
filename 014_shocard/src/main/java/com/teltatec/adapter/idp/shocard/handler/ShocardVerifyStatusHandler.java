/*
 * Reads the session's restClientApiData and verifyData and asks the identity cloud for the user's
 * ID verification status. It stores that status back in verifyData, plus the current instant as
 * the verified time stamp on success. It answers the status with the short code and verification
 * URL. Without either session attribute it answers 404.
 */
package com.teltatec.adapter.idp.shocard.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.adapter.idp.shocard.data.RestClientApiData;
import com.teltatec.adapter.idp.shocard.data.VerifyData;
import com.teltatec.adapter.idp.shocard.util.OkHttpRestClient;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.state.SessionStateSupport;
import org.sourceid.websso.servlet.adapter.Handler;

/**
 * Answers the claims page's poll with the ID verification status of the user registering in this
 * session: {"status", "shortCode", "idVerificationUrl"}; records the status in the session's verifyData.
 */
public class ShocardVerifyStatusHandler implements Handler {

	public void handle(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		SessionStateSupport sessionStateSupport = new SessionStateSupport();
		RestClientApiData restClientApiData = (RestClientApiData) sessionStateSupport.getAttribute("restClientApiData",
				req, resp);
		VerifyData verifyData = (VerifyData) sessionStateSupport.getAttribute("verifyData", req, resp);

		if (restClientApiData == null || verifyData == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No ID verification in this session");
			return;
		}

		// An IOException from a refused call propagates out of handle, and verifyData is left as
		// it was.
		String status = OkHttpRestClient.getVerifyStatus(restClientApiData);
		verifyData.setStatus(status);

		if (VerifyData.VERIFY_SUCCESS.equals(status)) {
			verifyData.setVerifiedTimeStamp(Instant.now().toString());
		}

		sessionStateSupport.setAttribute("verifyData", verifyData, req, resp, false);

		// status is "" when the user has no ID verification, as getVerifyStatus returns.
		Map<String, String> answer = new HashMap<String, String>();
		answer.put("status", status);
		answer.put("shortCode", verifyData.getShortCode());
		answer.put("idVerificationUrl", verifyData.getIdVerificationUrl());

		resp.setContentType("application/json");
		new ObjectMapper().writeValue(resp.getWriter(), answer);
	}
}
