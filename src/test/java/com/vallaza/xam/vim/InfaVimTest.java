/*
 * Checks the two vim helpers directly: the SASL PLAIN encoding and the URL-safe rewriting of a
 * XUID.
 */
package com.vallaza.xam.vim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.vallaza.xam.vim.utils.InfaSaslUtils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.snia.xam.toolkit.XAMXUID;

public class InfaVimTest {

	@Test
	public void encodeSASLPlainJoinsWithNul() {
		// A null authzid becomes an empty first field, so the message starts with NUL.
		assertArrayEquals("\0user\0pw".getBytes(StandardCharsets.UTF_8), InfaSaslUtils.encodeSASLPlain(null, "user", "pw"));
		assertArrayEquals("admin\0user\0p\u00e4ss".getBytes(StandardCharsets.UTF_8),
				InfaSaslUtils.encodeSASLPlain("admin", "user", "p\u00e4ss"));
	}

	@Test
	public void convertToSafeStringUsesUrlSafeAlphabet() throws Exception {
		// "+/8=" comes back unchanged from XUID.toString, and the replacements then give "-_8".
		assertEquals("-_8", InfaXUID.convertToSafeString(new XAMXUID("+/8=")));
	}
}
