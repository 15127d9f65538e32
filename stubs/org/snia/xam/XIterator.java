/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam;

import java.util.Iterator;

public class XIterator {
	private final Iterator<String> names;

	XIterator(Iterator<String> names) {
		this.names = names;
	}

	public boolean hasNext() {
		return names.hasNext();
	}

	public String next() {
		return names.next();
	}
}
