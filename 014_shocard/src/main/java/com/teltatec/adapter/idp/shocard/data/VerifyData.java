/*
 * Holds the result of an identity verification: transaction id, status, short code, verification
 * URL, user and card ids, and a timestamp. It is a serializable bean whose only derived value is
 * the verification URL.
 */
package com.teltatec.adapter.idp.shocard.data;

import java.io.Serializable;

public class VerifyData implements Serializable {

    private String transactionId;
    private String status;
    private String shortCode;
    private String idVerificationUrl;
    private String userId;
    private String shocardId;
    private String verifiedTimeStamp;

    /**
     * Status values to compare against the status field; these fields are public and not final.
     */
    public static String VERIFY_SUCCESS = "SUCCESS";
    public static String VERIFY_INIT = "INIT";
    
    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getShocardId() {
        return this.shocardId;
    }

    public void setShocardId(String shocardId) {
        this.shocardId = shocardId;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShortCode() {
        return this.shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getIdVerificationUrl() {
        return this.idVerificationUrl;
    }

    /**
     * Sets shortCode and the URL together so they stay in step, and baseUrl must end with "/":
     * base "B/" and code "X1" give "B/idValidations/shortcode/X1". setShortCode alone leaves the
     * URL unchanged.
     */
    public void setIdVerificationUrl(String baseUrl, String shortCode) {
        this.shortCode = shortCode;
        this.idVerificationUrl = baseUrl + "idValidations/shortcode/" + shortCode;
    }

    public String getVerifiedTimeStamp() {
        return this.verifiedTimeStamp;
    }

    public void setVerifiedTimeStamp(String verifiedTimeStamp) {
        this.verifiedTimeStamp = verifiedTimeStamp;
    }

    @Override
    public String toString() {

        // Lists every field on one line, with null fields printed as "null".
        StringBuilder sb = new StringBuilder();

        sb.append("VerifyData: ");
        sb.append(" transactionId: " + this.transactionId);
        sb.append(" status: " + this.status);
        sb.append(" shortCode: " + this.shortCode);
        sb.append(" idVerificationUrl: " + this.idVerificationUrl);
        sb.append(" userId: " + this.userId);
        sb.append(" shocardId: " + this.shocardId);
        sb.append(" verifiedTimeStamp: " + this.verifiedTimeStamp);

        return sb.toString();
    }
}
