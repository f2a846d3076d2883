/*
 * Declares one callback for applying a DOM element, chosen by integer id, with an attachment flag.
 */
package omd.android.ui.widgets;

import org.w3c.dom.Element;


public interface ElementUpdater {

	
	public void setElement(int elementID, Element currentElement, boolean insertAttachment) throws Exception;
}
