/*
 * Turns text and bitmaps into the raw byte stream a line printer takes over an output stream. Text
 * goes out as its default-charset bytes. A bitmap is made grayscale, thresholded to one bit per
 * pixel, and packed into 104-byte rows that are centered with zero padding, after a four-byte
 * header that gives the row count. The test pattern uses the same framing with fixed rows. Every
 * write error is logged and swallowed, so callers never see a failure.
 */
package omd.android.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import omd.android.util.Common;

public class DatamaxPrinter implements BluetoothPrinter{
	static final String TAG = DatamaxPrinter.class.getName();
	
	@Override
	public void printText(String text, OutputStream tempStream) {
		try {
			// getBytes uses the platform default charset, so non-ASCII text is encoded however the
			// device default decides; no line ending is added.
			tempStream.write(text.getBytes());
		} 
		catch (IOException e) {			
			Log.e(TAG, Common.getStackTrace(e));
		}
	}

	@Override
	public void printBitmap(Bitmap bitmap, OutputStream tempStream) {

	    // Null bitmaps and bitmaps wider than 832 dots are dropped with no output, which lets
	    // callers pass an absent logo or signature.
	    if (bitmap == null || bitmap.getWidth() > getPrinterWidth() )
	    {
	    	return;
		}
	    
	    if(bitmap.getWidth()%8 != 0){
	    	//SHOULD WE DRAW DRIVER MESSAGE ON UI THREAD OR RETURN ERROR CODE ???
	    }
		
		try {
			
    		// Works on a grayscale copy, so the caller's bitmap is left as it is.
    		Bitmap blackAndWhiteBitmap = ConvertToBlackAndWhite(bitmap);
    		int height = blackAndWhiteBitmap.getHeight();
    		int width = blackAndWhiteBitmap.getWidth();; 
            // 832 / 8 gives 104 bytes per printed row.
            int lineWidthInByte = getPrinterWidth()/8;
            int lineWidthInPixel = lineWidthInByte * 8;
              
            //final upper bound to add left and right padding we need
            int padBytes = (lineWidthInPixel - width)/8;               
            int leftPadding = padBytes / 2;
            // An odd pad byte goes to the right side.
            int rightPadding = padBytes - leftPadding;
      
            // For any width up to 832 each row is exactly 104 bytes, so the buffer holds the rows
            // plus 4 header bytes and 1 trailing byte and is filled exactly.
            byte[] buffer = new byte[height*lineWidthInByte + 5];
            int position = 0;            
            buffer[position++] = 0x1B;
            buffer[position++] = 0x56;
        	// The row count is sent as a big-endian 16-bit value: height 300 gives 1, then 44;
        	// heights above 65535 do not fit in the high byte.
        	buffer[position++] = (byte)(height/256);
        	buffer[position++] = (byte)(height%256);
        	
          
	        for(int h = 0; h < height; ++h) 
	        {
	        	
	        	//-------------------padding--------------------------------------
	        	for(int i = 0;i < leftPadding; ++i){
	        		buffer[position++] = 0x00;
	        	}
	        	//----------------------------------------------------------------
	         	int[] pixel = new int[blackAndWhiteBitmap.getHeight()*blackAndWhiteBitmap.getWidth()];          	
		        // Reads only row h into the first width entries of the array; no other entries are
		        // read.
		        blackAndWhiteBitmap.getPixels(pixel, 0, width, 0, h, width, 1);
	    		
		        //each iteration will take 8 pixels
		        for(int b = 0; b < (width + 7)/8; ++b)
		        {
		        	byte _byte = 0;	        	
	   
		        	String binary = "";	
		        	for(int i = 0;  i < 8; ++i)
		        	{
		        		// Bits fill from the most significant end, so pixel b*8 becomes bit 7;
		        		// positions past the width in the last group count as white.
		        		int index = b*8 + i;
		        		// Pixels compare as signed ints. An opaque pixel (alpha 0xFF) is negative
		        		// and ranks by its RGB value, so colors below the threshold print black. A
		        		// pixel with alpha below 0x80 is non-negative and prints white.
		        		if(index >= width || pixel[index] == 0xFFFFFFFF)
		        		{
		       				//0xFFFFFFFF is white color
		        			binary += "0";
		        		}
		        		else if(pixel[index] < 0xFFFCF2C0)
		        		{
		        			//0xFFFCF2C0 is threshold
		        			binary += "1";
		        		}
		        		else
		        		{
		        			binary += "0";
		        		}
		        	}
		                    
		        	// parseInt gives 0 to 255, and the byte cast wraps values above 127: 10000000
		        	// becomes -128, which still carries the same bit pattern.
		        	_byte = (byte)Integer.parseInt(binary, 2);
		        	buffer[position++] = _byte;
		        }
		        
		      //--------------------padding---------------------------------------
	        	for(int i = 0;i < rightPadding; ++i){
	        		buffer[position++] = 0x00;
	        	}
	        	//------------------------------------------------------------------
	        }
	        // A single carriage-return byte (13) ends the image data.
	        buffer[position++] = 13;
	        // The whole image goes out in one write; flushing is left to the caller.
	        tempStream.write(buffer);
		} 
		catch (IOException e) {
			Log.e(TAG, Common.getStackTrace(e));
		}
	}

	@Override
	public void printTestImage(OutputStream tempStream) {
	
		try {
			
    		// A fixed 24-dot by 10-row pattern, 3 bytes per row: padBytes = (832-24)/8 = 101,
    		// split 50 left and 51 right, so each row is again 104 bytes.
    		int height = 10;
    		int width = 24; 
            int lineWidthInByte = getPrinterWidth()/8;
            int lineWidthInPixel = lineWidthInByte * 8;
              
            //final upper bound to add left and right padding we need
            int padBytes = (lineWidthInPixel - width)/8;               
            int leftPadding = padBytes / 2;
            int rightPadding = padBytes - leftPadding;
      
            
            // The framing matches printBitmap: a 4-byte header, 10 rows of 104 bytes and a
            // trailing carriage return, 1045 bytes in all.
            byte[] buffer = new byte[height*lineWidthInByte + 5];
            int position = 0;            
            buffer[position++] = 0x1B;
            buffer[position++] = 0x56;
        	buffer[position++] = (byte)(height / 256);
        	buffer[position++] = (byte)(height % 256);
        	
          
	        for(int h = 0; h < height; ++h) 
	        {	     
	        	//-------------------padding--------------------------------------
	        	for(int i = 0;i < leftPadding; ++i){
	        		buffer[position++] = 0x00;
	        	}
	        	//----------------------------------------------------------------
	         	
		        switch(h)
		        {
		        	// Each case writes that row's 3 pattern bytes between the paddings; h runs
		        	// only from 0 to 9.
		        	case 0:
		        		buffer[position++] = 0x00;
			        	buffer[position++] = (byte)0x3C;
			        	buffer[position++] = 0x00;
		        		break;
		        	case 1:
		        		buffer[position++] = 0x00;
			        	buffer[position++] = (byte)0xFF;
			        	buffer[position++] = 0x00;
		        		break;
		        	case 2:
		        		buffer[position++] = 0x01;
			        	buffer[position++] = (byte)0x81;
			        	buffer[position++] = (byte)0x80;
		        		break;
		        	case 3:
		        		buffer[position++] = 0x03;
			        	buffer[position++] = (byte)0xC0;
			        	buffer[position++] = 0x00;
		        		break;
		        	case 4:
		        		buffer[position++] = 0x06;
			        	buffer[position++] = (byte)0x3C;
			        	buffer[position++] = 0x60;
		        		break;
		        	case 5:
		        		buffer[position++] = 0x0C;
			        	buffer[position++] = (byte)0x3C;
			        	buffer[position++] = 0x30;
		        		break;
		        	case 6:
		        		buffer[position++] = 0x06;
			        	buffer[position++] = (byte)0x3C;
			        	buffer[position++] = 0x60;
		        		break;
		        	case 7:		        	
		        		buffer[position++] = 0x01;
			        	buffer[position++] = (byte)0x81;
			        	buffer[position++] = (byte)0x80;
		        		break;
		        	case 8:
		        		buffer[position++] = 0x00;		        	
		        		buffer[position++] = (byte)0xFF;
		        		buffer[position++] = 0x00;
		        		break;
		        	case 9:
		        		buffer[position++] = 0x00;
			        	buffer[position++] = (byte)0x3C;
			        	buffer[position++] = 0x00;
		        		break;
		        	default:		        		
		        		buffer[position++] = 0x00;
			        	buffer[position++] = (byte)0x3C;
			        	buffer[position++] = 0x00;
		        		break;
		        }
		        
		        //--------------------padding---------------------------------------
	        	for(int i = 0;i < rightPadding; ++i){
	        		buffer[position++] = 0x00;
	        	}
	        	//------------------------------------------------------------------
	        }
	        buffer[position++] = 13;
	        tempStream.write(buffer);
		} 
		catch (IOException e) {			
			Log.e(TAG, Common.getStackTrace(e));
		}
	
	}

	/**
	 * Fixed at 832 dots per line; printBitmap and printTestImage derive the 104-byte row, the
	 * width limit and all padding from it.
	 */
	@Override
	public int getPrinterWidth() {
		
		//printer line width in dots
		return 832;
	}

	/**
	 * Draws the bitmap into a new ARGB_8888 bitmap of the same size through a color-matrix filter
	 * and returns that new bitmap.
	 */
	public Bitmap changeBitmapColor(Bitmap original)
	{
		 int width, height;
		 height = original.getHeight();
		 width = original.getWidth();
		    
		 Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		 Canvas c = new Canvas(bmpGrayscale);
		 Paint paint = new Paint();
		 ColorMatrix cm = new ColorMatrix();
		 cm.setSaturation(0);
		 // The matrix loaded by set replaces the saturation setting. Its rows make red, green and
		 // blue each half the sum of the input channels, clamped to 255, and keep alpha. Mid-gray
		 // 128 becomes 192, and white stays 255.
		 float[] floatArray = new float[]
		 {
			0.5f, 0.5f, 0.5f, 0, 0,
			0.5f, 0.5f, 0.5f, 0, 0,
			0.5f, 0.5f, 0.5f, 0, 0,
			0, 0, 0, 1, 0,
			0, 0, 0, 0, 0, 0, 1, 0
		 };
				
		 cm.set(floatArray);
			
		 ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		 paint.setColorFilter(f);
		 c.drawBitmap(original, 0, 0, paint);
		 return bmpGrayscale;
	}

	/**
	 * Returns a grayscale, mutable copy that is not yet two-tone; printBitmap does the
	 * thresholding.
	 */
	public Bitmap ConvertToBlackAndWhite(Bitmap bitmap)
	{
		 ColorMatrix colorMatrix = new ColorMatrix();
		 colorMatrix.setSaturation(0);
		 ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
		 // copy gives a new mutable ARGB_8888 bitmap, so the canvas can draw into it and getPixels
		 // later sees 32-bit pixels.
		 bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		 Paint paint = new Paint();
		 paint.setColorFilter(filter);
		 Canvas myCanvas = new Canvas(bitmap);
		 // Draws the copy onto itself through the zero-saturation filter, which replaces each
		 // pixel with its gray value.
		 myCanvas.drawBitmap(bitmap, 0, 0, paint);
		 return bitmap;
	}
}
