package tools;

import solrafen.frameworks.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.slf4j.Logger;

public class Unscrambler {
	final private static Logger LOGGER = LogUtils.getLogger(Unscrambler.class);

	public static void main(String args[]) {
		if (args.length != 2) {
			System.out.println("Usage: java -jar unscrambler.jar [scrambled password] [user]");
			return;
		}
		try {
			// Try to de-scramble a base64-encoded password
			System.out.println(new String(scrambleBytes(Base64.getDecoder().decode(args[0]), args[1])));
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
			// Try to de-scramble a non-base64-encoded password
			System.out.println(new String(scrambleBytes(args[0].getBytes(), args[1])));
		}
	}

	// XORs each byte with the UTF-8 bytes of the key, repeating the key as needed
	public static byte[] scrambleBytes(byte[] pass, String key) {
		// An empty key returns null instead of raising a divide-by-zero on the modulo.
		if (key.length() == 0) return null;

		byte[] s;
		try {
			s = key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e.getLocalizedMessage(), e);
			throw new Error(e);
		}
		final byte[] r = new byte[pass.length];
		for (int i = 0; i < pass.length; i++) {
			// XOR is its own inverse, so the same call scrambles and unscrambles; with a 2-byte
			// key, byte 3 uses key byte 1.
			r[i] = new Integer(pass[i] ^ s[i % s.length]).byteValue();
		}
		return r;
	}
}
