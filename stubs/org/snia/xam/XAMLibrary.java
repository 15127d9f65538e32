/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam;

import java.io.File;
import java.util.Set;

/**
 * Connects an XRI snia-xam://<vim>!<folder> to the storage system kept in that local folder; the
 * folder ends at the first '?' or '&', so options after it change nothing.
 */
public class XAMLibrary {
	private static final String PREFIX = "snia-xam://";
	/** The VIMs this library loads; null loads any. */
	protected Set<String> vims;

	public XSystem connect(String xri) throws XAMException {
		int bang = xri == null || !xri.startsWith(PREFIX) ? -1 : xri.indexOf('!', PREFIX.length());
		if(bang < 0)
			throw new InvalidXRIException("Malformed XRI: " + xri);
		String vim = xri.substring(PREFIX.length(), bang);
		if(vims != null && !vims.contains(vim))
			throw new VIMLoadException("No VIM loaded for " + vim);
		File folder = new File(xri.substring(bang + 1).split("[?&]", 2)[0]);
		if(!folder.isDirectory())
			throw new ConnectException("No storage system at " + folder);
		return new XSystem(folder);
	}
}
