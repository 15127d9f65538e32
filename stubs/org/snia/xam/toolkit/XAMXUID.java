/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam.toolkit;

import java.util.Base64;

import org.snia.xam.XAMException;
import org.snia.xam.XUID;

/**
 * A XUID read from its base64 form, in the standard or the URL-safe alphabet, padded or not.
 */
public class XAMXUID extends XUID {

	public XAMXUID(String xuid) throws XAMException {
		super(decode(xuid));
	}

	private static byte[] decode(String xuid) throws XAMException {
		try {
			byte[] bytes = Base64.getDecoder().decode(xuid.replace('-', '+').replace('_', '/'));
			if(bytes.length > 0)
				return bytes;
		} catch(RuntimeException e) {
		}
		throw new XAMException("Malformed XUID: " + xuid);
	}
}
