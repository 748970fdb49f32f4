/*
 * Scrambles a password with a user name, then checks that Unscrambler.main, given the result and
 * the same name, prints the password back. This is checked both for Base64 input and for the
 * scrambled text passed as it is.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import org.junit.Test;

public class UnscramblerTest {

	/**
	 * main may print other lines first, so the password is taken from the last line printed while
	 * System.out was redirected.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Unscrambler.main(args);
		}
		finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\\R");
		return lines[lines.length - 1];
	}

	@Test
	public void printsThePasswordForBase64AndForPlainInput() {
		byte[] scrambled = Unscrambler.scrambleBytes("s3cret".getBytes(), "alice");
		assertEquals("s3cret", run(Base64.getEncoder().encodeToString(scrambled), "alice"));

		String plain = new String(Unscrambler.scrambleBytes("pw!".getBytes(), "bob"));
		assertEquals("pw!", run(plain, "bob"));
	}
}
