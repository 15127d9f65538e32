/*
 * Builds an IXamAdapter that is always a XamAdapter. The storage type can be given as a
 * StorageType, as an Integer code, or as text stored under STORAGE_TYPE in the host attribute map.
 */
package com.vallaza.xam;

import com.vallaza.xam.constants.StringConstants;
import com.vallaza.xam.impl.XamAdapter;
import com.vallaza.xam.types.StorageType;

import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class XamAdapterFactory {
	static Logger logger = Logger.getLogger(XamAdapterFactory.class);

	public static IXamAdapter getAdapter(StorageType _type,Map<String, String> _hostAttr) throws Exception{
        return new XamAdapter(_type,_hostAttr);
	}
	public static IXamAdapter getAdapter(Map<String, String> _hostAttr) throws Exception{
		// Adds a log4j console appender to the root logger while it has none.
		if(!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			BasicConfigurator.configure();
		// The map value must parse as an int, so "6" gives ISTORE. A missing key or non-numeric
		// text makes parseInt throw NumberFormatException, and a code with no matching type makes
		// getType throw.
		StorageType type = StorageType.getType(Integer.parseInt( _hostAttr.get(StringConstants.STORAGE_TYPE)));
        return new XamAdapter(type,_hostAttr);
	}
	/**
	 * No logging setup happens here. A null code fails inside getType when it is unboxed for the
	 * comparison.
	 */
	public static IXamAdapter getAdapter(Integer _storageType,Map<String, String> _hostAttr) throws Exception{
		StorageType type = StorageType.getType(_storageType);
        return new XamAdapter(type,_hostAttr);
	}
}
