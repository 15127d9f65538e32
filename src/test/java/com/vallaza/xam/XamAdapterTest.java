package com.vallaza.xam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vallaza.xam.constants.StringConstants;
import com.vallaza.xam.impl.XamAdapter;
import com.vallaza.xam.types.StorageType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The adapter's operations, each through XamAdapterFactory on the XAM stand-in's folder store.
 */
public class XamAdapterTest {
	/**
	 * A XUID string in valid base64 form that no test ever stores, used for the not-found paths;
	 * it differs from "not a xuid!", which cannot be parsed at all.
	 */
	private static final String UNKNOWN = "AAAAAAAAAAAAAAAAAAAAAA==";

	/**
	 * Fresh root per test; store(), input() and tmp.newFolder("out") make fixed-name folders under
	 * it, and newFolder throws if the folder exists, so each helper may run at most once per test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Pairs alternating key and value arguments; an odd count fails on the last key with
	 * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
	 */
	private static Map<String,String> props(String... pairs) {
		Map<String,String> props = new HashMap<String,String>();
		for(int i = 0; i < pairs.length; i += 2)
			props.put(pairs[i], pairs[i + 1]);
		return props;
	}

	/**
	 * Uses the factory overload that takes a StorageType; the STORAGE_TYPE entry is still passed
	 * as a string, such as "EMC_CENTERA" or "cpvimgateway".
	 */
	private IXamAdapter adapter(StorageType type, String storageType, String vim, String suffix) throws Exception {
		return XamAdapterFactory.getAdapter(type, props(StringConstants.STORAGE_TYPE, storageType,
				StringConstants.VIM_TYPE, vim, StringConstants.XRI_SUFFIX, suffix));
	}

	private IXamAdapter centera(String suffix) throws Exception {
		return adapter(StorageType.EMC_CENTERA, "EMC_CENTERA", "centera_vim", suffix);
	}

	private String store() throws Exception {
		return tmp.newFolder("store").getPath();
	}

	/**
	 * Each named file holds "content of " plus its name, and later assertions compare against that
	 * text.
	 */
	private File input(String... files) throws Exception {
		File in = tmp.newFolder("in");
		for(String name : files)
			Files.write(new File(in, name).toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
		return in;
	}

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void makesAdapters() throws Exception {
		String store = store();
		Map<String,String> host = props(StringConstants.STORAGE_TYPE, "1", StringConstants.VIM_TYPE, "centera_vim",
				StringConstants.XRI_SUFFIX, store + "&ENCLOSED_IN_MSG=Y");
		IXamAdapter adapter = XamAdapterFactory.getAdapter(host);
		// The numeric storage type "1" with centera_vim is expected to give an XRI that drops the
		// &ENCLOSED_IN_MSG option, while =Y still turns on message wrapping.
		assertEquals("snia-xam://centera_vim!" + store, adapter.toString());
		assertTrue(((XamAdapter)adapter).isMsgEncrypted());
		assertSame(host, adapter.getHostInfo());
		XamAdapterFactory.getAdapter(host);
		// After two factory calls the root logger still has one appender, so making adapters
		// repeatedly adds no further log appenders.
		assertEquals(1, Collections.list(Logger.getRootLogger().getAllAppenders()).size());

		host = props(StringConstants.STORAGE_TYPE, "2", StringConstants.XRI_SUFFIX, store + "&ENCLOSED_IN_MSG=N");
		// Storage type 2 passed as an int with no VIM_TYPE entry is expected to name the VIM "2"
		// in the XRI, and the ENTERPRISE_VAULT overload on the same map gives the same XRI.
		adapter = XamAdapterFactory.getAdapter(2, host);
		assertEquals("snia-xam://2!" + store, adapter.toString());
		assertFalse(((XamAdapter)adapter).isMsgEncrypted());
		assertEquals("snia-xam://2!" + store, XamAdapterFactory.getAdapter(StorageType.ENTERPRISE_VAULT, host).toString());

		// An unsupported number fails with this exact message, while a non-numeric STORAGE_TYPE in
		// the map-only overload fails while parsing the number.
		assertEquals("No Storage Type corresponding to : 9 is supported",
				assertThrows(Exception.class, () -> XamAdapterFactory.getAdapter(9, props())).getMessage());
		host.put(StringConstants.STORAGE_TYPE, "ISTORE");
		final Map<String,String> named = host;
		assertThrows(NumberFormatException.class, () -> XamAdapterFactory.getAdapter(named));
	}

	@Test
	public void checksConnection() throws Exception {
		assertTrue(centera(store()).checkConnection());
		IXamAdapter missing = centera(new File(tmp.getRoot(), "missing").getPath());
		assertThrows(Exception.class, () -> missing.checkConnection());
	}

	@Test
	public void storesFile() throws Exception {
		File in = input("a.txt");
		File out = tmp.newFolder("out");
		IXamAdapter adapter = centera(store());
		String xuid = adapter.storeFile(in.getPath(), "a.txt", props("owner", "ann", "dept", "sales"));
		// Plain storage keeps the caller's properties and adds filename and filepath taken from
		// the arguments.
		assertEquals(props("owner", "ann", "dept", "sales", "filename", "a.txt", "filepath", in.getPath()),
				adapter.getAllProperties(xuid));
		assertTrue(adapter.retreiveFile(xuid, out.getPath()));
		assertEquals("content of a.txt", read(new File(out, "a.txt")));
	}

	@Test
	public void storesAsMessage() throws Exception {
		File in = input("report.txt", "view.txt");
		// With ENCLOSED_IN_MSG=Y the file is wrapped in an .eml written beside the input and named
		// after it without its extension. from_addr, to_addr, SUBJECT and DISPLAY_FILE shape the
		// message and are not kept as properties, while dept stays and also appears as dept=sales
		// in the first body part.
		IXamAdapter adapter = centera(store() + "&ENCLOSED_IN_MSG=Y");
		String xuid = adapter.storeFile(in.getPath(), "report.txt", props("from_addr", "a@example.org",
				"to_addr", "b@example.org", "SUBJECT", "Q4", "DISPLAY_FILE", "view.txt", "dept", "sales"));
		assertEquals(props("dept", "sales", "filename", "report.eml", "filepath", in.getPath()),
				adapter.getAllProperties(xuid));
		MimeMessage message = new MimeMessage(null, new FileInputStream(new File(in, "report.eml")));
		assertEquals("a@example.org", message.getFrom()[0].toString());
		assertEquals("b@example.org", message.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Q4", message.getSubject());
		MimeMultipart parts = (MimeMultipart)message.getContent();
		// Three parts in order: the property text, the stored file, then the DISPLAY_FILE
		// attachment.
		assertEquals(3, parts.getCount());
		assertEquals("dept=sales", ((String)parts.getBodyPart(0).getContent()).trim());
		assertEquals("report.txt", parts.getBodyPart(1).getFileName());
		assertEquals("view.txt", parts.getBodyPart(2).getFileName());

		// FILE_NAME_ATTR renames the message to named.eml. With no address or subject entries, the
		// sender falls back to ILMAdministrator, the recipient to ILM and the subject to the file
		// name.
		adapter.storeFile(in.getPath(), "view.txt", props("FILE_NAME_ATTR", "named"));
		message = new MimeMessage(null, new FileInputStream(new File(in, "named.eml")));
		assertEquals("ILMAdministrator", message.getFrom()[0].toString());
		assertEquals("ILM", message.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("view.txt", message.getSubject());
	}

	@Test
	public void addsEnterpriseVaultAttributes() throws Exception {
		File in = input("a.txt");
		String store = store();
		IXamAdapter vault = adapter(StorageType.ENTERPRISE_VAULT, "ENTERPRISE_VAULT", "ev_vim", store + "&ENCLOSED_IN_MSG=Y");
		// A wrapping Enterprise Vault adapter adds com.clearpace.item attributes that describe the
		// .eml, with the message name as Title.
		Map<String,String> stored = vault.getAllProperties(vault.storeFile(in.getPath(), "a.txt", props()));
		assertEquals("ILM Administrator", stored.get("com.clearpace.item.Author"));
		assertEquals("a.eml", stored.get("com.clearpace.item.Title"));
		assertEquals("message/rfc822", stored.get("com.clearpace.item.MIMEFormat"));
		assertEquals("eml", stored.get("com.clearpace.item.FileExtension"));

		// A stream store keeps the given name as Title.
		stored = vault.getAllProperties(vault.storeFile(stream("s"), "s.bin", props()));
		assertEquals("s.bin", stored.get("com.clearpace.item.Title"));

		// The cpvimgateway storage type, without message wrapping, titles the item with the
		// original name and sets no MIMEFormat.
		IXamAdapter gateway = adapter(StorageType.ENTERPRISE_VAULT, "cpvimgateway", "cpvimgateway", store);
		stored = gateway.getAllProperties(gateway.storeFile(in.getPath(), "a.txt", props()));
		assertEquals("a.txt", stored.get("com.clearpace.item.Title"));
		assertNull(stored.get("com.clearpace.item.MIMEFormat"));
	}

	@Test
	public void storesStream() throws Exception {
		File out = tmp.newFolder("out");
		IXamAdapter adapter = centera(store());
		String xuid = adapter.storeFile(stream("streamed"), "s.bin", props("dept", "sales"));
		assertTrue(adapter.retreiveFile(xuid, out.getPath()));
		// Retrieval recreates the file under the name given at storage, with the stream's bytes.
		assertEquals("streamed", read(new File(out, "s.bin")));
	}

	@Test
	public void tellsWhetherXuidExists() throws Exception {
		IXamAdapter adapter = centera(store());
		String xuid = adapter.storeFile(stream("kept"), "k.bin", props());
		assertTrue(adapter.exists(xuid));
		// exists answers false, without throwing, both for a parsable XUID that is not stored and
		// for text that is not a XUID.
		assertFalse(adapter.exists(UNKNOWN));
		assertFalse(adapter.exists("not a xuid!"));
	}

	@Test
	public void givesAllProperties() throws Exception {
		IXamAdapter adapter = centera(store());
		String xuid = adapter.storeFile(stream("kept"), "k.bin", props("owner", "ann"));
		// A stream store records filename but no filepath, and an unknown XUID makes
		// getAllProperties throw, unlike exists.
		assertEquals(props("owner", "ann", "filename", "k.bin"), adapter.getAllProperties(xuid));
		assertThrows(Exception.class, () -> adapter.getAllProperties(UNKNOWN));
	}

	@Test
	public void retrievesFile() throws Exception {
		File out = tmp.newFolder("out");
		IXamAdapter adapter = centera(store());
		String xuid = adapter.storeFile(stream("kept"), "k.bin", props());
		assertTrue(adapter.retreiveFile(xuid, out.getPath()));
		assertEquals("kept", read(new File(out, "k.bin")));
		// An unknown XUID makes retreiveFile return false. A stored name of ../x must not escape
		// the output folder: retrieval is refused and no x appears in its parent, the temporary
		// root.
		assertFalse(adapter.retreiveFile(UNKNOWN, out.getPath()));
		String outside = adapter.storeFile(stream("outside"), "../x", props());
		assertFalse(adapter.retreiveFile(outside, out.getPath()));
		assertFalse(new File(tmp.getRoot(), "x").exists());
	}

	@Test
	public void deletes() throws Exception {
		IXamAdapter adapter = centera(store());
		String xuid = adapter.storeFile(stream("gone"), "g.bin", props());
		assertTrue(adapter.delete(xuid));
		assertFalse(adapter.exists(xuid));
		assertThrows(Exception.class, () -> adapter.delete(xuid));
	}

	@Test
	public void usesIStore() throws Exception {
		File in = input("a.txt");
		File out = tmp.newFolder("out");
		String store = store();
		IXamAdapter istore = adapter(StorageType.ISTORE, "ISTORE", "istore_vim", store);
		String xuid = istore.storeFile(in.getPath(), "a.txt", props());
		// iStore returns the URL-safe form of InfaXUID, made only of letters, digits, '-' and '_';
		// the same store under centera_vim is expected to fail at storeFile.
		assertTrue(xuid.matches("[A-Za-z0-9_-]+"));
		assertTrue(istore.exists(xuid));
		assertEquals("a.txt", istore.getAllProperties(xuid).get("filename"));
		assertTrue(istore.retreiveFile(xuid, out.getPath()));
		assertEquals("content of a.txt", read(new File(out, "a.txt")));
		IXamAdapter unknownVim = adapter(StorageType.ISTORE, "ISTORE", "centera_vim", store);
		assertThrows(Exception.class, () -> unknownVim.storeFile(in.getPath(), "a.txt", props()));

		// checkConnection and delete run only after ISTORE_HOME points at a folder holding
		// config/InfaVIM.config, copied from the test resources; the finally clears the property
		// so it does not leak into later tests.
		File home = tmp.newFolder("home", "config").getParentFile();
		Files.copy(getClass().getResourceAsStream("/InfaVIM.config"), new File(home, "config/InfaVIM.config").toPath());
		System.setProperty("ISTORE_HOME", home.getPath());
		try {
			assertTrue(istore.checkConnection());
			assertTrue(istore.delete(xuid));
			assertFalse(istore.exists(xuid));
		} finally {
			System.clearProperty("ISTORE_HOME");
		}
	}
}
