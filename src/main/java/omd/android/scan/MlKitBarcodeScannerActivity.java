/*
 * Scans barcodes by pairing a camera preview with a frame analyzer that runs on a single
 * background thread. onCreate builds that thread's executor and the ML Kit barcode scanner, then
 * starts the camera if camera permission is already granted, or requests it and waits for
 * onRequestPermissionsResult. startCamera obtains the shared camera setup future and registers a
 * callback on it. bindCamera needs a ready provider, and it replaces whatever use cases were bound
 * before. onDestroy shuts down the executor and closes the scanner.
 */
package omd.android.scan;

import android.os.Bundle;
import android.os.Trace;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.f0_2;
import androidx.camera.lifecycle.e;
import androidx.camera.lifecycle.f_2;
import androidx.camera.view.PreviewView;

import c5.ae;
import c5.fd;
import c5.lg;
import c5.ne;
import c5.og;
import c5.te;

import com.google.mlkit.vision.barcode.internal.zzh;

import f1.g_2;

import i0.d_2;

import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import n.l_2;

import n7.b_2;

import omd.android.R;

import q0.k_2;

import u.b0_2;
import u.e0_2;
import u.k1_2;
import u.o_2;
import u.r_2;
import u.x0_2;

import w.c_2;
import w.e1_2;
import w.f1_2;
import w.p0_2;
import w.s0_2;
import w.z0_2;

import z.i_2;

public class MlKitBarcodeScannerActivity extends ComponentActivity {
    /**
     * Sent with the permission request and checked in onRequestPermissionsResult, so results for
     * other requests are passed over.
     */
    private static final int requestCode = 57376;
    public static final int RESULT_NONE;
    /**
     * Runs every analyzer callback one at a time on one thread. It is created in onCreate and shut
     * down in onDestroy.
     */
    public ExecutorService cameraExecutor;
    /**
     * Built in onCreate before startCamera can be reached, and closed in onDestroy.
     */
    public zzh barcodeScanner;
    public final AtomicBoolean initialized = new AtomicBoolean(false);

    static {
        RESULT_NONE = 0;
    }

    // Binds the preview and the barcode analysis use cases to this activity's lifecycle.
    public final void bindCamera(f_2 cameraProvider) {
        PreviewView previewView = (PreviewView) findViewById(R.id.mlkitBarcodePreview);
        d_2 previewBuilder = new d_2(6);
        f1_2 previewConfig = new f1_2(e1_2.c(previewBuilder.b));
        s0_2.p(previewConfig);
        x0_2 preview = new x0_2(previewConfig);
        preview.p = x0_2.w_3;
        // Frames from this use case are drawn into the layout's PreviewView through its surface
        // provider.
        preview.C(previewView.getSurfaceProvider());
        d_2 analysisBuilder = new d_2(4);
        z0_2 analysisOptions = analysisBuilder.b;
        c_2 backpressureOption = p0_2.K;
        int cameraOperatingMode = 0;
        // Sets the option keyed by p0_2.K to 0 in the analysis builder before the config is built
        // from it. Setting it after the build would not change the analysis use case.
        analysisOptions.o(backpressureOption, 0);
        p0_2 analysisConfig = new p0_2(e1_2.c(analysisBuilder.b));
        s0_2.p(analysisConfig);
        b0_2 analysis = new b0_2(analysisConfig);
        ExecutorService executor = this.cameraExecutor;
        BarcodeAnalyzer analyzer = new BarcodeAnalyzer(this);
        // The analyzer and its executor are stored together under both locks, so a frame arriving
        // meanwhile never sees one without the other.
        synchronized (analysis.p) {
            e0_2 analysisHandler = analysis.o;
            androidx.camera.lifecycle.d_2 analyzerWrapper = new androidx.camera.lifecycle.d_2(16, analyzer);
            synchronized (analysisHandler.a0) {
                analysisHandler.J = analyzerWrapper;
                analysisHandler.P = executor;
            }
            // m() runs only when no analyzer was set before. Once q holds the analyzer, later
            // assignments skip that call.
            if (analysis.q == null) {
                analysis.m();
            }
            analysis.q = analyzer;
        }
        // Everything is unbound before binding, so use cases from an earlier call do not stay
        // attached. Each endSection sits in a finally block, so trace sections stay balanced even
        // when a step throws.
        Trace.beginSection(ae.d("CX:unbindAll"));
        try {
            ne.a();
            f_2.b(cameraProvider, 0);
            cameraProvider.c.i();
        } finally {
            Trace.endSection();
        }
        o_2 cameraSelector = o_2.c;
        k1_2[] useCases = {preview, analysis};
        Trace.beginSection(ae.d("CX:bindToLifecycle"));
        try {
            r_2 cameraX = cameraProvider.d;
            // When cameraX is null the mode stays 0. A mode of 2 throws before anything is bound.
            if (cameraX != null) {
                l_2 cameraFactory = cameraX.f;
                if (cameraFactory == null) {
                    throw new IllegalStateException("CameraX not initialized yet.");
                }
                cameraOperatingMode = cameraFactory.b.K;
            }
            if (cameraOperatingMode == 2) {
                throw new UnsupportedOperationException("bindToLifecycle for single camera is not supported in concurrent camera mode, call unbindAll() first");
            }
            f_2.b(cameraProvider, 1);
            // Binds both use cases to this activity as the lifecycle owner.
            cameraProvider.c(this, cameraSelector, Arrays.copyOf(useCases, 2));
        } finally {
            Trace.endSection();
        }
    }

    public final void startCamera() {
        f_2 providerInstance = f_2.g;
        k_2 cameraXFuture;
        // Under this lock the future is created only once and stored, so later calls reuse it
        // instead of building another r_2.
        synchronized (providerInstance.a) {
            cameraXFuture = providerInstance.b;
            if (cameraXFuture == null) {
                r_2 cameraX = new r_2(this);
                cameraXFuture = fd.a(new androidx.camera.lifecycle.c_2(providerInstance, 0, cameraX));
                providerInstance.b = cameraXFuture;
            }
        }
        e providerInit = new e(0, this);
        androidx.camera.lifecycle.d_2 providerMapper = new androidx.camera.lifecycle.d_2(1, providerInit);
        y.a_2 directExecutor = te.a();
        z.d_2 cameraProviderFuture = i_2.f(cameraXFuture, new v4.f_2(11, providerMapper), directExecutor);
        cameraProviderFuture.a(new f0_2(this, 25, cameraProviderFuture), f1.f_2.a(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mlkit_barcode_scanner);
        // Created before the permission check, so it exists on both paths that lead to
        // startCamera.
        cameraExecutor = Executors.newSingleThreadExecutor();
        b_2 scannerOptions = new b_2(0);
        r7.b_2 scannerFactory = (r7.b_2) l7.f_2.c().a(r7.b_2.class);
        r7.e scannerImpl = (r7.e) scannerFactory.a.b(scannerOptions);
        Executor executor = (Executor) scannerFactory.b.a.get();
        // When r7.a_2.c() is true the logger is named "barcode-scanning", otherwise
        // "play-services-mlkit-barcode-scanning".
        lg logger = og.a(true != r7.a_2.c() ? "play-services-mlkit-barcode-scanning" : "barcode-scanning");
        barcodeScanner = new zzh(scannerOptions, scannerImpl, executor, logger);
        if (g_2.a(this, "android.permission.CAMERA") == 0) {
            startCamera();
            return;
        }
        d1.d_2.d(this, new String[]{"android.permission.CAMERA"}, requestCode);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ExecutorService executorService = cameraExecutor;
        // The null checks let teardown proceed even if onCreate never assigned these fields.
        if (executorService != null) {
            executorService.shutdown();
        }
        zzh scanner = barcodeScanner;
        if (scanner != null) {
            scanner.close();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode2, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode2, permissions, grantResults);
        if (requestCode2 == requestCode) {
            // An empty grantResults array counts as a denial. A denial sets result 0 and closes
            // the activity.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                startCamera();
                return;
            }
            setResult(0);
            finish();
        }
    }
}
