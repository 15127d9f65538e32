/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A stream field: one made by XSet.createXStream takes writes and joins its XSet on close, one
 * opened by XSet.openXStream reads the stored bytes.
 */
public class XStream {
	private XSet xSet;
	private String name;
	private String mimeType;
	private ByteArrayOutputStream written = new ByteArrayOutputStream();
	private ByteArrayInputStream stored;

	XStream(XSet xSet, String name, String mimeType) {
		this.xSet = xSet;
		this.name = name;
		this.mimeType = mimeType;
	}

	XStream(byte[] value) {
		stored = new ByteArrayInputStream(value);
	}

	public long write(byte[] buffer, long offset, long length) {
		written.write(buffer, (int)offset, (int)length);
		return length;
	}

	/** Returns the count of bytes read, -1 at the end. */
	public long read(byte[] buffer) {
		return stored.read(buffer, 0, buffer.length);
	}

	public void close() {
		if(xSet != null)
			xSet.put(name, mimeType, written.toByteArray());
	}
}
