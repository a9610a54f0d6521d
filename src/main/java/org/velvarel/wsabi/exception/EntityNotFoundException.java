/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package org.velvarel.wsabi.exception;

/**
 * Thrown when no entity has the id asked for.
 */
public class EntityNotFoundException extends Exception {
	public EntityNotFoundException(String message) {
		super(message);
	}
}
