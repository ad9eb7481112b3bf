/*
 * Unchecked exception named in RetryingRequestor's throws clause. It adds no fields or
 * constructors.
 */
package com.teltatec.adapter.idp.twitter;

public class RequestException extends RuntimeException {

}
