/*
 * Command-line utility that turns file and string inputs into Base64 text, SHA-512 and SHA3-512
 * hex digests, decimal CRC32 checksums, gzip archives and AES-decrypted text, and checks XML
 * against an XSD. The main method reads the switch from the first argument, pulls values from
 * "-name=value" arguments, calls one instance method and prints the result to standard output. The
 * helper methods keep no shared state, so each call stands alone. The -crc32checksum switch chains
 * two of them: the file is Base64-encoded first and the checksum is taken over that text. Failures
 * are printed rather than thrown out of main.
 */
package hu.gov.taltatia.onlineszamla;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.xml.sax.SAXParseException;

public class OnlineInvoiceTool {

	String crc32mod = null;

	public void setCrc32mod(String crc32mod) {
		this.crc32mod = crc32mod;
	}

	public String getCrc32mod() {
		return this.crc32mod;
	}

	/**
	 * The key string's bytes in the platform default charset become the raw AES key, so it must
	 * give 16, 24 or 32 bytes or init throws InvalidKeyException. "AES" without mode or padding
	 * takes the provider's default transformation. The input is Base64-decoded before decryption,
	 * and the plaintext bytes are read back with the default charset.
	 */
	public String aes128Decoded(String base64Encoded, String key) throws NoSuchAlgorithmException, 
    NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{    
        byte[] keyBytes = key.getBytes(); 
        // wrap key data in a Key spec to pass to cipher        
        Key keySpec = new SecretKeySpec(keyBytes,"AES");
        // create the cipher with the algorithm you choose        
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] encrypted = Base64.getDecoder().decode(base64Encoded);
        byte[] decValue = c.doFinal(encrypted);
        return new String(decValue);        
	}
	
	public String base64decode(String encoded) throws UnsupportedEncodingException {		
		byte[] decoded = Base64.getDecoder().decode(encoded);
		return new String(decoded, "UTF-8");
	}

	/**
	 * Returns the Base64 text of the file's bytes. The buffer is sized from File.length, so files
	 * over Integer.MAX_VALUE bytes do not fit. If the file is missing or unreadable, the stack
	 * trace is printed and null is returned.
	 */
	public String base64encoded(String p_xml_file){
		File xmlFile = new File(p_xml_file);
			String encodedBase64 = null;
			try (FileInputStream fileInputStreamReader = new FileInputStream(xmlFile)) {
				byte[] bytes = new byte[(int)xmlFile.length()];
				fileInputStreamReader.read(bytes);
				encodedBase64 = new String(Base64.getEncoder().encode(bytes));			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return encodedBase64;
	}

	/**
	 * Returns the SHA-512 digest of the UTF-8 bytes as 128 upper-case hex characters.
	 */
	public String sha512Encoded(String p_password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-512");
		String generatedPassword = null;
		byte[] bytes = md.digest(p_password.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Adding 0x100 makes every byte print as three hex digits, and dropping the first
			// keeps two, which keeps leading zeros. For example, byte 0x0A gives 10+256=266, which
			// is "10a" and then "0a".
			sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
		}
		generatedPassword = sb.toString().toUpperCase();
		return generatedPassword;
	}
	
	/**
	 * Unlike sha512Encoded, the result stays lower case. It is built through BigInteger, which
	 * drops leading zero digits, so the loop below pads them back.
	 */
	public String sha3512Encoded(String p_password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA3-512");
		byte[] bytes = md.digest(p_password.getBytes("UTF-8"));
		// Signum 1 makes the digest read as a positive number even when the first byte has its
		// high bit set, so toString never puts out a minus sign.
		BigInteger no = new BigInteger(1, bytes);
		String generatedPassword = no.toString(16);
		// pad to the full hex length of the digest (two characters per byte)
		while(generatedPassword.length() < bytes.length * 2 ) {
			generatedPassword = "0" + generatedPassword;
		}
		return generatedPassword;
	}

	/**
	 * Concatenates the three values with no separator and returns the upper-case SHA-512 hex of
	 * the result. DigestUtils hashes the UTF-8 bytes, so this equals sha512Encoded applied to the
	 * same joined string.
	 */
	public String tokenRequestSignature(String p_requestId, String p_timestamp, String p_xmlSignkey) {
		String requestSignature = DigestUtils.sha512Hex(p_requestId + p_timestamp + p_xmlSignkey).toUpperCase();
		return requestSignature;
	}

	/**
	 * CRC32.getValue returns the unsigned 32-bit sum in a long, so the decimal string runs from 0
	 * to 4294967295. Base64 input is plain ASCII, so the default charset used by getBytes does not
	 * change the sum.
	 */
	public String crc32Calculate(String p_base64encoded){
		CRC32 crc = new CRC32();
		crc.update(p_base64encoded.getBytes());
		String invoiceDataCrc32 = String.valueOf(crc.getValue());
		return invoiceDataCrc32;
	}
	public String crc32CalculateFile(String p_xmlfile) throws IOException{

		// Here the checksum covers the file's own bytes, not its Base64 form as in -crc32checksum.
		byte[] fileContent = Files.readAllBytes(Paths.get(p_xmlfile));
		
		
		CRC32 crc = new CRC32();
		crc.update(fileContent);
		String invoiceDataCrc32 = String.valueOf(crc.getValue());
		return invoiceDataCrc32;
	}	
	
	
	  /**
	   * Compresses the whole array into one in-memory gzip stream and returns a new array. The
	   * original parameter is reused only to hold the result.
	   */
	  public static byte[] gzipbyte(byte[] val) throws IOException{
		    ByteArrayOutputStream bos=new ByteArrayOutputStream(val.length);
		    GZIPOutputStream gos = null;
		    try {
		       // The instance initializer of this anonymous subclass reaches the protected
		       // Deflater field "def" and sets it to level 9. The setting applies before any data
		       // is written.
		       gos = new GZIPOutputStream(bos) {{
		        def.setLevel(Deflater.BEST_COMPRESSION);
		       }};

		      gos.write(val, 0, val.length);
		      // finish writes the remaining deflate output and the gzip trailer. Without it,
		      // toByteArray would return a truncated stream.
		      gos.finish();
		      gos.flush();
		      bos.flush();
		      val = bos.toByteArray();
		    } finally {
		      if (gos != null) {
		    	  gos.close();
		      }
		      if (bos != null) {
		    	  bos.close();
		      }      
		    }   
		    return val;
		  }	

	/**
	 * Gzips the file, writes the compressed bytes next to it with a ".gz" suffix, and returns them
	 * as Base64. If an IOException occurs before encoding, it returns the empty string. If the
	 * failure happens while writing the .gz file, it still returns the Base64 text.
	 */
	public String gzipbase64(String p_xmlfile) {
		File file = new File(p_xmlfile);
		long length = file.length();
		BufferedInputStream bis = null;
		byte[] data = null;
		byte[] compressed = null;
		String gzipbase64content = "";
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			// This check runs after the stream is opened, so a file that is too large is still
			// opened and then closed in the finally block.
			if (length > Integer.MAX_VALUE) {
				throw new IOException("File must be smaller than 2 GB.");
			}
			data = new byte[(int) length];
			bis.read(data);
			gzipbase64content = Base64.getEncoder().encodeToString(gzipbyte(data));
			// Decoding the Base64 text gives back exactly the gzip bytes, and those are what go
			// into the .gz file.
			compressed = Base64.getDecoder().decode(gzipbase64content); 

			try (FileOutputStream fos = new FileOutputStream(p_xmlfile + ".gz")) {
				fos.write(compressed);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					System.out.println("Error occured (gzip):" + e.getMessage());
				}
			}
		}
		return gzipbase64content;
	}

	/**
	 * A single switch in args[0] selects one operation. Some switches take values as further
	 * arguments in a fixed order, such as -xmlvalidate with args[1] and args[2]. Others carry
	 * their value after the first "=" of args[0] itself, such as -sha512encode=text.
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, ParserConfigurationException,
			IOException {
		OnlineInvoiceTool tool = new OnlineInvoiceTool();
		String p_xmlfile = null;
		String p_xsdfile = null;
		String p_encodedExchangeToken = null;
		String p_exchangeKey = null;
		String p_request_id = null;
		String p_timestamp = null;
		String p_xmlkey = null;
		String replaced = null;
		boolean vanhiba = false;
		String[] argumentumok = null;
		// Protects "=" signs inside the CRC input, such as Base64 padding. For example,
		// "-crc32string=QQ==" becomes "-crc32string$QQ==", then "-crc32string$QQ##", then
		// "-crc32string=QQ##". Splitting on "=" later then yields exactly "QQ##", and the "#"
		// signs are turned back into "=" before the checksum.
		if (args.length > 0 && args[0].contains("-crc32string")) {
			replaced = args[0].replace("-crc32string=", "-crc32string$");
			replaced = replaced.replace("=", "#");
			replaced = replaced.replace("$", "=");
		}
		try {
			if (args.length == 0)
				System.out.println("Az argumentum szám nem megfelelő! Segítséghez használd a -help kapcsolót!");
			else
				argumentumok = args[0].split("=", 2);
			if ("-version".equals(args[0])) {
				System.out.println(
						"Copyright (c) 2018 Online Számla Tool v1.1 build 20180530 - Author: Minta Péter (Példa Intézet) \n"
								+ "A Licensz feltételekek a felhasználói kézikönyvben olvashatók!");
				System.out.println(
						"Copyright (c) 2018 Online Invoice Tool v1.1 build 20180530 - Author: Peter Minta (Sample Institute) \n"
								+ "You can read the License Terms in the User's manual!");

			} else if ("-help".equals(args[0])) {
				System.out.println("* Az Online Számla Tool használata:\n" + "     * java -jar "
						+ "onlineinvoicetool_v1.1.jar -<kapcsolók> \n     \n"
						+ "     * Segítség kiíratása: -help\n"
						+ "     * XML XSD validálása: -xmlvalidate -xmlfile=<XML fájl elérési útja> -xsdfile=<XSD fájl elérési útja> \n"
						+ "     * XML fájl BASE64 enkódolása: -base64encode -xmlfile=<XML fájl elérési útja>\n"
						+ "     * BASE64 enkódolt fájlra CRC32 számolás: -crc32checksum -xmlfile=<XML fájl elérési útja>\n"
						+ "     * ebben az esetben a program a beadott XML állományt BASE64 enkódolja és arra számolja a CRC32-t \n"
						+ "     * BASE64 kódolt sztring dekódolása : -base64decode=<BASE64 kódolt karaktersorozat>\n"
						+ "     * SHA-512 Hash számolása: -sha512encode=<bemenő input string> \n"
						+ "     * SHA3-512 Hash számolása: -sha3512encode=<bemenő input string> \n"
						+ "     * AES-128 ECB (NOPADDING): -aes128decode -encodedExchangeToken=<elkódolt token> -exchangeKey=<cserekulcs>\n"
						+ "     * TOKEN RequestSignature: -tokenReqSign -rId=<requestId> -timeStamp=<YYYYMMDDHHMMSS> -xmlSignKey=<XML aláírókulcs>\n");
				
				System.out.println("* Usage of Online Invoice Tool:\n" + "     * java -jar "
						+ "onlineinvoicetool_v1.1.jar -<switch> \n     \n"
						+ "     * Help: -help\n"
						+ "     * XML validate against XSD : -xmlvalidate -xmlfile=<XML file path> -xsdfile=<XSD file path> \n"
						+ "     * XML file BASE64 encoding: -base64encode -xmlfile=<XML file path>\n"
						+ "     * Calculate CRC32 value from BASE64 encoding file: -crc32checksum -xmlfile=<XML file path>\n"
						+ "     * in this case the program encoding the input XML file to Base64 format and calculate the CRC32 decimal value from it \n"
						+ "     * Decode BASE64 encoded string : -base64decode=<BASE64 encoded string>\n"
						+ "     * Calculate SHA-512: -sha512encode=<input string> \n"
						+ "     * Calculate SHA3-512: -sha3512encode=<input string> \n"
						+ "     * Calculate AES-128 ECB (PKCS7): -aes128decode -encodedExchangeToken=<encoded token> -exchangeKey=<exchange key>\n"
						+ "     * TOKEN RequestSignature: -tokenReqSign -rId=<requestId> -timeStamp=<YYYYMMDDHHMMSS> -xmlSignKey=<XML Sign key>\n");

			} else if ("-xmlvalidate".equals(args[0])) {

				// These arguments are found by position, so -xmlfile must come before -xsdfile. A
				// missing argument or a missing "=" throws ArrayIndexOutOfBoundsException, which
				// is handled at the end.
				String[] arguments1 = args[1].split("=");
				String[] arguments2 = args[2].split("=");

				if ("-xmlfile".equals(arguments1[0])) {
					p_xmlfile = arguments1[1];
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (-xmlfile)");
				}
				if ("-xsdfile".equals(arguments2[0])) {
					p_xsdfile = arguments2[1];
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (-xsdfile)");
				}

				if (!vanhiba) {
					XsdValidator x = new XsdValidator();
					// Each collected SAXParseException is turned into one message line with its
					// row and column. When the list is empty, "XML OK" is printed, followed by the
					// empty builder as a blank line.
					LinkedList<SAXParseException> lista = x.ellenorzo(p_xmlfile, p_xsdfile);
					StringBuilder hiba = new StringBuilder();
					if (lista.size() > 0) {
						for (SAXParseException s : lista) {
							hiba.append("Hiba az ellenőrzött állományban a(z) " + s.getLineNumber()
									+ ". sorban a(z) " + s.getColumnNumber() + ". oszlopnál az alábbiak szerint: "
									+ s.getLocalizedMessage() + "\r\n");
						}
					} else {
						System.out.println("XML OK");
					}
					System.out.println(hiba);
				}
			} else if ("-base64encode".equals(args[0])) {
				String[] arguments1 = args[1].split("=");
				if ("-xmlfile".equals(arguments1[0])) {
					System.out.println(tool.base64encoded(arguments1[1]));
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (base64encode)");
				}
			} else if ("-crc32checksum".equals(args[0])) {
				// The checksum is taken over the Base64 text of the file, so the result depends on
				// the encoded form, not on the raw bytes.
				String[] arguments1 = args[1].split("=");
				if ("-xmlfile".equals(arguments1[0])) {
					System.out.println(
							tool.crc32Calculate(tool.base64encoded(arguments1[1])));
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba!(CRC32)");
				}
			} else if ("-crc32CalculateFile".equals(args[0])) {
				String[] arguments1 = args[1].split("=");
				if ("-xmlfile".equals(arguments1[0])) {
					System.out.println(
							tool.crc32CalculateFile(arguments1[1]));
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba!(CRC32 File)");
				}
			} 			
			else if ("-sha512encode".equals(argumentumok[0])) {
				if (argumentumok[1].length() != 0) {
					System.out.println(tool.sha512Encoded(argumentumok[1]));
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (SHA512 password!)");
				}

			} else if ("-sha3512encode".equals(argumentumok[0])) {
				if (argumentumok[1].length() != 0) {
					System.out.println(tool.sha3512Encoded(argumentumok[1]));
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (SHA3512 password!)");
				}

			} else if ("-base64decode".equals(argumentumok[0])) {
				if (argumentumok[1].length() != 0) {
					System.out.println(tool.base64decode(argumentumok[1]));
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (Base64 decode!)");
				}
				
			} else if ("-gzipbase64".equals(argumentumok[0])) {
				if (argumentumok[1].length() != 0) {
					// Here the value after "=" is a file path. The Base64 of the gzipped file is
					// printed, and the .gz file is written as a side effect.
					System.out.println(tool.gzipbase64(argumentumok[1]));
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (Base64 decode!)");
				}				
			} else if ("-crc32string".equals(argumentumok[0])) {

				// This uses the preprocessed copy built at the start of main, in which every "="
				// after the switch has become "#". Splitting therefore leaves the switch and the
				// value as the first two parts.
				String[] params = replaced.split("=");

				if (params[1].length() != 0) 
					System.out.println(tool.crc32Calculate(params[1].replace("#", "=")));
				 else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (Crc32 string!)");
				}

			} else if ("-aes128decode".equals(args[0])) {
				String[] arguments1 = args[1].split("=");
				String[] arguments2 = args[2].split("=");
				if ("-encodedExchangeToken".equals(arguments1[0])) {
					p_encodedExchangeToken = arguments1[1];
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (-encodedExchangeToken)");
				}
				if ("-exchangeKey".equals(arguments2[0])) {
					p_exchangeKey = arguments2[1];
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (-exchangeKey)");
				}
				if (!vanhiba) {
					// Decryption errors such as a wrong key length or bad padding are not caught
					// here. They reach the generic handler below, which prints only the exception
					// message.
					System.out.println(
							tool.aes128Decoded(p_encodedExchangeToken, p_exchangeKey));
				}
			} else if ("-tokenReqSign".equals(args[0])) {
				String[] arguments1 = args[1].split("=");
				String[] arguments2 = args[2].split("=");
				String[] arguments3 = args[3].split("=");
				if ("-rId".equals(arguments1[0])) {
					p_request_id = arguments1[1];
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (-rId)");
				}
				if ("-timeStamp".equals(arguments2[0])) {
					p_timestamp = arguments2[1];
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (-timeStamp)");
				}
				if ("-xmlSignKey".equals(arguments3[0])) {
					p_xmlkey = arguments3[1];
				} else {
					vanhiba = true;
					System.out.println("Argumentum hiba! (-xmlkey)");
				}
				if (!vanhiba)
					System.out.println(
							tool.tokenRequestSignature(p_request_id, p_timestamp, p_xmlkey));
				else {
					vanhiba = true;
					System.out.println("Nincs megfelelő argumentum!");
				}
			} else {
				System.out.println("Az argumentum szám nem megfelelő! Segítséghez használd a -help kapcsolót!");
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("Argumentum hiba! Vagy valamely argumentum vagy annak értéke hiányzik");
		} catch (Exception ex) {
			System.out.println("Hiba történt" + ex.getMessage());
		}
	}
}
