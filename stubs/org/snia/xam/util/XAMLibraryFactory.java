/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam.util;

import org.snia.xam.XAMLibrary;

public class XAMLibraryFactory {

	/** A library that loads any VIM. */
	public static XAMLibrary newXAMLibrary() {
		return new XAMLibrary();
	}
}
