/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named fields, string properties and streams, kept in the order they were made.
 */
public class XSet {
	private static final String STRING_TYPE = "application/vnd.snia.xam.string";
	private final XSystem xSystem;
	private final Map<String,String> types = new LinkedHashMap<String,String>();
	private final Map<String,byte[]> values = new LinkedHashMap<String,byte[]>();

	XSet(XSystem xSystem) {
		this.xSystem = xSystem;
	}

	void put(String name, String type, byte[] value) {
		types.put(name, type);
		values.put(name, value);
	}

	/**
	 * This stub ignores the binding flag; in XAM, binding fields determine the XUID, so changing
	 * one gives a new XUID on commit.
	 */
	public void createProperty(String name, boolean binding, String value) {
		put(name, STRING_TYPE, value.getBytes(StandardCharsets.UTF_8));
	}

	public XStream createXStream(String name, boolean binding, String mimeType) {
		return new XStream(this, name, mimeType);
	}

	public XStream openXStream(String name, String mode) throws XAMException {
		if(!values.containsKey(name) || STRING_TYPE.equals(types.get(name)))
			throw new XAMException("No stream " + name);
		return new XStream(values.get(name));
	}

	public String getString(String name) throws XAMException {
		if(!STRING_TYPE.equals(types.get(name)))
			throw new XAMException("No string property " + name);
		return new String(values.get(name), StandardCharsets.UTF_8);
	}

	public String getFieldType(String name) {
		return types.get(name);
	}

	public XIterator openFieldIterator(String prefix) {
		List<String> names = new ArrayList<String>();
		for(String name : types.keySet()) {
			if(name.startsWith(prefix))
				names.add(name);
		}
		return new XIterator(names.iterator());
	}

	/** Writes this XSet to the storage system under a new XUID of random bytes. */
	public XUID commit() throws XAMException {
		byte[] id = new byte[16];
		new SecureRandom().nextBytes(id);
		XUID xuid = new XUID(id);
		try(DataOutputStream out = new DataOutputStream(new FileOutputStream(xSystem.file(xuid)))) {
			for(String name : types.keySet()) {
				out.writeUTF(name);
				out.writeUTF(types.get(name));
				out.writeInt(values.get(name).length);
				out.write(values.get(name));
			}
		} catch(IOException e) {
			throw new XAMException("Cannot commit XSet: " + e.getMessage());
		}
		return xuid;
	}

	public void close() {
	}
}
