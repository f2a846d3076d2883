/*
 * Callback pair: refreshed gets a RefreshEvent, while failed gets no details.
 */
package omd.android.events;

public interface RefreshListener {
	void refreshed(RefreshEvent e);

	void failed();
}
