/*
 * Stand-in for the SNIA XAM library and the storage systems behind it; not the real library.
 */
package org.snia.xam.base;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.snia.xam.VIMLoadException;
import org.snia.xam.XAMLibrary;

/**
 * A library that loads the VIMs its configuration names: a properties file whose "vims" holds
 * their names, separated by commas.
 */
public class XAMImplementation extends XAMLibrary {

	public XAMImplementation(String configPath) throws VIMLoadException {
		Properties config = new Properties();
		try(FileInputStream in = new FileInputStream(configPath)) {
			config.load(in);
		} catch(IOException e) {
			throw new VIMLoadException("Cannot read VIM configuration " + configPath);
		}
		vims = new HashSet<String>(Arrays.asList(config.getProperty("vims", "").trim().split("\\s*,\\s*")));
	}
}
