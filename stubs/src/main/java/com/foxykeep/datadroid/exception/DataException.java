// Stand-in for the DataDroid library's DataException (com.foxykeep.datadroid), which no package
// registry serves: the server's answer could not be read.
package com.foxykeep.datadroid.exception;

/**
 * The answer came but could not be read.
 */
public final class DataException extends Exception {

	public DataException(String message) {
		super(message);
	}

	public DataException(Throwable cause) {
		super(cause);
	}
}
