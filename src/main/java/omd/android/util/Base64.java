package omd.android.util;

import java.nio.charset.StandardCharsets;

/**
 * android.util.Base64 without line breaks, as HTTP headers and XML attributes need it.
 */
public class Base64 {

	public static String encodeString(String s) {
		// Encodes as UTF-8, so the decoded bytes need UTF-8 to give the text back.
		return encode(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String encode(byte[] bytes) {
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		// DEFAULT also decodes wrapped input with line breaks.
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
