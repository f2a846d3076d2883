/*
 * Declares the actions a task workflow screen offers so other code can trigger them through one
 * type. They run from pausing and navigation through photos, notes, barcode and RFID scans,
 * signatures, material requests, documents and forms to printing. Every action except finish and
 * print receives the View that triggered it; print takes a Context instead.
 */
package omd.android.ui.task;

import android.content.Context;
import android.view.View;

import omd.android.db.widgets.MobileUIEntry;

public interface TaskWorkflowAdapter {

    public abstract void pause(View v);

    public abstract void play(View v);

    public abstract void map(View v);

    public abstract void navigateTo(View v);

    public abstract void go(View v, boolean nextTask);

    public abstract void call(View v);

    public abstract void camera(View v);

    public abstract void note(View v);

    public abstract void alarm(View v);

    public abstract void finish();

    public abstract void onSite(View v);

    public abstract void noService(View v);

    public abstract void spareParts(View v);

    public abstract void close(View v);

    public abstract void followOn(View v);

    public abstract void info(View v);

    public abstract void barcode(View v);

    public abstract void material(View v);

    public abstract void scanRFID(View v);

    public abstract void signature(View v);

    public abstract void usageRequest(View v);

    public abstract void materialRequest(View v);

    public abstract void totals(View v);

    public abstract void briefing(View v);

    public abstract void documentHub(View v);

    public abstract void documents(View v);

    public abstract void additionalRepair(View view);

    /**
     * Unlike the other view actions, returns a boolean result instead of void.
     */
    public abstract boolean canShowSingleAttachment(View v);

    public abstract void relocate(View view);

    public abstract void openForm(View v, String taskAttachmentId);

    /**
     * Takes the task id and its MobileUIEntry, where openForm takes a task attachment id.
     */
    public void openOrAskAboutExistingForm(View v, String taskId, MobileUIEntry mobileUI);

    public abstract void print(Context context);
}
