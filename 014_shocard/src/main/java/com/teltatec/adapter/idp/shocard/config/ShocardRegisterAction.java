/*
 * Runs as an admin-screen action and returns the message shown to the user. It reads the "PingOne
 * Connection" field and checks that an access token can be obtained for that connection. It then
 * creates an application instance against the management API and stores the instance as JSON in
 * the key-value state under "ShocardApplicationInstance".
 */
package com.teltatec.adapter.idp.shocard.config;

import com.teltatec.access.PingOneEnvironmentAccessor;
import com.teltatec.adapter.idp.shocard.util.ShocardAppInstance;
import com.teltatec.did.sdk.client.service.model.ApplicationInstance;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;
import org.sourceid.saml20.adapter.state.KeyValueStateSupport;

public class ShocardRegisterAction implements ActionDescriptor.Action {

	private static final Logger logger = LogManager.getLogger(ShocardRegisterAction.class);
	private KeyValueStateSupport keyValueStateSupport;

	public ShocardRegisterAction(KeyValueStateSupport keyValueStateSupport) {

		this.keyValueStateSupport = keyValueStateSupport;
	}

	public String actionInvoked(Configuration configuration) {

		String connFieldValue = configuration.getFieldValue("PingOne Connection");
		// Used to get authentication credentials and Endpoint URL
		PingOneEnvironmentAccessor pingOneEnvironmentAccessor = new PingOneEnvironmentAccessor(connFieldValue);
		// The base URL ends in "/v1/" and is passed to ShocardAppInstance.create as its API root.
		String p1ApiBaseUrl = pingOneEnvironmentAccessor.getManagementEndpoint() + "/v1/";

		logger.debug("P1 Management API Endpoint: " + p1ApiBaseUrl);

		// Without an access token of the connection no application instance is created.
		try {
			// The token is discarded, so this call only serves as a check; an IOException ends the
			// action before any instance is created.
			pingOneEnvironmentAccessor.getAccessToken();
			logger.debug("AccessToken obtained.");

		} catch (IOException e) {
			e.printStackTrace();
			return "Failed to obtain an access token: " + e.getMessage();
		}

		ApplicationInstance appInstance = ShocardAppInstance.create(p1ApiBaseUrl);

		// The instance is stored as JSON text under a fixed key, not as the object itself.
		keyValueStateSupport.setValue("ShocardApplicationInstance", appInstance.toJson(true));

		logger.debug("----------------------------------");
		logger.debug("Created an Application Instance...");

		logger.debug("----------------------------------");

		return "Success!";
	}

}
