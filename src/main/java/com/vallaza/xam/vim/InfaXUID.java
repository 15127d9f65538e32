package com.vallaza.xam.vim;

import org.apache.log4j.Logger;
import org.snia.xam.XUID;

/**
 * The iStore form of a XUID: its base64 form in the URL- and file-name-safe alphabet.
 */
public class InfaXUID {
	static Logger logger = Logger.getLogger(InfaXUID.class);

	/**
	 * Replaces '+' with '-' and '/' with '_', and drops the '=' padding.
	 */
	public static String convertToSafeString(XUID _xuid) {
		return _xuid.toString().replace('+', '-').replace('/', '_').replace("=", "");
	}
}
