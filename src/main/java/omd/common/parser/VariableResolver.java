/*
 * Maps a variable name to its value as text.
 */
package omd.common.parser;

public interface VariableResolver {

	String getValue(String name);

	@Override
	String toString();
}
