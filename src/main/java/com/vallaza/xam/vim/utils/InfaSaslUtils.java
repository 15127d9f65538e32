package com.vallaza.xam.vim.utils;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class InfaSaslUtils {
	static Logger logger = Logger.getLogger(InfaSaslUtils.class);

	/**
	 * The SASL PLAIN message of RFC 4616: authzid (empty when null), NUL, authcid, NUL, password,
	 * in UTF-8.
	 */
	public static byte[] encodeSASLPlain(String _authzid, String _authcid, String _password) {
		String message = (_authzid == null ? "" : _authzid) + '\0' + _authcid + '\0' + _password;
		return message.getBytes(StandardCharsets.UTF_8);
	}
}
