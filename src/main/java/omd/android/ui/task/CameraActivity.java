/*
 * Takes one photo with the device camera app and stores it as an image attachment of the current
 * task, then closes. onCreate reads optional service object extras and checks the CAMERA
 * permission. With permission it starts capture; otherwise it requests permission, and
 * onRequestPermissionsResult starts capture when PermissionManager reports status 2. The camera
 * writes to a fixed file in the app's external files directory, shared through a FileProvider.
 * onActivityResult decodes that same file and saves it at a preference-controlled quality. The
 * activity finishes after any result for its request code.
 */
package omd.android.ui.task;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.util.Common;
import omd.android.util.ImageUtils;
import omd.android.util.PermissionManager;

public class CameraActivity extends Activity {

    static final String TAG = CameraActivity.class.getName();
    /**
     * onActivityResult compares only the low 16 bits against this value.
     */
    public static final int IMAGE_CAPTURE_REQUEST_CODE = 0xD000;
    /**
     * Fixed file name, so each capture overwrites the previous picture before it is attached.
     */
    public static final String OMD_PICTURE_NAME = "Temporary-OMD-Picture.jpg";
    public static final String SERVICE_OBJECT_TASK_ID = "serviceObjectTaskId";
    public static final String SERVICE_OBJECT_ID = "serviceObjectId";

    /**
     * True only when the SERVICE_OBJECT_TASK_ID extra is non-empty. That extra's value is
     * otherwise unused.
     */
    private boolean serviceObjectLevel;
    private String serviceObjectId;
    private boolean isCameraStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras, both fields keep false and null, so the picture is stored at task level.
        if(getIntent().getExtras() != null){
            // process indicates if this picture will be a service object level picture or not.
            serviceObjectLevel = (Common.isNotEmpty(getIntent().getExtras().getString(SERVICE_OBJECT_TASK_ID, null)));
            // service object the picture belongs to
            serviceObjectId = getIntent().getExtras().getString(SERVICE_OBJECT_ID, null);
        }

        // check if we have permission to use the camera
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // startCameraIntent only if we have approval
            startCameraIntent();
        } else {
            // The answer arrives later in onRequestPermissionsResult, which starts the capture if
            // permission was granted.
            PermissionManager.getInstance().requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA});
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * create a handle to use the local camera app of android cellphone
     */
    private void startCameraIntent() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When no app handles image capture, nothing is started.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File picture = new File(getExternalFilesDir(null), OMD_PICTURE_NAME);

                // The application's package name is used as the FileProvider authority.
                Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), picture);

                // Lets the camera app use the content URI. setFlags replaces any earlier flags on
                // the intent.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, IMAGE_CAPTURE_REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            // Failures are only logged. The activity is not finished here.
            Log.e(TAG, Common.getStackTrace(e));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int status = PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        switch(status){
            // permission granted
            case 2:
                startCameraIntent();
                break;
            // Status 4 leaves the activity as it is. Every status other than 2 and 4 announces the
            // discard.
            case 4:
                break;
            default:
                PermissionManager.getInstance().announceDiscard(this, null);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "in ActivityResult() of " + getClass().getName()+
                ": requestCode=" + requestCode +
                " resultCode=" + resultCode);

        // For example, a delivered code of 0x1D000 still matches, because 0x1D000 & 0xffff equals
        // 0xD000.
        if((requestCode & 0xffff) == IMAGE_CAPTURE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    File picture = new File(getExternalFilesDir(null), OMD_PICTURE_NAME);
                    Toast.makeText(this, getResources().getString(R.string.saving), Toast.LENGTH_SHORT).show();

                    // check how large the file is
                    long lkb = picture.length() / 1024;
                    Log.i(TAG, "Filesize = " + lkb + " KB");

                    Bitmap bmp = ImageUtils.getBitmap(this, picture);

                    TaskEntry entry = TaskDataManager.getCurrentTask(this);
                    // Quality defaults to 100 and is never below 10. A stored 5 becomes 10, while
                    // 80 stays 80.
                    int compressionRatio = Math.max(FlowPreferenceManager.getIntValue(this, "compressQualityImage", 100), 10);
                    // The service object id is attached only for service object level pictures;
                    // otherwise null is passed.
                    AttachmentDataManager.createImageAttachment(this, entry.getId(), "image", bmp, serviceObjectLevel ? serviceObjectId : null, true, compressionRatio, null);
                } catch (Exception e) {
                    // A failed decode or store shows a toast and logs a warning, and the activity
                    // still finishes below.
                    Toast.makeText(this, R.string.failed_to_store_image, Toast.LENGTH_SHORT).show();
                    Log.w(TAG, e);
                }
            } else {
                Log.d(TAG, "No camera result");
            }

            // Finishes on success, failure or cancel, so the caller always regains control after
            // the camera returns.
            finish();
        }
    }
}
