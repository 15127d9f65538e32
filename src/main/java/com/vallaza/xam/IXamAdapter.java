/*
 * Declares the operations a caller runs against one storage host, with stored items keyed by an
 * XUID string. The operations cover host details, connection checks, storing content from a file
 * path or a stream, and retrieving, inspecting and deleting items. Almost every method may throw a
 * checked Exception.
 */
package com.vallaza.xam;

import java.io.InputStream;
import java.util.Map;

public interface IXamAdapter {
	public  Map<String,String> 	getHostInfo();
	public  boolean 		exists(String _xuid) throws Exception;
	public  String 			getXUIDByFileName(String _fileName)throws Exception;
	public  String 			storeFile(String _srcFile,String _fileName,Map<String,String> _fileInfo) throws Exception;
	public String 			storeFile(InputStream _in,String _fileName,Map<String,String> _fileInfo) throws Exception;
	public  boolean 		retreiveFile(String _xuid,String _fileName) throws Exception;
	public  Map<String, String> 	getAllProperties(String _xuid) throws Exception;
	public  boolean 		checkConnection() throws Exception;
	public  boolean 		delete(String _xuid) throws Exception;
}
