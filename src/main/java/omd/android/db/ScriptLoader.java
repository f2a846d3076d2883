/*
 * Declares an empty ScriptLoader class with no members.
 */
package omd.android.db;

public class ScriptLoader {
}
