/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam;

public class XAMException extends Exception {
	private static final long serialVersionUID = 1L;

	public XAMException(String message) {
		super(message);
	}
}
