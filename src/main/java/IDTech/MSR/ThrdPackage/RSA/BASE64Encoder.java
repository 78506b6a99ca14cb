/*
 * Encodes bytes as a single line of standard, padded Base64 with the JDK encoder.
 */
package IDTech.MSR.ThrdPackage.RSA;

import java.util.Base64;

/**
 * Base64 text of a byte array (standard alphabet, with padding).
 */
public class BASE64Encoder {
	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
