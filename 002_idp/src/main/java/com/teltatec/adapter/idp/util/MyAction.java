/*
 * Implements an admin-screen action that, when invoked, prints a console message and returns a
 * fixed string.
 */
package com.teltatec.adapter.idp.util;

import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;

public class MyAction implements ActionDescriptor.Action
{
	/**
	 * The configuration argument is unused, so every call gives the same output and result.
	 */
	public String actionInvoked(Configuration config)
	{
		System.out.println("we did this!");

		return "done";
	}
}
