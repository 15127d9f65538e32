/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import org.snia.xam.toolkit.XAMXUID;

/**
 * A storage system that keeps each committed XSet as one file in its folder.
 */
public class XSystem {
	private final File folder;

	XSystem(File folder) {
		this.folder = folder;
	}

	public XSet createXSet(String mode) {
		return new XSet(this);
	}

	public XSet openXSet(XUID xuid, String mode) throws XAMException {
		XSet xSet = new XSet(this);
		try(DataInputStream in = new DataInputStream(new FileInputStream(file(xuid)))) {
			while(in.available() > 0) {
				String name = in.readUTF();
				String type = in.readUTF();
				byte[] value = new byte[in.readInt()];
				in.readFully(value);
				xSet.put(name, type, value);
			}
		} catch(IOException e) {
			throw new XAMException("Cannot open XSet " + xuid + ": " + e.getMessage());
		}
		return xSet;
	}

	public void deleteXSet(XUID xuid) throws XAMException {
		if(!file(xuid).delete())
			throw new XAMException("No XSet " + xuid);
	}

	public boolean isXSetRetained(XUID xuid) {
		return file(xuid).isFile();
	}

	public XUID createXUID(String xuid) throws XAMException {
		return new XAMXUID(xuid);
	}

	/** Stands in for the storage system's sign-in: the token is taken and the caller let on. */
	public void authenticate(byte[] token, OutputStream response) {
	}

	public void close() {
	}

	File file(XUID xuid) {
		return new File(folder, Base64.getUrlEncoder().withoutPadding().encodeToString(xuid.bytes) + ".xset");
	}
}
