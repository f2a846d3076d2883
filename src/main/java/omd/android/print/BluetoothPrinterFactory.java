/*
 * Maps a configured printer name to a driver; any other name gives null.
 */
package omd.android.print;

public class BluetoothPrinterFactory {

	public static BluetoothPrinter createPrinter(String printerName){
		if("datamax4te".equals(printerName)){
			return new DatamaxPrinter();
		}
		return null;
	}
}
