/*
 * Checks one identity id against a REST service and, unless the service reports it verified, sends
 * that identity a verification link through the distributed-id client. An instance keeps one
 * VerifyData that the private helpers fill in step by step: the user id from a lookup or a newly
 * created user, then the short code and verification URL. performVerification drives the sequence
 * and copies the user id onto the request data before the status query. Helper failures are logged
 * and turned into empty or leftover values rather than thrown.
 */
package com.teltatec.adapter.idp.shocard.verify;

import com.teltatec.adapter.idp.shocard.data.RestClientApiData;
import com.teltatec.adapter.idp.shocard.data.VerifyData;
import com.teltatec.adapter.idp.shocard.util.OkHttpRestClient;
import com.teltatec.did.sdk.client.DistributedIdClient;
import com.teltatec.did.sdk.client.service.model.Challenge;
import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyUser {

    private final Log logger = LogFactory.getLog(this.getClass());
    private VerifyData verifyData = null;
    private String shocardId;

    /**
     * The shocardId is kept here for the user lookup, user creation and share target, and in
     * verifyData, which later REST calls receive.
     */
    public VerifyUser(String shocardId) {
        this.shocardId = shocardId;
        verifyData = new VerifyData();
        verifyData.setShocardId(shocardId);
    }

    /**
     * A null id from the lookup makes isBlank throw, and the catch treats that like a blank id:
     * not found, with no user id set.
     */
    private Boolean userExists(RestClientApiData restClientApiData) {
        Boolean userFound = false;
        try {
            String userId = OkHttpRestClient.getUser(restClientApiData, shocardId);
            if (!userId.isBlank()) {
                verifyData.setUserId(userId);
                userFound = true;
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return userFound;
    }

    /**
     * On failure this returns the empty string, and performVerification still copies it onto the
     * request data.
     */
    private String createUserStub(RestClientApiData restClientApiData) {
        String userId = "";
        try {
            userId = OkHttpRestClient.createUser(restClientApiData, shocardId);
            verifyData.setUserId(userId);
        } catch (Exception e) {
            logger.error(e);
        }
        return userId;
    }

    /**
     * Errors yield "", which never equals VERIFY_SUCCESS, so a failed status query leads to the
     * verification path.
     */
    private String verifyStatus(RestClientApiData restClientApiData) {
        String verifyStatus = "";
        try {
            verifyStatus = OkHttpRestClient.getVerifyStatus(restClientApiData);
        } catch (Exception e) {
            logger.error(e);
        }
        return verifyStatus;
    }

    /**
     * The REST call returns a new VerifyData that replaces the field; its short code and the base
     * URL build the verification URL. If either step throws, whatever URL the field already holds
     * is returned.
     */
    private String getVerificationCodeUrl(RestClientApiData restClientApiData) {
        try {
            verifyData = OkHttpRestClient.getVerificationCode(restClientApiData, verifyData);
            verifyData.setIdVerificationUrl(restClientApiData.getBaseUrl().toString(), verifyData.getShortCode());
        } catch (Exception e) {
            logger.error(e);
        }
        return verifyData.getIdVerificationUrl();
    }

    /**
     * Returns "success" if the user is already verified, otherwise "perform" after sending a
     * verification request (none when the verification code request fails).
     */
    public String performVerification(RestClientApiData restClientApiData, DistributedIdClient didClient) {
        String status = "perform";
        String userId = "";
        if (userExists(restClientApiData)) {
            userId = verifyData.getUserId();
        } else {
            userId = createUserStub(restClientApiData);
        }
        restClientApiData.setUserId(userId);

        if (!verifyStatus(restClientApiData).equals(VerifyData.VERIFY_SUCCESS)) {
            printDebugMessage("Preparing sharedata message...");
            String url = getVerificationCodeUrl(restClientApiData);
            printDebugMessage("Id Verification Url: " + url);
            // a failed verification code request leaves no URL to send
            if (url != null) {
                createVerifyRequest(didClient, url);
            }
        } else {
            printDebugMessage("User is successfully verified!");
            verifyData.setStatus(VerifyData.VERIFY_SUCCESS);
            status = "success";
        }
        return status;
    }

    /**
     * The claim holds one key, idv_url, and the share exposes only that key. UUID.fromString
     * throws IllegalArgumentException for a shocardId that is not a UUID, and nothing here catches
     * it.
     */
    private void createVerifyRequest(DistributedIdClient didClient, String idvUrl) {
        Map<String, String> data = new HashMap<>();
        data.put("idv_url", idvUrl);
        String actionMessage = "{ \"action\" : \"id_verification\" }";
        Claim claim = didClient.createClaimForSelf(data);
        List<String> keyList = new ArrayList<>();
        keyList.add("idv_url");
        Share share = new Share(keyList, claim);
        List<Share> shareList = new ArrayList<>();
        shareList.add(share);
        didClient.shareData(UUID.fromString(shocardId), actionMessage, Challenge.create(), shareList);
    }

    public VerifyData getVerifyData() {
        return verifyData;
    }

    /**
     * Messages go to both the logger and standard output.
     */
    private void printDebugMessage(String message) {
        logger.debug(message);
        System.out.println(message);
    }

    private void printErrorMessage(String message) {
        logger.error(message);
        System.out.println(message);
    }

}
