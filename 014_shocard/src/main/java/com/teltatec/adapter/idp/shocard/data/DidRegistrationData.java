/*
 * Groups registration fields as private strings; with no methods or constructor arguments, nothing
 * sets them.
 */
package com.teltatec.adapter.idp.shocard.data;

public class DidRegistrationData {

	private String id;
	private String applicationInstance;
	private String note;
	private String shareRequest;
	private String sessionID;
	private String requestLink;
	
	private static final String REGISTRATION_NOTE = "Register";
	
	
}
