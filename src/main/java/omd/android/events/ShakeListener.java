/*
 * Callback interface with one no-argument method, onShake.
 */
package omd.android.events;

public interface ShakeListener {
	public void onShake();
}
