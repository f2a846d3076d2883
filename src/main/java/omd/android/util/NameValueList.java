/*
 * Keeps NameValue entries in a Vector, together with an identifier and an attributed flag that
 * control the XML layout. toXML writes either a wrapper element of child elements or a single
 * element whose attributes are the pairs. toString(Vector) collects that output as a UTF-8 string.
 * NameValueXMLHandler reads the same two layouts back using the list's identifier and flag.
 */
package omd.android.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Adding through add(NameValue) links each entry back to this list; the copy constructor adds
 * copies of the supplied entries, so the source list keeps its own.
 */
public class NameValueList extends Vector<NameValue> implements XMLWriter {
	private static final long serialVersionUID = 1L;
	public static final String LIST_POSTFIX = "List";

	public NameValueList(String identifier, boolean attributed) {
		this.setIdentifier(identifier);
		this.setAttributed(attributed);
	}

	/**
	 * The attributed flag is not set here, so it keeps its default of false.
	 */
	public NameValueList(Collection<NameValue> list, String identifier) {
		this.setIdentifier(identifier);
		for (NameValue nv : list) {
			add(new NameValue(nv.getName(), nv.getValue()));
		}
	}

	boolean attributed;
	public boolean isAttributed() {
		return attributed;
	}

	public void setAttributed(boolean attributed) {
		this.attributed = attributed;
	}

	/**
	 * Collects names in list order through NameValue.toString. When sorting, a null name makes
	 * Collections.sort throw.
	 */
	public Collection<String> getNames(boolean sort) {
		Collection<String> res = new Vector<String>();
		for (NameValue nv : this) {
			res.add(nv.toString());
		}
		if(sort)
			Collections.sort((List<String>)res);
		return res;
	}

	/**
	 * Linear scan that returns the first entry whose name equals the argument. An entry with a
	 * null name throws when it is reached.
	 */
	public NameValue findByName(String name) {
		for (NameValue nv : this) {
			if(nv.getName().equals(name))
				return nv;
		}
		return null;
	}

	@Override
	public String toString() {
		return null;
	}

    @Override
	public void toXML(PrintStream out, int level, boolean iterate,
			Vector<XMLWriter> list, String charset, boolean attributed) {
		// Example with identifier opt and entry (a, 1). Non-attributed output at level 0 is
		// "<optList>", a newline, then a tab and <opt name="a" value="1"/>, then </optList>.
		// Attributed output is <opt a="1"/>.
		if(attributed) {
			out.print("<"+identifier);
		} else {
			out.print("<"+identifier+"List>\n");
			for (int i = 0; i < level; i++) {
				out.print("\t");
			}
		}
		// With iterate false, only the opening and closing tags are written.
		if(iterate) {
			for (NameValue nv : this) {
				nv.toXML(out, level+1, false, null, charset, attributed);
			}
		}
		if(attributed) {
			out.print("/>");
		} else {
			out.print("</"+identifier+"List>");
		}
	}

	String identifier;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	@Override
	public boolean add(NameValue nv) {
		nv.setList(this);
		return super.add(nv);
	}

	public String toString(Vector<XMLWriter> list) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Always starts at level 0 with UTF-8 and uses the list's own attributed flag.
		this.toXML(new PrintStream(baos), 0, true, list, "UTF-8", isAttributed());
		try {
			baos.close();
			return baos.toString("UTF-8");
		} catch (Exception e) {
			// If the UTF-8 conversion throws, the result is null instead of the exception.
			return null;
		}
	}
}
