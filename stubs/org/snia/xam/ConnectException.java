/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam;

public class ConnectException extends XAMException {
	private static final long serialVersionUID = 1L;

	public ConnectException(String message) {
		super(message);
	}
}
