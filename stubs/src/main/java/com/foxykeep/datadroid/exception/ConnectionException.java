// Stand-in for the DataDroid library's ConnectionException (com.foxykeep.datadroid), which no
// package registry serves: the server gave no usable answer.
package com.foxykeep.datadroid.exception;

/**
 * No answer from the server; carries the HTTP status code, or -1 when there was none.
 */
public final class ConnectionException extends Exception {

	private final int mStatusCode;

	public ConnectionException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
