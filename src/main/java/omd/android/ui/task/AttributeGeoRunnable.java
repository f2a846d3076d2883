package omd.android.ui.task;

import omd.android.db.tasks.GeocodeDeviationReason;

/**
 * Runnable that carries a geocode deviation reason, no_deviation by default.
 */
abstract class AttributeGeoRunnable extends AttributeRunnable {


    /** Hold a reason for deviation */
    public String deviation = GeocodeDeviationReason.no_deviation.toString();

}
