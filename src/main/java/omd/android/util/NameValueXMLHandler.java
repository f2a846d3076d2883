/*
 * Fills the given NameValueList while a SAX parser walks a document. In attributed mode every
 * attribute of every element becomes a pair. Otherwise only elements whose tag equals the list's
 * identifier are read, each using its name and value attributes.
 */
package omd.android.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class NameValueXMLHandler extends DefaultHandler {
	NameValueList list;

	public NameValueXMLHandler(NameValueList list) {
		this.list = list;
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		// Recoverable parse errors are rethrown, which stops the parse.
		throw new SAXException(exception);
	}

	@Override
	public void startElement(String namespaceURI, String lName, String qName,
			Attributes attrs) throws SAXException {
		if(list.isAttributed()) {
			for (int i = 0; i < attrs.getLength(); i++) {
				String name = attrs.getQName(i);
				String value = attrs.getValue(i);
				list.add(new NameValue(name, value));
			}
		} else {
			if(qName.equals(list.getIdentifier())) {
				list.add(new NameValue(attrs));
			}
		}
	}
}
