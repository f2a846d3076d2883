/*
 * Declares a release hook and a way to clear the task detail text.
 */
package omd.android.communication;

public interface OmdNotificationManager {

    void release();

    void deleteTaskDetailText();

}
