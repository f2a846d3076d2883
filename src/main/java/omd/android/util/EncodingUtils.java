package omd.android.util;

import android.text.Html;

/**
 * Decodes the HTML character references in text from the order service; plain text passes
 * unchanged.
 */
public class EncodingUtils {

	public static String decode(String s) {
		// Html.fromHtml also parses tags, and those do not appear in the returned text.
		return s == null ? null : Html.fromHtml(s).toString();
	}
}
