package omd.android.db.tasks;

/**
 * Names are lower case and may be stored or compared as text via name(), so renaming changes those
 * values.
 */
public enum GeocodeDeviationReason {
    // the geocode does not deviate
    no_deviation,
    // the geocode deviates too far
    deviation_too_far,
    // no geocode is available
    deviation_no_geocode,
    // no task geocode is available
    deviation_no_task_geocode,
    // a geocode deviation exists, however the reason is not known
    deviation_unknown_reason,
};
