/*
 * Abstract Runnable holding the rebookMilage flag, milage text and startDate.
 */
package omd.android.ui.task;

import java.util.Date;

abstract class AttributeRunnable implements Runnable  {

    public boolean rebookMilage = false;
    public String milage = null;
    public Date startDate = null;
}
