package com.teltatec.adapter.idp.shocard.data;

import java.io.Serializable;

/**
 * Context of the identity cloud's management API calls: the API base URL (ending with '/'), the
 * environment, the user in question, the population and identity provider new users belong to,
 * and the bearer access token. Kept in the HTTP session, so it is Serializable.
 */
public class RestClientApiData implements Serializable {

    private String baseUrl;
    private String environmentId;
    private String userId;
    private String populationId;
    private String identityProviderId;
    private String accessToken;

    public RestClientApiData(String baseUrl, String environmentId, String userId, String populationId,
            String identityProviderId, String accessToken) {
        this.baseUrl = baseUrl;
        this.environmentId = environmentId;
        this.userId = userId;
        this.populationId = populationId;
        this.identityProviderId = identityProviderId;
        this.accessToken = accessToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPopulationId() {
        return populationId;
    }

    public String getIdentityProviderId() {
        return identityProviderId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The access token is left out.
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("RestClientApiData: ");
        sb.append(" baseUrl: " + this.baseUrl);
        sb.append(" environmentId: " + this.environmentId);
        sb.append(" userId: " + this.userId);
        sb.append(" populationId: " + this.populationId);
        sb.append(" identityProviderId: " + this.identityProviderId);

        return sb.toString();
    }
}
