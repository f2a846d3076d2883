/*
 * Shared writing contract for NameValue and NameValueList.
 */
package omd.android.util;

import java.io.PrintStream;
import java.util.Vector;

public interface XMLWriter {

	public void toXML(PrintStream out, int level, boolean iterate,
			Vector<XMLWriter> list, String charset, boolean attributed);
}
