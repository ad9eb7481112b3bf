package com.teltatec.adapter.idp.api.action;

import io.swagger.v3.oas.annotations.media.Schema;

public class SubmitUserId {

    private String userId;

    public SubmitUserId() {

    }
    /**
     * Returns the user's id.
     *
     * @return The user's id.
     */
    @Schema(description = "The user's id.", required = true)
    public String getUserId() {
        return userId;
    }

    /**
     * Setter for the user's id.
     *
     * @param userId The user's id.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
