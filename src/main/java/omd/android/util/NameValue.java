/*
 * Holds one serializable name/value string pair, built directly or from SAX attributes named name
 * and value. It writes itself through XMLWriter either as its own element or as one attribute on
 * an enclosing element. A back-reference to the owning NameValueList, set when the list adds it,
 * chooses the element tag.
 */
package omd.android.util;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Vector;

import org.xml.sax.Attributes;

public class NameValue implements Serializable, XMLWriter {
	private static final long serialVersionUID = 1L;
	public static final String VALUE_TAG = "value";
	public static final String NAME_TAG = "name";

	protected String name;
	protected String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * If an attribute is absent, getValue returns null and the field stays null.
	 */
	public NameValue(Attributes atts) {
		this.name = atts.getValue(NAME_TAG);
		this.value = atts.getValue(VALUE_TAG);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// NameValueList.getNames depends on this returning the name.
		return name;
	}

    @Override
	public void toXML(PrintStream out, int level, boolean iterate,
			Vector<XMLWriter> list, String charset, boolean attributed) {
		if(!attributed) {
			for (int i = 0; i < level; i++) {
				out.print("\t");
			}
			// An entry that belongs to a list is tagged with the list's identifier. An unowned
			// entry uses its class name, NameValue.
			out.print("<" + (getList()==null?this.getClass().getSimpleName():getList().getIdentifier()));
			out.print(" name=\"" + Common.quoteXMLCharacters(getName(), charset) + "\"");
			out.print(" value=\"" + Common.quoteXMLCharacters(getValue(), charset) + "\"");
			out.println("/>");
		} else {
			// In attributed form the name becomes the attribute key after passing through
			// Common.getIdentifier, and only the value is XML-quoted.
			out.print(" "+Common.getIdentifier(getName())+"=\""+Common.quoteXMLCharacters(getValue(), charset)+"\"");
		}
	}

	/**
	 * Set by NameValueList.add, which includes copies added by the list's copy constructor.
	 */
	NameValueList list;

	public NameValueList getList() {
		return list;
	}

	public void setList(NameValueList list) {
		this.list = list;
	}
}
