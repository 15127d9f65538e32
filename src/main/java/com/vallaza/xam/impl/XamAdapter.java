/*
 * Stores, reads, checks and deletes XSets on a XAM storage system through the SNIA XAM Java
 * library; each stored XSet holds string properties and one binary stream named "stream". The
 * constructor turns the host attributes into an XRI and a message-enclosure flag. Each operation
 * then builds a XAMLibrary (a config-file implementation for istore storage types, the factory
 * default otherwise), connects with the XRI, authenticates for istore types, does its work and
 * closes the connection. Uploads run through storeFile, which leaves the connection in the shared
 * xSystem field for pushFile to fill, stream and commit an XSet; downloads run through
 * retreiveFile to getFile, which writes the stream under a given folder. With enclosure on, the
 * file is first wrapped with its properties into an .eml message, and that message is stored
 * instead.
 */
package com.vallaza.xam.impl;

import com.vallaza.xam.IXamAdapter;
import com.vallaza.xam.constants.StringConstants;
import com.vallaza.xam.types.StorageType;
import com.vallaza.xam.vim.InfaXUID;
import com.vallaza.xam.vim.utils.InfaSaslUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.snia.xam.ConnectException;
import org.snia.xam.InvalidXRIException;
import org.snia.xam.VIMLoadException;
import org.snia.xam.XAMException;
import org.snia.xam.XAMLibrary;
import org.snia.xam.XIterator;
import org.snia.xam.XSet;
import org.snia.xam.XStream;
import org.snia.xam.XSystem;
import org.snia.xam.XUID;
import org.snia.xam.base.XAMImplementation;
import org.snia.xam.toolkit.XAMXUID;
import org.snia.xam.util.XAMLibraryFactory;

/**
 * This Class provides the interface to
 * 1) connect to Infa XAM Storage system,
 * 2) Serialization of xstream for XAM,
 * 3) provides methods for storeFile, getFile, delete etc.
 *
 */
public class XamAdapter implements IXamAdapter {

	static Logger logger = Logger.getLogger(XamAdapter.class);
	/**
	 * Replaced by each operation that builds a library here; getFile and getXAMLibrary use their
	 * own local instance instead.
	 */
	private XAMLibrary xamLib;
	/**
	 * Connection opened by checkConnection or storeFile and then read by delete and both pushFile
	 * variants, which close it when done; exists, getAllProperties and getFile use their own local
	 * connection instead.
	 */
	private XSystem xSystem;
	/**
	 * One mebibyte (1024 × 1024 = 1048576 bytes) chunk used when copying upload data into an
	 * XStream; downloads use a separate 4096-byte buffer.
	 */
	private static final int BUFFER_SIZE = 1024*1024;
	/**
	 * Connection settings keyed by StringConstants names: STORAGE_TYPE chooses the library and the
	 * authentication path, XRI_SUFFIX and VIM_TYPE feed the XRI, and USER_NAME and PASSWORD feed
	 * authentication.
	 */
	private Map<String,String> hostAttrs;
	/**
	 * Built once by buildXRI in the constructor; getFile appends to a local copy and leaves this
	 * field unchanged.
	 */
	private String xri;

	/**
	 * Only stored and returned here; the library to load is chosen by the STORAGE_TYPE host
	 * attribute, not by this field.
	 */
	private StorageType type;

	/**
	 * Set only by buildXRI from the ENCLOSED_IN_MSG marker, and false when the marker is absent;
	 * when true, the path variant of pushFile wraps the file in an .eml message before upload.
	 */
	boolean isMsgEncrypted;
	/**
	 * Constructor for XAMAdapter; builds the XRI from the host attributes.
	 */
	public XamAdapter(StorageType _type, Map<String,String> _hostAttr) {
		// The type must be non-null, and the map must be non-null and hold an XRI_SUFFIX entry,
		// because buildXRI reads that entry right away.
		logger.info(_type.toString() + " XAM Adapter loaded.");
		this.hostAttrs = _hostAttr;
		this.type = _type;
		

		buildXRI();
	}

	public StorageType getType() {
		return type;
	}

	public void setType(StorageType type) {
		this.type = type;
	}

	public Map<String,String> getHostAttrs() {
		return hostAttrs;
	}

	public boolean isMsgEncrypted() {
		return isMsgEncrypted;
	}

	public void setMsgEncrypted(boolean isMsgEncrypted) {
		this.isMsgEncrypted = isMsgEncrypted;
	}

	public Map<String, String> getHostInfo() {		
		return hostAttrs;
	}

	public String getXri() {
		return xri;
	}

	public void setXri(String xri) {
		this.xri = xri;
	}

	/**
	 * Logs every host attribute key and value, reading the map held in the field through
	 * getHostAttrs.
	 */
	private void printAttributes(Map<String,String> attr){
		logger.info("Printing received Attributes");
		Iterator<String> itr = getHostAttrs().keySet().iterator();
		String key = "";
		while(itr.hasNext()){
			key = itr.next(); 
			logger.info("Key : " + key + ", value : " + getHostAttrs().get(key));
		}
		logger.info("Printed received Attributes");
	}
	/**
	 * Builds the XRI as XAM_PROTOCOL + prefix + "!" + suffix, where the prefix is VIM_TYPE or, if
	 * that is null or empty, STORAGE_TYPE. For example, suffix "abc&ENCLOSED_IN_MSG=Y" gives check
	 * text "ENCLOSED_IN_MSG=Y", suffix "abc" and enclosure on. Suffix "abc&enclosed_in_msg=N"
	 * gives suffix "abc" with enclosure off, and a plain suffix "abc" is used as is.
	 */
	private void buildXRI(){
		logger.info("Host Attributes Map : " + getHostAttrs().size());
		String xriSuffix = getHostAttrs().get(StringConstants.XRI_SUFFIX);
		String xriPrefix = getHostAttrs().get(StringConstants.VIM_TYPE); 
		String tempXri = StringConstants.XAM_PROTOCOL;			
		logger.info("XRI Suffix : " + xriSuffix);
		String xriTmp = "";
		// The marker is matched only in all-upper or all-lower case and must be the last
		// "&"-separated part; with no "&", substring(0, -1) throws
		// StringIndexOutOfBoundsException. A null suffix throws NullPointerException here.
		if(xriSuffix.contains("ENCLOSED_IN_MSG") || xriSuffix.contains("enclosed_in_msg")){
			String evcheck = xriSuffix.substring(xriSuffix.lastIndexOf("&")+1);
			logger.info("EV : " + evcheck);

			// Any value other than Y, in either case, still strips the marker from the suffix but
			// leaves enclosure off.
			if(evcheck.equalsIgnoreCase("ENCLOSED_IN_MSG=Y")){	
				logger.info("Encrypt as Message.. ");
				xriTmp = xriSuffix.substring(0, xriSuffix.lastIndexOf("&"));	
				if(xriPrefix == null || xriPrefix.length() <=0 )
					xriPrefix = getHostAttrs().get(StringConstants.STORAGE_TYPE);			
				setMsgEncrypted(true);
			}
			else{
				logger.info("No Encryption ");
				logger.info("stripping of EV attribute ");
				xriTmp = xriSuffix.substring(0, xriSuffix.lastIndexOf("&"));		
				setMsgEncrypted(false);
			}
			xriSuffix = xriTmp;
		}
		else{
			logger.info("No parameter ENCLOSED_IN_MSG in XRI found to process, defaults are loaded.");
		}
		// Covers the N and no-marker branches, where the prefix was not yet defaulted; a null
		// STORAGE_TYPE at this point is concatenated into the XRI as the text "null".
		if(xriPrefix == null || xriPrefix.length() <=0 )
			xriPrefix = getHostAttrs().get(StringConstants.STORAGE_TYPE);			
		tempXri = tempXri + xriPrefix + "!" + xriSuffix;
		setXri(tempXri);
		logger.info("XRI : " + getXri()); 
	}

	/**
	 * Checks the Connection before any operation of read , write etc
	 */	
	public synchronized boolean checkConnection() throws Exception {	

		// Stores the new library and connection in the shared fields so delete can use xSystem
		// right after. It returns true on success and otherwise logs and rethrows, so it never
		// returns false.
		try{
			logger.info("Host Attributes size : " + hostAttrs.size());
			String storageType = hostAttrs.get(StringConstants.STORAGE_TYPE);
			logger.info("Storage Type : " + storageType);
			String configPath = null;
			// The ISTORE enum name and "istore_vim" both select the config-file library, compared
			// ignoring case; in this method the config path is always built from the ISTORE_HOME
			// system property.
			if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) 
					|| storageType.equalsIgnoreCase("istore_vim")	){
				String istoreHome = System.getProperty("ISTORE_HOME");
				System.out.println("istore home : " + istoreHome);
				configPath = istoreHome +  File.separatorChar + "config/InfaVIM.config";
				logger.info("VIM Configuration contained in file: " +  configPath);
				xamLib = new XAMImplementation(configPath);
			}else{
				xamLib = XAMLibraryFactory.newXAMLibrary();
			}
			logger.info("Connecting to XSystem[" + xri +"] ");
			xSystem = xamLib.connect(getXri());		
			return true;
		}catch(Exception xe)
		{			
			xe.printStackTrace();
			logger.error(xe);
			throw xe;
		}
	}


	/**
	 * Deletes the Xuid from storage system
	 */

	@Override
	public synchronized boolean delete(String _xuid) throws Exception{

		// checkConnection either returns true or throws, so the connection in xSystem is open
		// whenever this block runs.
		if(checkConnection()){
			logger.info("Attempting to delete XSet with XUID " + _xuid + " ... ");
			try{
				// The id is parsed as a XAMXUID for every storage type. The connection is closed
				// in finally whether or not the delete succeeds, and a failure propagates to the
				// caller.
				XAMXUID xuID = new XAMXUID(_xuid);
				xSystem.deleteXSet(xuID);
			}finally{
				xSystem.close();
			}
			logger.info("Deleted " + _xuid +" from Storage Device. ");
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the XSet with the given XUID is retained; returns false on errors.
	 */
	public synchronized boolean exists(String _xuid) throws Exception{
		logger.info("Checking file Existence .. ");
		// Returns false instead of throwing on any error, since the catch only logs. The local
		// xSystem shadows the field, so the shared connection is untouched, and finally closes
		// only the connection opened here.
		boolean exists = false;
		XSystem xSystem = null;
		try{
			String istoreHome = null;

			String storageType = hostAttrs.get(StringConstants.STORAGE_TYPE);
			logger.info("Storage Type : " + storageType);
			String configPath = null;
			if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) 
					|| storageType.equalsIgnoreCase("istore_vim")	){
				istoreHome = System.getProperty("ISTORE_HOME");
				System.out.println("istore home : " + istoreHome);
				// When ISTORE_HOME is unset or empty, the config path falls back to an
				// InfaVIM.config resource found through the context class loader.
				if (istoreHome != null && istoreHome.length() > 0){
					System.out.println("istore home : " + istoreHome);
					configPath = istoreHome +  File.separatorChar + "config/InfaVIM.config";
				}
				else{
					configPath = Thread.currentThread().getContextClassLoader().getResource("InfaVIM.config").getPath();

				}
				logger.info("VIM Configuration contained in file: " +  configPath);				
				xamLib = new XAMImplementation(configPath);
				logger.info("Connecting to InfaXSystem[" + xri +"] ");
				xSystem = xamLib.connect(getXri());

				//This returned memory region (for the input character array) will contain an encoded SASL token data that can be exchanged with an IStore server for authentication
				ByteArrayOutputStream response = new ByteArrayOutputStream(200);
			    // Encode credentials
			    byte[] creds = InfaSaslUtils.encodeSASLPlain(null, hostAttrs.get(StringConstants.USER_NAME), hostAttrs.get(StringConstants.PASSWORD));
			    // Authenticate user
			    xSystem.authenticate(creds, response);
		
			    logger.info("XUID : " + _xuid);
				// For istore types the id is built through the connection's createXUID after
				// authentication; other types parse it directly as a XAMXUID without
				// authenticating.
				XUID xuid = xSystem.createXUID(_xuid);
				// Retention status serves as the existence test, so the result is whatever
				// isXSetRetained reports.
				exists = xSystem.isXSetRetained(xuid);
				logger.info("Infa XUID Exists : " + exists);
			}else{
				xamLib = XAMLibraryFactory.newXAMLibrary();
				logger.info("Connecting to XSystem[" + xri +"] ");
				xSystem = xamLib.connect(getXri());
				XAMXUID xuid = new XAMXUID(_xuid);
				exists = xSystem.isXSetRetained(xuid);
				logger.info("XUID Exists : " + exists);
			}
    
		    
		}catch(Exception e){	 
			e.printStackTrace();
			logger.error("XAM Error , please check the logs for more information.",e);
		}finally{
			if(xSystem != null)
				xSystem.close();
		}
		return exists;
	}

	@Override
	public synchronized Map<String, String> getAllProperties(String b64XUID) throws Exception {
		// Only fields whose type is the XAM string type are copied, so streams and other typed
		// fields are skipped; an XSet with no string fields gives an empty map.
		Map<String,String> props = new HashMap<String,String>();
		XSystem xSystem = null;
		XSet xSet = null;
		try{
			String storageType = hostAttrs.get(StringConstants.STORAGE_TYPE);
			logger.info("Storage Type : " + storageType);
			String configPath = null;
			if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) || storageType.equalsIgnoreCase("istore_vim")){
				String istoreHome = System.getProperty("ISTORE_HOME");
				if (istoreHome != null && istoreHome.length() > 0){
					System.out.println("istore home : " + istoreHome);
					configPath = istoreHome +  File.separatorChar + "config/InfaVIM.config";
				}
				else{
					configPath = Thread.currentThread().getContextClassLoader().getResource("InfaVIM.config").getPath();

				}
				logger.info("VIM Configuration contained in file: " +  configPath);
				xamLib = new XAMImplementation(configPath);
			}else{
				xamLib = XAMLibraryFactory.newXAMLibrary();
			}
			logger.info("Connecting to XSystem[" + xri +"] ");
			// Uses a local connection and opens the XSet read-only, parsing the id as a XAMXUID
			// for every storage type; this method makes no authentication call.
			xSystem = xamLib.connect(getXri());
			XAMXUID xuID = new XAMXUID(b64XUID);
			logger.info("Attempting to load XSet with XUID " + b64XUID + " ... ");
			xSet = xSystem.openXSet(xuID, "readonly");
			logger.info("XUID loaded .");
			XIterator fields = xSet.openFieldIterator("");
			while(fields.hasNext()){
				String fieldName = (String)fields.next();
				String fieldType = xSet.getFieldType(fieldName);
				logger.info("Field Name : " + fieldName + "," + "Field Type  : " + fieldType);
				if("application/vnd.snia.xam.string".equals(fieldType))
					props.put(fieldName, xSet.getString(fieldName));
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			// Closes the XSet before its connection; a caught error is rethrown after this block
			// runs.
			if(xSet != null)
				xSet.close();
			if(xSystem != null)
				xSystem.close();
		}
		return props;
	}

	/**
	 * Logs the host attributes and delegates to getFile. getFile reports its own failures as
	 * false, so this catch only sees exceptions from the logging or from getFile's closing of
	 * resources.
	 */
	public synchronized boolean retreiveFile(String _xuid, String path) throws Exception	{
		logger.info("Retreiving File .. " + _xuid + ", path :" +  path);
		boolean isSuccess = false;

		try{
			printAttributes(hostAttrs);
			isSuccess = getFile(_xuid,path);
		}catch(Exception e){
			isSuccess = false;	
			e.printStackTrace();
			throw e;
		}
		return isSuccess;
	}


	/**
	 * Uploads the file at _path/_name: builds the library, opens the shared xSystem connection and
	 * authenticates for istore types, then pushFile fills and commits an XSet and closes that
	 * connection. The new XUID is returned as text, through InfaXUID.convertToSafeString when
	 * STORAGE_TYPE equals ISTORE and through toString otherwise, so "istore_vim" takes the
	 * toString form.
	 */
	@Override
	public synchronized String storeFile(String _path, String _name, Map<String,String> _props) throws Exception {
		logger.info("storing file : " + _name + " from " + _path);
		String xuidS = "";
		try{
			String storageType = hostAttrs.get(StringConstants.STORAGE_TYPE);
			logger.info("Device Type : " + storageType);
			String configPath = null;
			if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) || storageType.equalsIgnoreCase("istore_vim")){
				String istoreHome = System.getProperty("ISTORE_HOME");
				if (istoreHome != null && istoreHome.length() > 0){
					System.out.println("istore home : " + istoreHome);
					configPath = istoreHome +  File.separatorChar + "config/InfaVIM.config";
				}
				else{
					configPath = Thread.currentThread().getContextClassLoader().getResource("InfaVIM.config").getPath();

				}
				logger.info("VIM Configuration contained in file: " +  configPath);
				xamLib = new XAMImplementation(configPath);
			}else{
				xamLib = XAMLibraryFactory.newXAMLibrary();
			}
			logger.info("Connecting to XSystem[" + xri +"] ");
			// pushFile reads this field, so the connection must be opened and authenticated before
			// pushFile is called.
			xSystem = xamLib.connect(getXri());
			logger.info("Connected ...");
			if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) ||  storageType.equalsIgnoreCase("istore_vim")){
				//This returned memory region (for the input character array) will contain an encoded SASL token data that can be exchanged with an IStore server for authentication
				ByteArrayOutputStream response = new ByteArrayOutputStream(200);
			    // Encode credentials
			    byte[] creds = InfaSaslUtils.encodeSASLPlain(null, hostAttrs.get(StringConstants.USER_NAME), hostAttrs.get(StringConstants.PASSWORD));
			    // Authenticate user
			    xSystem.authenticate(creds, response);
			}

			// With enclosure on, the keys removed inside pushFile also disappear from the caller's
			// _props map, because the same map object is used.
			XUID xuid = pushFile(_path, _name, _props);
			if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) ){
				xuidS = InfaXUID.convertToSafeString(xuid);
			}
			else{
				xuidS = xuid.toString();	
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return xuidS;
	}	
	/**
	 * Same flow as the path variant, but the content comes from _stream, which pushFile closes
	 * after reading it; message enclosure is not applied on this path.
	 */
	@Override
	public synchronized String storeFile(InputStream _stream, String name, Map<String,String> _props) throws Exception {
		logger.info("Storing File .. ");
		String xuidS = "";
		try{				
			String storageType = hostAttrs.get(StringConstants.STORAGE_TYPE);
			logger.info("Storage Type : " + storageType);
			String configPath = null;
			if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) || storageType.equalsIgnoreCase("istore_vim")){
				String istoreHome = System.getProperty("ISTORE_HOME");
				if (istoreHome != null && istoreHome.length() > 0){
					System.out.println("istore home : " + istoreHome);
					configPath = istoreHome +  File.separatorChar + "config/InfaVIM.config";
				}
				else{
					configPath = Thread.currentThread().getContextClassLoader().getResource("InfaVIM.config").getPath();

				}
				logger.info("VIM Configuration contained in file: " +  configPath);
				xamLib = new XAMImplementation(configPath);
			}else{
				xamLib = XAMLibraryFactory.newXAMLibrary();
			}
			logger.info("Connecting to XSystem[" + xri +"] ");
			xSystem = xamLib.connect(getXri());
			if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) || storageType.equalsIgnoreCase("istore_vim")){

				//This returned memory region (for the input character array) will contain an encoded SASL token data that can be exchanged with an IStore server for authentication
				ByteArrayOutputStream response = new ByteArrayOutputStream(200);
			    // Encode credentials
			    byte[] creds = InfaSaslUtils.encodeSASLPlain(null, hostAttrs.get(StringConstants.USER_NAME), hostAttrs.get(StringConstants.PASSWORD));
			    // Authenticate user
			    xSystem.authenticate(creds, response);
			}
			XUID xuid = pushFile(_stream, name, _props);

			if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) ){
				xuidS = InfaXUID.convertToSafeString(xuid);
			}
			else{
				xuidS = xuid.toString();	
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return xuidS;
	}	
	/**
	 * Lookup by file name is not supported: every call logs and throws.
	 */
	@Override
	public String getXUIDByFileName(String name) throws Exception {
		logger.info("Searching XSystem for object of filename : " + name);
		throw new Exception("No Implementation");
	}

	/**
	 * Creates an XSet on the connection already held in xSystem and stores each property plus the
	 * filename and filepath properties. It then copies the file into an XStream named "stream",
	 * commits, and returns the XUID from commit before closing the XSet and the connection.
	 */
	private XUID pushFile(String path, String filename, Map<String,String> _props) throws Exception {
		XUID xuID = null;
		long totalRead = 0;
		long totalWrite = 0;
		String msgFileName = "";
		Map<String,String> elements = _props;

		try {
			logger.info("file : " + path + File.separatorChar + filename);	
			// With enclosure on, the file is replaced by an .eml written beside it. The from, to,
			// subject and display-file keys are then removed because convertToMsg has already put
			// them into the message headers and attachments.
			if(isMsgEncrypted){
				logger.info("Encrypting... " + elements.size());
				msgFileName = convertToMsg(path,filename,_props);
				elements.remove(StringConstants.FROM_ADDR);
				elements.remove(StringConstants.TO_ADDR);
				elements.remove("SUBJECT");
				elements.remove(StringConstants.DISPLAY_FILE);
				logger.info("msg file name : " + msgFileName + " .. " + elements.size());
			}
			else{
				msgFileName =filename;
			}
			logger.info("Create XSet");
			XSet xSet = xSystem.createXSet("unrestricted");

			if(elements != null && elements.size() > 0){
				Iterator<String> itr = elements.keySet().iterator();
				while(itr.hasNext()){
					String key = itr.next();
					String attrValue =  elements.get(key);
					logger.info("Key : " + key + ", Value : " + attrValue);
					xSet.createProperty(key, true, attrValue);
				}
			}
			logger.info("Set filename property");
			// filename is read back by getFile to name the saved file, so with enclosure on it
			// holds the .eml name.
			xSet.createProperty("filename", true, msgFileName);
			xSet.createProperty("filepath", true, path);

			//Enterprise Vault needs additional item attributes
			if(hostAttrs.get(StringConstants.STORAGE_TYPE).equalsIgnoreCase(StorageType.ENTERPRISE_VAULT.toString()) ||  hostAttrs.get(StringConstants.STORAGE_TYPE).equalsIgnoreCase("cpvimgateway") ){
				logger.info("Adding EV Specific Attributes...");
				xSet.createProperty("com.clearpace.item.Author", true, "ILM Administrator");
				xSet.createProperty("com.clearpace.item.Title", true, msgFileName);
				if(isMsgEncrypted){
					xSet.createProperty("com.clearpace.item.MIMEFormat", true, "message/rfc822");
					xSet.createProperty("com.clearpace.item.FileExtension", true, "eml");
				}
			}

			logger.info("Creating  XStream.... ");
			XStream xStream = xSet.createXStream("stream", true, "application/octet-stream");
			byte[] buffer = new byte[BUFFER_SIZE];
			long bytesRead = 0;
			// Reads path + separator + msgFileName, which is the .eml file when enclosure is on.
			File file = new File(path + File.separatorChar + msgFileName);
			logger.info("Storing path : " +  path + "/" + msgFileName);
			BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));	
			// read returns -1 at end of input, which ends the copy; an empty file produces an
			// empty stream.
			while((bytesRead = inputStream.read(buffer)) > 0 ) {
				long bytesPos = 0;
				// xStream.write may accept fewer bytes than offered, so this loop resubmits the
				// remainder. For example, a 1048576-byte chunk written as 600000 and then 448576
				// bytes ends with bytesPos equal to bytesRead.
				while(bytesPos < bytesRead) {
					long bytesWrite = xStream.write(buffer, bytesPos, bytesRead-bytesPos);					
					logger.info("XStream Write: " + bytesWrite );
					bytesPos += bytesWrite;
				}
				totalRead += bytesRead;
				totalWrite += bytesPos;
			}
			inputStream.close();
			logger.info("Total Bytes Read From File: " + totalRead );
			logger.info("Total Bytes Written to XStream: " + totalWrite );
			xStream.close();
			logger.info("XSet Commit");

			xuID = xSet.commit();
			logger.info("Returned XUID: " + xuID.toString() );			
			xSet.close();		
			xSystem.close();
		}
		catch(FileNotFoundException fe) {
			// A missing file is reported as IllegalArgumentException; this catch must come before
			// the IOException one because FileNotFoundException is a subclass of it.
			throw new IllegalArgumentException(
					"Could not open file \"" + msgFileName + "\" for reading"
					);
		}
		catch(IOException ioe) {
			System.err.println(
					"Error reading from file \"" + msgFileName + "\""
					);
			ioe.printStackTrace();
			throw ioe;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return xuID;
	}

	/**
	 * Same steps as the path variant for an arbitrary stream, with no message enclosure and no
	 * filepath property; the extra item properties are added only for ENTERPRISE_VAULT. The
	 * wrapped stream is closed here after a full read.
	 */
	private XUID pushFile(InputStream stream, String filename, Map<String,String> _props) throws Exception {
		XUID xuID = null;
		long totalRead = 0;
		long totalWrite = 0;
		try {
			BufferedInputStream inputStream = new BufferedInputStream(stream);
			logger.info("Create XSet");
			XSet xSet = xSystem.createXSet("unrestricted");						
			if(_props != null && _props.size() > 0){
				Iterator<String> itr = _props.keySet().iterator();
				while(itr.hasNext()){
					String key = itr.next();
					String attrValue =  _props.get(key);
					logger.info("key " + key + " value : " + attrValue);
					xSet.createProperty(key, true, attrValue);
				}
			}			
			logger.info("Set filename property");
			xSet.createProperty("filename", true, filename);

			//Enterprise Vault needs additional item attributes
			if(hostAttrs.get(StringConstants.STORAGE_TYPE).equalsIgnoreCase(StorageType.ENTERPRISE_VAULT.toString()) ){
				logger.info("Adding EV Specific Attributes...");
				xSet.createProperty("com.clearpace.item.Author", true, "ILM Administrator");
				xSet.createProperty("com.clearpace.item.Title", true, filename);					
			}

			logger.info("Creating  XStream.... ");
			XStream xStream = xSet.createXStream("stream", true, "application/octet-stream");
			byte[] buffer = new byte[BUFFER_SIZE];
			long bytesRead = 0;	
			while((bytesRead = inputStream.read(buffer)) > 0 ) {
				long bytesPos = 0;
				while(bytesPos < bytesRead) {
					long bytesWrite = xStream.write(buffer, bytesPos, bytesRead-bytesPos);
					logger.info("XStream Write: " + bytesWrite );
					bytesPos += bytesWrite;
				}
				totalRead += bytesRead;
				totalWrite += bytesPos;
			}
			inputStream.close();
			logger.info("Total Bytes Read From File: " + totalRead );
			logger.info("Total Bytes Written to XStream: " + totalWrite );
			xStream.close();
			logger.info("XSet Commit");

			xuID = xSet.commit();
			logger.info("Returned XUID: " + xuID.toString() );			
			xSet.close();		
			xSystem.close();
		}
		catch(FileNotFoundException fe) {
			throw new IllegalArgumentException(
					"Could not open file \"" + filename + "\" for reading"
					);
		}
		catch(IOException ioe) {
			System.err.println(
					"Error reading from file \"" + filename + "\""
					);
			ioe.printStackTrace();
			throw ioe;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return xuID;
	}


	/**
	 * Gets the File for the specified XUID and stores the file in the filesystem specified by the path. 
	 * Takes in String Xuid, returns true  if the function is successful.
	 * Returns false if exceptions occours.
	 */
	private boolean getFile(String  b64XUID,String _filePath) throws XAMException, IOException {
		// Returns true only after the whole stream has been written to the file. Every exception
		// inside the try is logged and turned into false, while exceptions from the closes in
		// finally still propagate.
		String saveFilename = null;
		XSet xSet = null;
		XStream xStream = null;
		FileOutputStream out = null;
		XSystem xSystem = null;
		// A local copy of the XRI, so the destFolder parameter added for istore types never
		// changes the field; for example XRI "X" and path "out" give "X&destFolder=out".
		String xri = this.xri;

		boolean isSuccess = false;
		try{

			
			String storageType = hostAttrs.get(StringConstants.STORAGE_TYPE);
			logger.info("Storage Type : " + storageType);
			if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) || storageType.equalsIgnoreCase("istore_vim")){
				xri = xri +  "&destFolder=" + _filePath ;
			}

			logger.info("Connecting to XSystem[" + xri +"] ");
			XAMLibrary xamLib = getXAMLibrary();
			// getXAMLibrary returns null on failure; in that case nothing is opened and the result
			// stays false.
			if(xamLib != null){
				xSystem = xamLib.connect(xri);
				// Istore types authenticate, build the id through the connection and open the XSet
				// read-only; other types parse a XAMXUID and open the XSet unrestricted.
				if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) || storageType.equalsIgnoreCase("istore_vim")){
				//This returned memory region (for the input character array) will contain an encoded SASL token data that can be exchanged with an IStore server for authentication
				ByteArrayOutputStream response = new ByteArrayOutputStream(200);
			    // Encode credentials
			    byte[] creds = InfaSaslUtils.encodeSASLPlain(null, hostAttrs.get(StringConstants.USER_NAME), hostAttrs.get(StringConstants.PASSWORD));
			    // Authenticate user
			    xSystem.authenticate(creds, response);
			
				logger.info("XUID : " + b64XUID);
				XUID xuid = xSystem.createXUID(b64XUID);				
			
				xSet = xSystem.openXSet(xuid,"readonly");
				}
				else
				{
					XAMXUID xuid = new XAMXUID(b64XUID);
					xSet = xSystem.openXSet(xuid, "unrestricted");
				}
				logger.info("Attempting to load XSet with XUID " + b64XUID + " ... ");
				// The target name comes from the XSet's filename property written by pushFile, so
				// it is checked before use to keep the output inside _filePath.
				saveFilename = xSet.getString("filename");
				logger.info("Path : " + _filePath + ",saveFileName : " + saveFilename);

				File saveFile = new File(_filePath +File.separatorChar+ saveFilename);
				// Rejects names such as "../x" that resolve outside the folder; the IOException is
				// caught below and turns the result into false.
				if(!isInsideFolder(new File(_filePath + File.separatorChar), saveFile)){
					throw new IOException("File name \"" + saveFilename + "\" resolves outside of " + _filePath);
				}

				logger.info("XSet Opened for reading.");				

				xStream = xSet.openXStream("stream", "readonly");

				long bytesRead = 0;
				byte[] buffer = new byte[4096];
				// Creates or truncates the target file; each chunk is at most 4096 bytes, so the
				// int cast keeps its value.
				out = new FileOutputStream(saveFile);
			    
				while((bytesRead = xStream.read(buffer)) > 0) { 				

					out.write(buffer, 0, (int) bytesRead);
					logger.info("Bytes : " + bytesRead);
					out.flush();
				}	
				isSuccess = true;	
			}

		}catch(InvalidXRIException iex){		
			logger.error("The XRI is null or malformed.");
			iex.printStackTrace();		
			isSuccess = false;
		}catch(ConnectException cx){	
			logger.error("Connection could not be made.");
			cx.printStackTrace();
			isSuccess = false;
		}catch(VIMLoadException vlx){
			logger.error("VIM could not be found to handle this connection.");
			vlx.printStackTrace();
			isSuccess = false;
		}catch(XAMException xx){
			logger.error("Error exists with the underlying XAM Storage System.");
			xx.printStackTrace();
			isSuccess = false;
		}catch(FileNotFoundException fex){
			// Listed before the IOException handler because FileNotFoundException is a subclass of
			// IOException.
			logger.error("File not found for saving xstream data.");
			fex.printStackTrace();
			isSuccess = false;
		}catch(IOException ioex){
			logger.error("IOException while saving xstream data.");			
			ioex.printStackTrace();
			isSuccess = false;
		}catch(Exception ioe) {
			logger.error("Error writing to file \"" + saveFilename + "\"");
			System.err.println("Error writing to file \"" + saveFilename + "\"");
			ioe.printStackTrace();			
			isSuccess = false;
		}finally{
			// Closes in reverse order of opening: file, stream, XSet, then connection.
			if(out != null)
				out.close();
			
			if(xStream != null)
				xStream.close();

			if(xSet != null)
				xSet.close();

			if(xSystem != null)
				xSystem.close();	
		}
		
		return isSuccess;
	}



	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, and adds a trailing
	 * separator so a sibling such as "out2" does not match folder "out". For folder "data/out" and
	 * file "data/out/../x", the target is "data/x" and the result is false. The folder itself is
	 * also rejected, since its path lacks the trailing separator.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base = base + File.separator;
		}
		return target.startsWith(base);
	}

	/**
	 * Writes the file and its properties into a MIME message, saves it as an .eml file in the same
	 * folder and returns only its name. From and to default to ILMAdministrator and ILM, and the
	 * subject defaults to the file name. The body lists the other properties as key=value lines,
	 * and the file plus an optional display file are attached.
	 */
	private String convertToMsg(String path,String filename,Map<String,String> props) throws Exception{			
		StringBuffer body = new StringBuffer();	
		try{
			Properties properties = new Properties();
			Session session = Session.getDefaultInstance(properties, null);
			// Overriding updateMessageID makes every message carry the same fixed Message-ID
			// header instead of a generated one.
			MimeMessage message = new MimeMessage(session) {
				protected void updateMessageID() throws MessagingException {
					this.setHeader("Message-ID", "ILM Administrator");
				}
			};
			String fromAddr = null;
			String toAddr = null;	
			if(props.containsKey(StringConstants.FROM_ADDR)){
				fromAddr = props.get(StringConstants.FROM_ADDR);
			}
			else{
				fromAddr = "ILMAdministrator";
			}		
			if(props.containsKey(StringConstants.TO_ADDR)){		
				toAddr = props.get(StringConstants.TO_ADDR);	
			}	
			else{
				toAddr = "ILM";
			}	
			// An address that cannot be parsed makes InternetAddress throw, and that error is
			// wrapped in the exception thrown below.
			message.setFrom(new InternetAddress(fromAddr));

			if(props.containsKey("SUBJECT")){
				message.setSubject(props.get("SUBJECT"));
			}	
			else{
				message.setSubject(filename);
			}
			logger.info("from : " + fromAddr + ", to addr : " + toAddr + ", subject : " + props.get("SUBJECT"));
			message.setSentDate(new Date()); 		    
			message.setRecipient(Message.RecipientType.TO,new InternetAddress(toAddr));
			Iterator<String> keyItr = props.keySet().iterator();
			while(keyItr.hasNext()){
				String key = keyItr.next();
				// Header keys are skipped ignoring case; every other key, including FILE_NAME_ATTR
				// if present, is written to the body in map iteration order.
				if(!key.equalsIgnoreCase(StringConstants.FROM_ADDR) && !key.equalsIgnoreCase(StringConstants.TO_ADDR)
						&& !key.equalsIgnoreCase("subject")	&& !key.equalsIgnoreCase("display_file")){
					String value = props.get(key);
					body.append(key+"="+value+"\n");
				}
				else{
					logger.info("Standard Attributes from_addr,to_addr,subject are ignored in message body.");
				}
			}			
			MimeBodyPart messagePart = new MimeBodyPart();
			messagePart.setText(body.toString());			

			MimeBodyPart attachmentPart = new MimeBodyPart();
			FileDataSource fileDataSource = new FileDataSource(new File(path + File.separatorChar + filename));
			attachmentPart.setDataHandler(new DataHandler(fileDataSource));
			attachmentPart.setFileName(fileDataSource.getName());
			// Create Multipart E-Mail.
			Multipart multipart = new MimeMultipart();
			// Adding Body Text.
			multipart.addBodyPart(messagePart);					
			// Adding attachment for file to be added.
			multipart.addBodyPart(attachmentPart);

			// The display file is read from the same folder as the main file.
			if(props.containsKey(StringConstants.DISPLAY_FILE)){
				String displayFile = props.get(StringConstants.DISPLAY_FILE);
				logger.info("Adding DISPLAY File ... " + displayFile);
				MimeBodyPart attachmentPart2 = new MimeBodyPart();
				FileDataSource fileDataSource2 = new FileDataSource(new File(path + File.separatorChar + displayFile));
				attachmentPart2.setDataHandler(new DataHandler(fileDataSource2));
				attachmentPart2.setFileName(fileDataSource2.getName());
				// Adding attachment for file to be added.
				multipart.addBodyPart(attachmentPart2);
			}


			message.setContent(multipart);	
			String fn = "";
			// The output base name is FILE_NAME_ATTR when given, and otherwise the file name minus
			// its last extension, so "report.pdf" gives "report.eml", "a.tar.gz" gives "a.tar.eml"
			// and "README" gives "README.eml".
			if(props.containsKey(StringConstants.FILE_NAME_ATTR)){
				fn =  props.get(StringConstants.FILE_NAME_ATTR);
			}	
			else{
				fn = filename.lastIndexOf(".") < 0 ? filename : filename.substring(0,filename.lastIndexOf("."));
			}	

			// Joined with "/" rather than File.separatorChar; an existing file with that name is
			// overwritten.
			FileOutputStream fos = new FileOutputStream(path + "/" + fn + ".eml");
			try{
				// writeTo first saves pending header changes, which is when the overridden
				// Message-ID is applied.
				message.writeTo(fos);
			}finally{
				fos.close();
			}
			logger.info("encrypted file path : " + path+", " + fn + ".eml");
			return fn+ ".eml";
		}catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including I/O or address errors, is rethrown as a plain Exception that
			// carries the cause.
			throw new Exception("Could not enclose \"" + filename + "\" in a message", ex);
		}	
	}	


	/**
	 * The string form is the XRI built in the constructor.
	 */
	@Override
	public String toString(){
		return xri;


	}
	
	/**
	 * Makes the same library choice as the public operations, using the ISTORE_HOME config path or
	 * the class-path InfaVIM.config fallback. Returns null when hostAttrs is null or construction
	 * throws XAMException, so callers must check for null.
	 */
	private XAMLibrary getXAMLibrary(){
		XAMLibrary xamLib = null;
		try{
			if(hostAttrs != null){
				String storageType = hostAttrs.get(StringConstants.STORAGE_TYPE);
				logger.info("Storage Type : " + storageType);
				String configPath = null;
				if(storageType.equalsIgnoreCase(StorageType.ISTORE.toString()) || storageType.equalsIgnoreCase("istore_vim")){
					String istoreHome = System.getProperty("ISTORE_HOME");
					if (istoreHome != null && istoreHome.length() > 0){
						System.out.println("istore home : " + istoreHome);
						configPath = istoreHome +  File.separatorChar + "config/InfaVIM.config";
					}
					else{
						configPath = Thread.currentThread().getContextClassLoader().getResource("InfaVIM.config").getPath();

					}
					logger.info("VIM Configuration contained in file: " +  configPath);
					xamLib = new XAMImplementation(configPath);
				}else{
					xamLib = XAMLibraryFactory.newXAMLibrary();
				}
			}
			else{
				logger.error("Host Attributes for XAM is null");
			}

		}catch(XAMException e){
			logger.error("XAMException occured while creating XAMLibrary");
			e.printStackTrace();
		}
		return xamLib;		

	}

}
