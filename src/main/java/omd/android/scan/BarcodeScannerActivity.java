/*
 * Runs a camera barcode scanner limited to QR and Code 39 codes. On the first decoded barcode it
 * returns the text as "scanCode" and the format name as "formatName" with RESULT_OK, then closes.
 * The callback is armed for one decode in onCreate and again on each resume. The scanner view is
 * paused and resumed with the activity.
 */
package omd.android.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

/**
 * Native barcode scanner activity that returns the scanned code and its format
 * as the activity result.
 */
public class BarcodeScannerActivity extends CaptureActivity {

    /**
     * Looked up from the layout in onCreate and again in onResume, so onPause pauses the same view
     * that was last resumed.
     */
    private DecoratedBarcodeView barcodeView;
    private CaptureManager captureManager;
    private DecoratedBarcodeView.TorchListener torchListener = new DecoratedBarcodeView.TorchListener() {
        @Override
        public void onTorchOn() {
        }

        @Override
        public void onTorchOff() {
        }
    };

    /**
     * decodeSingle delivers at most one result per registration, so onResume registers this
     * callback again.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            String scannedCode = result.getText();
            // A QR code gives "QR_CODE". A result without a format is reported as "Unknown" rather
            // than left out.
            String codeFormat = result.getBarcodeFormat() != null 
                    ? result.getBarcodeFormat().name() 
                    : "Unknown";
            
            Intent resultIntent = new Intent();
            resultIntent.putExtra("scanCode", scannedCode);
            resultIntent.putExtra("formatName", codeFormat);
            // The result must be set before finish() so the calling activity receives these
            // extras.
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(omd.android.R.layout.activity_barcode_scanner);

        barcodeView = (DecoratedBarcodeView) findViewById(omd.android.R.id.barcodeScannerView);
        
        // Configure the barcode view
        java.util.Collection<BarcodeFormat> formats = Arrays.asList(
            BarcodeFormat.QR_CODE,
            BarcodeFormat.CODE_39
        );
        // Only the two listed formats are decoded; other barcode types in view are ignored.
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        
        // Initialize and start scanning
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.decodeSingle(callback);
        
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView = (DecoratedBarcodeView) findViewById(omd.android.R.id.barcodeScannerView);
        // Restarts the camera preview that onPause stopped, before decoding is armed again.
        barcodeView.resume();
        
        // Ensure scanning continues
        barcodeView.decodeSingle(callback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

}
