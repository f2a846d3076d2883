/*
 * Checked exception thrown while preparing a scan device or handling its activity result;
 * ScanActivity reports its message and class name, finishing itself when preparation fails.
 */
package omd.android.scan;

public class ScanAdapterException extends Exception {

    public ScanAdapterException() {
        super();
    }

    /**
     * Keeps the cause, so the stack trace logged by onScanAdapterException also shows the
     * underlying error.
     */
    public ScanAdapterException (String detailMessage, Throwable parentThrowable) {
        super (detailMessage, parentThrowable);
    }

    public ScanAdapterException (String detailMessage) {
        super (detailMessage);
    }

    public ScanAdapterException (Throwable parentThrowable) {
        super (parentThrowable);
    }
}
