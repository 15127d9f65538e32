/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam;

import java.util.Base64;

/**
 * The identity of a committed XSet; toString() gives its base64 form.
 */
public class XUID {
	final byte[] bytes;

	protected XUID(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public String toString() {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
