/*
 * Checked exception, built with or without a message; the no-argument form leaves getMessage()
 * null.
 */
package org.velvarel.wsabi.exception;

/**
 * Thrown when the application server, or what is asked of it, cannot be reached.
 */
public class NotAvailableException extends Exception {
	public NotAvailableException() {
		super();
	}

	public NotAvailableException(String message) {
		super(message);
	}
}
