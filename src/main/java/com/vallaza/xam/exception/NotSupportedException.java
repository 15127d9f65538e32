/*
 * A checked exception that keeps its own message field instead of passing it to Exception.
 * getMessage returns that field and logs the stack trace at error level on every call.
 */
package com.vallaza.xam.exception;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class NotSupportedException extends Exception {
	private static final long serialVersionUID = -1827670339334441782L;
	String message;
	static Logger logger = Logger.getLogger(NotSupportedException.class);

	public NotSupportedException() {
		message="This action is not supported as of now.";
	}
	public NotSupportedException(String _message) {
		message=_message;
	}

	@Override
	public String getMessage() {
		// Throwable.toString and getLocalizedMessage both go through getMessage, so each of them
		// logs too.
		logger.error(Arrays.toString(super.getStackTrace()));
		return message;
	}

}
