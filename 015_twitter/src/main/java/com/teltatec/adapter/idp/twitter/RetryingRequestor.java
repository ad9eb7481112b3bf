/*
 * Calls a Request's makeRequest up to retryCount times and stops at the first success. Each try is
 * logged at debug level, and each try overwrites the response left by the one before.
 */
package com.teltatec.adapter.idp.twitter;

import org.apache.log4j.Logger;

public class RetryingRequestor {
	
	private static final Logger log = Logger.getLogger(RetryingRequestor.class);
	int retryCount = Constants.DEFAULT_RETRY_COUNT;
	public RetryingRequestor(){}
	
	public RetryingRequestor(int retryCount)
	{
		this.retryCount = retryCount;
	}
	
	public boolean makeRequest(Request request) throws RequestException
	{
		boolean status = false;
		
		// With a retryCount of zero or less the loop never runs, and the method returns false.
		for(int i = 1; i <= retryCount; i++)
		{
			status = request.makeRequest();
			if(status)
			{
				log.debug(String.format("Try %s of %s succeded.", i ,request.getRequestName()));
				 return true;
			} else {
				log.debug(String.format("Try %s of %s failed.", i, request.getRequestName()));
			}
		}

		return status;

	}
}
