/*
 * Pairs a short code with a fixed log text for each condition. Both public fields are set once per
 * constant.
 */
package com.teltatec.adapter.idp.twitter;

public enum LoggerMessage {
	
	NO_RESUME_PATH("001", "No resume path was specified for redirection."),
	CSRF_INCONSISTENT("002", "CSRF token received does not match token sent.");
	
	public String code;
	public String message;
	
	private LoggerMessage(String errorCode, String errorMsg)
	{
		code = errorCode;
		message = errorMsg;
	}

}
