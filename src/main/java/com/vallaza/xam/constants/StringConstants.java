/*
 * Gathers shared string constants: STORAGE_TYPE, which the factory reads from the host attribute
 * map, other upper-case names, the XAM URL protocol, two VIM name prefixes and application
 * identity values.
 */
package com.vallaza.xam.constants;

public class StringConstants {
	public static final String  STORAGE_TYPE		= "STORAGE_TYPE";
	
	public static final String  VIM_TYPE			= "VIM_TYPE";
	public static final String  HOST				= "HOST";
	public static final String  PORT				= "PORT";
	public static final String  PEA_FILE_PATH		= "PEA_FILE_PATH";
	/**
	 * User name and password of the SASL PLAIN sign-in to iStore.
	 */
	public static final String  USER_NAME			= "USER_NAME";
	public static final String  PASSWORD			= "PASSWORD";
	/**
	 * The scheme prefix of a XAM URL.
	 */
	public static final String XAM_PROTOCOL			= "snia-xam://";
	
	/**
	 * Each VIM prefix ends in "!" as written, so the exact text matters wherever it is joined with
	 * other strings.
	 */
	public static final String CENTERA_VIM			= "centera_vim!";
	public static final String AUTH_FILE_PATH		= "AUTH_FILE_PATH";  

	public static final String WEBDAV_VIM 			= "cpvimwebdav!";
	
	
	public static final String BASE_DIR				= "BASE_DIR";
	public static final String XRI_SUFFIX			= "XRI_SUFFIX";
	
	
	
	/**
	 * These are the application's name, vendor and version values, not map keys.
	 */
	public static final String appName				="Acme XAM";
	public static final String appVendor			="Acme";
	public static final String appVersion			="1.0";
	
	
	/**
	 * These two use lower-case text, unlike the upper-case names that are spelled the same as
	 * their values.
	 */
	public static final String FROM_ADDR = "from_addr";
	public static final String TO_ADDR = "to_addr";
	public static final String FILE_NAME_ATTR="FILE_NAME_ATTR";
	
	public static final String DISPLAY_FILE = "DISPLAY_FILE";
	
}
