/*
 * Asks the DID client to create an application instance at the given API base URL, logs the new
 * instance's id at debug level, and returns the instance.
 */
package com.teltatec.adapter.idp.shocard.util;

import com.teltatec.did.sdk.client.DistributedIdClient;
import com.teltatec.did.sdk.client.service.model.ApplicationInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers an application instance of this adapter with the DID service.
 */
public class ShocardAppInstance {

	private static final Logger logger = LogManager.getLogger(ShocardAppInstance.class);

	public static ApplicationInstance create(String apiBaseUrl) {
		ApplicationInstance applicationInstance = DistributedIdClient.createApplicationInstance(apiBaseUrl);

		logger.debug("Registered application instance " + applicationInstance.getId() + " at " + apiBaseUrl);

		return applicationInstance;
	}
}
