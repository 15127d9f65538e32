/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam;

public class VIMLoadException extends XAMException {
	private static final long serialVersionUID = 1L;

	public VIMLoadException(String message) {
		super(message);
	}
}
