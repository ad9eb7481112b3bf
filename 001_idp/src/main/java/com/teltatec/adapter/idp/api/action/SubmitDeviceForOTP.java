package com.teltatec.adapter.idp.api.action;

import io.swagger.v3.oas.annotations.media.Schema;

public class SubmitDeviceForOTP {

    private String otpDevice;

    public SubmitDeviceForOTP() {

    }
    /**
     * Returns the user's device for OTP.
     *
     * @return The user's device for OTP.
     */
    @Schema(description = "The user's device for OTP.", required = true)
    public String getOtpDevice() {
        return otpDevice;
    }

    /**
     * Setter for the user's device for OTP.
     *
     * @param otpDevice The user's device for OTP.
     */
    public void setOtpDevice(String otpDevice) {
        this.otpDevice = otpDevice;
    }
}
