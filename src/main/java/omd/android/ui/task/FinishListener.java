package omd.android.ui.task;

import android.app.Fragment;

/**
 * 
 * Interface which once implemented listens to fragments events.
 * 
 */
public interface FinishListener {
	/* call to perform action after fragment is finished.
	 * 
	 * @param fragment the calling fragment 
	 */
	public void finish(Fragment fragment);
	
	/* call on a change of state of the fragment.
	 * 
	 * @param fragment the calling fragment
	 */
	public void stateChanged(Fragment fragment);
	
}
