/*
 * Resolves names by a linear search over parallel name and value arrays, returning null when
 * nothing matches; toString lists the pairs as name=value;.
 */
package omd.common.parser;

public class SimpleVariableResolver implements VariableResolver {

	String[] names;
	String[] values;

	public SimpleVariableResolver(String[] names, String[] values) {
		this.names = names;
		this.values = values;
	}

	@Override
	public String getValue(String name) {
		for (int i = 0; i < names.length; i++) {
			// Only the requested name is trimmed, and the first match wins for duplicate names.
			if (names[i].equals(name.trim())) {
				return values[i];
			}
		}

		return null;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			sb.append(names[i]);
			sb.append("=");
			sb.append(values[i]);
			sb.append(";");
		}

		return sb.toString();
	}
}
