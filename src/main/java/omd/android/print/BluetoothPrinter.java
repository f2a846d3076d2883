/*
 * Contract for a printer driver that writes text, images and a test pattern as raw bytes to a
 * stream the caller supplies.
 */
package omd.android.print;

import android.graphics.Bitmap;

import java.io.OutputStream;

public interface BluetoothPrinter {

	public void printText(String text, OutputStream tempStream);
	
	public void printBitmap(Bitmap bitmap, OutputStream tempStream);
	
	public void printTestImage(OutputStream tempStream);
	
	public int getPrinterWidth();
}
