package omd;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * A stable key for a set of values, such as the parts of an address: the same parts, ignoring
 * case and surrounding blanks, give the same key. Null parts count as empty.
 */
public class UniqueKeyGenerator {

	public static String generateKey(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part == null ? "" : part.trim().toLowerCase(Locale.ROOT)).append('|');
		}
		return UUID.nameUUIDFromBytes(sb.toString().getBytes(StandardCharsets.UTF_8)).toString();
	}
}
