/*
 * An activity that prints one or more tasks to a Bluetooth printer found by name. onCreate reads
 * parallel task-id and XML arrays from the intent, starts discovery and registers a receiver. When
 * a found device's name matches the printerName preference, discovery stops and printToDevice
 * connects over RFCOMM on a background thread. For each task it sends the logo, header text,
 * signature, body text and a feed through the driver chosen by the printer preference. It then
 * closes the socket and finishes with RESULT_OK, or with RESULT_CANCELED on any error.
 */
package omd.android.print;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import omd.android.R;
import omd.android.db.AssetManager;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.util.Common;

public class Print extends Activity {
		
	public static final String TAG = Print.class.getName();
	/**
	 * Static, so print jobs from every Print instance and every matching device run one at a time.
	 */
	public static Object lock = new Object();
	BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Set and closed by the print thread; it stays null until a connection is attempted.
	 */
	BluetoothSocket bluetoothSocket = null;
	Dialog dialogProgress;
	/**
	 * taskId and xml are parallel arrays: xml[i] is the document for taskId[i], so xml needs at
	 * least as many entries as taskId.
	 */
	String[] taskId;
	String[] xml;
	
	/**
	 * Runs on the main thread for each device reported during discovery.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			try {
				
				String action = intent.getAction();     
			    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			       
			    	BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);        	
		        	String printerName = pref.getString("printerName", "");

		        	String name = bluetoothDevice.getName();
		        	// Names compare case-insensitively against the printerName preference.
		        	if(Common.isNotEmpty(name) && name.equalsIgnoreCase(printerName)) 
		        	{
		        		// Discovery is stopped before connecting; printToDevice stops it again on
		        		// its own thread.
		        		bluetoothAdapter.cancelDiscovery();
		        		printToDevice(bluetoothDevice.getAddress());
	        	}
	        }
			}
			catch(Exception e) {
				Toast.makeText(Print.this, R.string.error, Toast.LENGTH_LONG).show();
				Log.e(TAG, Common.getStackTrace(e));	
			}
	    }
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		try{
			Bundle bundle = getIntent().getExtras();
			// If the intent has no extras, bundle is null; the exception lands in the outer catch,
			// which shows only a toast.
			taskId = bundle.getStringArray("taskid");	
			xml = bundle.getStringArray("xml");
			// getDefaultAdapter returns null on devices without Bluetooth.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();        
			if (bluetoothAdapter == null) 
			{ 
				Toast.makeText(this, "Device has no bluetooth", Toast.LENGTH_LONG).show();
            	finish();
			}	
			
			try{
				// Discovery is started when not already running; if it was running it is
				// cancelled and started again here.
				if(bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.cancelDiscovery();
					bluetoothAdapter.startDiscovery();
				}
				else {
					bluetoothAdapter.startDiscovery();
				}	        	
			}
			catch(Exception e){
				Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
				Log.e(TAG, Common.getStackTrace(e));
			}
	
			if (bluetoothAdapter == null) 
			{ 
				Toast.makeText(this, "No bluetooth available", Toast.LENGTH_LONG).show();
            	finish();
			}			
			else 
			{
				if(!bluetoothAdapter.isEnabled()) 
				{
					// If Bluetooth is off, the system enable prompt is shown with request code 0;
					// onActivityResult restarts discovery once the user accepts.
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
				}	        	
			   
	    		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	    		// The receiver is registered only here, after discovery has been started, and it
	    		// is unregistered in onDestroy.
	    		registerReceiver(mReceiver, filter);  		
	    		
	    		// The progress dialog stays up until onDestroy dismisses it.
	    		dialogProgress = new Dialog(this);
				dialogProgress.setTitle(getResources().getString(R.string.printing));	    	    
				dialogProgress.show();	    		
			}		
		}
		catch(Exception e) {
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			Log.e(TAG, Common.getStackTrace(e));
		}
    }
    
    /**
     * Connects to the given address and prints every task on a new thread, so socket I/O and the
     * pauses stay off the main thread.
     */
    public void printToDevice(final String address)
    {
    	Thread thread= new Thread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{        			
        		// Holding the static lock keeps overlapping calls from sharing bluetoothSocket or
        		// interleaving bytes on the printer.
        		synchronized(lock) 
        		{
            		bluetoothAdapter.cancelDiscovery();
            		try 
            		{      			
                        Context context = getBaseContext();
                        // Both XSL templates and the logo are loaded once and reused for every
                        // task; a null template means that section prints the raw XML.
                        Transformer header = AttachmentDataManager.getXSL(context, "printSection1Template", null);
            	        Transformer body = AttachmentDataManager.getXSL(getBaseContext(), "printSection2Template", null);		
                        String url = FlowPreferenceManager.getStringValue(Print.this, "urlPrinterLogo", "");
            	        Bitmap logo = AssetManager.getBitmap(Print.this, url);
            	                				
        				BluetoothDevice tempDevice = bluetoothAdapter.getRemoteDevice(address);
        				
        				// open an RFCOMM socket on channel 1 through the hidden API
        				Method m = tempDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
        				// If the method is absent or the call fails, the exception goes to the
        				// catch below and the job ends with RESULT_CANCELED.
        				bluetoothSocket = (BluetoothSocket) m.invoke(tempDevice, 1);
        				
    					// connect blocks until the link is up or fails; a failure also lands in
    					// the catch.
    					bluetoothSocket.connect();
            			
    					OutputStream tempStream = bluetoothSocket.getOutputStream();            			
                        for(int i = 0 ; i < taskId.length ; i++) {
                        	String task = taskId[i];
                        	// Uses the same i to index xml, so a shorter xml array throws and
                        	// cancels the whole job.
                        	String xml_ = xml[i];
            	            String headerText = null;
            	            
            	            if (header != null) {
            	            	headerText = getPrintText(getBaseContext(), xml_, header);
            	            } else {
            	        	    headerText = xml_;
            	            }
                
                            // A task with no stored signature leaves signature null, and
                            // printBitmap then writes nothing for it.
                            byte[] signatureBytes = AttachmentDataManager.getSignature(Print.this, task);
                		    Bitmap signature = null;
                		    if(signatureBytes != null) {
                                signature = BitmapFactory.decodeByteArray(signatureBytes, 0, signatureBytes.length);
                            }
                            
                            String bodyText = null;
                            if (body != null) 
                            {
                		  	    bodyText = getPrintText(getBaseContext(), xml_, body);
                            }
                            else 
                            {
                            	bodyText = xml_;
                            }            	
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());        	
                	    	// The printer preference selects the driver. With the default "none"
                	    	// nothing is sent, yet the loop still runs and the job still ends with
                	    	// RESULT_OK.
                	    	String printerType = pref.getString("printer", "none");
                	    	if(!printerType.equals("none"))
                	    	{
                	    	    // Only "datamax4te" yields a driver from the factory.
                	    	    BluetoothPrinter printer = BluetoothPrinterFactory.createPrinter(printerType);
                	    	    
                				Log.d(TAG, "Printing logo");
                				// The order is fixed: logo, header, signature, body, then two
                				// newlines. Each part is flushed and followed by a 500 ms pause
                				// before the next.
                				printer.printBitmap(logo, tempStream);
                				tempStream.flush();
                				Thread.currentThread().sleep(500);
                				            				            			
                				Log.d(TAG, "Printing text1");
                				printer.printText(headerText, tempStream);
                				tempStream.flush();
                				Thread.currentThread().sleep(500);
                				           			
                				Log.d(TAG, "Printing signature");
                				printer.printBitmap(signature, tempStream);
                				tempStream.flush();
                				Thread.currentThread().sleep(500);
                				
                				Log.d(TAG, "Printing text2");
                				printer.printText(bodyText, tempStream);
                				tempStream.flush();
                				Thread.currentThread().sleep(500);
                				
                				Log.d(TAG, "Printing final feed");
                				printer.printText("\n\n", tempStream);
                				tempStream.flush();
                	    	}
                        }

            			// The stream and socket are closed once, after all tasks; setResult and
            			// finish are called from this worker thread.
            			tempStream.close();
            			bluetoothSocket.close();
                    	            			
            			setResult(RESULT_OK);
                		finish();
            		} 
            		catch(Exception e) 
            		{
                		// Closing the socket here releases a half-open connection; errors from the
                		// close are ignored, so the vibration and RESULT_CANCELED still happen.
                		Log.e(TAG, Common.getStackTrace(e));
                		try
                		{
                			if(bluetoothSocket != null) {
                				bluetoothSocket.close();
                			}
                		}
                		catch(Exception ignored) {}
                		Common.vibrate(Print.this);
                		setResult(RESULT_CANCELED);
                		finish(); 
            		}           		    	    		
        		}    			
    		}
    	});    	
    	thread.start();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the enable-Bluetooth prompt from onCreate; discovery starts only if
		// the user turned Bluetooth on.
		if(requestCode == 0 && resultCode == RESULT_OK && bluetoothAdapter != null) {
			bluetoothAdapter.startDiscovery();
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The cleanup steps share one try, so an exception skips the steps after it and shows the
		// error toast.
		try {
			if(dialogProgress != null) {
				dialogProgress.dismiss();    		
			}
			if(bluetoothAdapter != null) {
				bluetoothAdapter.cancelDiscovery();
			}
			unregisterReceiver(mReceiver);
		} 
		catch(Exception e) {
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			Log.e(TAG, Common.getStackTrace(e));
		}
	}
	
	/**
	 * Transform xml using xsl and return text.
	 */
	public static String getPrintText(Context context, String xml, Transformer xsl) 
	{
		// Null xml or a null template returns xml unchanged, which lets callers pass a missing
		// template.
		if ((xml == null) || (xsl == null)) 
		{
	        return xml;
		}
	    try 
	    {
	        StringReader sr = new StringReader(xml);
	        StringWriter sw = new StringWriter();
	        // The transformer output is collected in memory as a string.
	        xsl.transform(new StreamSource(sr), new StreamResult(sw));
	        String str = sw.toString().trim();
	        // The output is trimmed and then given exactly one trailing newline, so the next
	        // printed section starts on a new line.
	        str += "\n";
	        return str;
	    } 
	    catch (Exception e) {
	       // Any transform failure falls back to the untransformed XML text, so the section still
	       // prints something.
	       return xml;
	    }
	}
}
