package com.teltatec.adapter.idp.api.action;

import io.swagger.v3.oas.annotations.media.Schema;

public class SubmitJwtForSigning {

    private String customJWTForSigning;

    public SubmitJwtForSigning() {

    }
    /**
     * Returns the custom JWT.
     *
     * @return The custom JWT.
     */
    @Schema(description = "The custom JWT.", required = true)
    public String getCustomJWTForSigning() {
        return customJWTForSigning;
    }

    /**
     * Setter for the custom JWT.
     *
     * @param customJWTForSigning The custom JWT.
     */
    public void setCustomJWTForSigning(String customJWTForSigning) {
        this.customJWTForSigning = customJWTForSigning;
    }
}
