/*
 * Decodes Base64 with the JDK MIME decoder, which skips characters outside the alphabet; malformed
 * input comes out as IOException, not IllegalArgumentException.
 */
package IDTech.MSR.ThrdPackage.RSA;

import java.io.IOException;
import java.util.Base64;

/**
 * Bytes of a Base64 text (standard alphabet; line breaks and spaces are ignored).
 */
public class BASE64Decoder {
	public byte[] decodeBuffer(String text) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
