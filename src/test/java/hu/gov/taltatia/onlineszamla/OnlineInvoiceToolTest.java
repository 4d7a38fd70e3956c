/*
 * Runs OnlineInvoiceTool.main end to end for each command-line switch and checks the text it
 * prints. futtat swaps System.out for a UTF-8 buffer, restores it afterwards and returns the
 * trimmed output. fajl writes input files into a JUnit temporary folder, which is created fresh
 * for each test.
 */
package hu.gov.taltatia.onlineszamla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OnlineInvoiceToolTest {

	private static final String SHA512_ABC = "DDAF35A193617ABACC417349AE20413112E6FA4E89A97EA20A9EEEE64B55D39A"
			+ "2192992A274FC1A836BA3C23A3FEEBBD454D4423643CE80E2A9AC94FA54CA49F";
	/**
	 * The root szamla must hold exactly one osszeg of type xs:int, so a non-numeric osszeg is a
	 * schema error.
	 */
	private static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:element name=\"szamla\"><xs:complexType><xs:sequence>"
			+ "<xs:element name=\"osszeg\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element></xs:schema>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String futtat(String... args) throws Exception {
		ByteArrayOutputStream kimenet = new ByteArrayOutputStream();
		PrintStream eredeti = System.out;
		// Output is encoded as UTF-8 and decoded the same way, so the Hungarian accented messages
		// compare correctly.
		System.setOut(new PrintStream(kimenet, true, "UTF-8"));
		try {
			OnlineInvoiceTool.main(args);
		} finally {
			// Restoring in finally keeps later tests writing to the real console even when main
			// throws.
			System.setOut(eredeti);
		}
		// Trimming removes the trailing line break left by println, so exact assertEquals
		// comparisons work.
		return kimenet.toString("UTF-8").trim();
	}

	private String fajl(String nev, String tartalom) throws Exception {
		File f = tmp.newFile(nev);
		Files.write(f.toPath(), tartalom.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void versionEsHelp() throws Exception {
		assertTrue(futtat("-version").contains("Online Invoice Tool v1.1"));
		String help = futtat("-help");
		assertTrue(help.contains("-base64encode -xmlfile=<XML fájl elérési útja>"));
		assertTrue(help.contains("-base64encode -xmlfile=<XML file path>"));
	}

	@Test
	public void xmlvalidate() throws Exception {
		String xsd = fajl("s.xsd", XSD);
		assertEquals("XML OK", futtat("-xmlvalidate", "-xmlfile=" + fajl("ok.xml", "<szamla>\n<osszeg>12</osszeg>\n</szamla>"), "-xsdfile=" + xsd));
		String hibas = futtat("-xmlvalidate", "-xmlfile=" + fajl("bad.xml", "<szamla>\n<osszeg>abc</osszeg>\n</szamla>"), "-xsdfile=" + xsd);
		assertTrue(hibas, hibas.startsWith("Hiba az ellenőrzött állományban a(z) 2. sorban"));
		String torott = futtat("-xmlvalidate", "-xmlfile=" + fajl("broken.xml", "<szamla>\n<osszeg>12</osszeg>\n"), "-xsdfile=" + xsd);
		assertTrue(torott, torott.startsWith("Hiba az ellenőrzött állományban a(z) 3. sorban"));
		assertFalse(torott.contains("XML OK"));
	}

	@Test
	public void fajlKodolasok() throws Exception {
		String abc = fajl("abc.xml", "abc");
		// The Base64 encoding of the three bytes "abc" is "YWJj".
		assertEquals("YWJj", futtat("-base64encode", "-xmlfile=" + abc));
		// CRC32 of "YWJj" and the standard check value for "123456789"
		assertEquals("1497598152", futtat("-crc32checksum", "-xmlfile=" + abc));
		assertEquals("3421780262", futtat("-crc32CalculateFile", "-xmlfile=" + fajl("szamok.xml", "123456789")));
	}

	@Test
	public void gzipbase64() throws Exception {
		String xml = fajl("g.xml", "<szamla>gzip</szamla>");
		byte[] gz = Base64.getDecoder().decode(futtat("-gzipbase64=" + xml));
		// Gzipping also writes the input path plus ".gz", and the printed Base64 must decode to
		// exactly those bytes.
		assertArrayEquals(gz, Files.readAllBytes(new File(xml + ".gz").toPath()));
		byte[] ki = new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes();
		assertEquals("<szamla>gzip</szamla>", new String(ki, StandardCharsets.UTF_8));
	}

	@Test
	public void sztringKapcsolok() throws Exception {
		assertEquals(SHA512_ABC, futtat("-sha512encode=abc"));
		assertEquals("b751850b1a57168a5693cd924b6b096e08f621827444f70d884f5d0240d2712e"
				+ "10e116e9192af3c91a7ec57647e3934057340b4cf408d5a56592f8274eec53f0", futtat("-sha3512encode=abc"));
		assertEquals("ABC", futtat("-base64decode=QUJD"));
		assertEquals("3368017692", futtat("-crc32string=YQ=="));
		// The values a, b and c give the same hash as "abc", which shows the signature is SHA-512
		// over the three values concatenated in that order.
		assertEquals(SHA512_ABC, futtat("-tokenReqSign", "-rId=a", "-timeStamp=b", "-xmlSignKey=c"));
	}

	@Test
	public void aes128decode() throws Exception {
		String kulcs = "0123456789abcdef";
		// With the default provider, "AES" means ECB mode with PKCS5 padding, and the 16-byte key
		// makes it AES-128.
		Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kulcs.getBytes(StandardCharsets.UTF_8), "AES"));
		String token = Base64.getEncoder().encodeToString(c.doFinal("csere-token".getBytes(StandardCharsets.UTF_8)));
		assertEquals("csere-token", futtat("-aes128decode", "-encodedExchangeToken=" + token, "-exchangeKey=" + kulcs));
	}

	@Test
	public void argumentumHibak() throws Exception {
		// A switch that has "=" but no value after it counts as a missing argument.
		assertEquals("Argumentum hiba! (SHA512 password!)", futtat("-sha512encode="));
		assertEquals("Argumentum hiba! Vagy valamely argumentum vagy annak értéke hiányzik", futtat("-aes128decode"));
		// The misspelled -id switch prints two lines, which the expected text joins with a
		// newline.
		assertEquals("Argumentum hiba! (-rId)\nNincs megfelelő argumentum!", futtat("-tokenReqSign", "-id=a", "-timeStamp=b", "-xmlSignKey=c"));
		assertEquals("Argumentum hiba! (-xsdfile)", futtat("-xmlvalidate", "-xmlfile=a.xml", "-xsd=s.xsd"));
		// A single unknown switch fails the argument-count check before any switch name is
		// checked.
		assertEquals("Az argumentum szám nem megfelelő! Segítséghez használd a -help kapcsolót!", futtat("-ismeretlen"));
	}
}
