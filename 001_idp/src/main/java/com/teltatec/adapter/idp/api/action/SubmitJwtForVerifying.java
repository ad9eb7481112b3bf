package com.teltatec.adapter.idp.api.action;

import io.swagger.v3.oas.annotations.media.Schema;

public class SubmitJwtForVerifying {

    private String customJwtForVerifying;

    public SubmitJwtForVerifying() {

    }
    /**
     * Returns the custom JWT.
     *
     * @return The custom JWT.
     */
    @Schema(description = "The custom JWT.", required = true)
    public String getCustomJwtForVerifying() {
        return customJwtForVerifying;
    }

    /**
     * Setter for the custom JWT.
     *
     * @param customJwtForVerifying The custom JWT.
     */
    public void setCustomJWTForVerifying(String customJwtForVerifying) {
        this.customJwtForVerifying = customJwtForVerifying;
    }
}
