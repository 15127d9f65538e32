/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam;

public class InvalidXRIException extends XAMException {
	private static final long serialVersionUID = 1L;

	public InvalidXRIException(String message) {
		super(message);
	}
}
