/*
 * Decodes an image file into a downsampled Bitmap and, from API 29 (Q) onward, turns it upright to
 * match the file's EXIF orientation tag. getBitmap turns the file into a content URI, decodes it
 * with a sample size taken from preferences, and then hands the result to rotateBitmap.
 * rotateBitmap maps the tag to an angle for transformBitmap, which builds a rotated copy.
 */
package omd.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import omd.android.db.FlowPreferenceManager;

public class ImageUtils {
    public static Bitmap getBitmap(Context context, File imageFile) throws Exception {
        // The authority is the package name, so a FileProvider must be registered under exactly
        // that authority and must cover the file's directory. Otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri imageUri = FileProvider.getUriForFile(
                context,
                context.getPackageName(),
                imageFile
        );
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The HQ preference lowers the floor from 8 to 3, so the stored sample value can ask for
        // finer decoding.
        int minimum = FlowPreferenceManager.getBooleanValue(context, "imageSampleHQ", false)?3:8;
        // Example: imageSample is 4 and HQ is off, so max(4, 8) = 8. The decoder keeps every 8th
        // pixel in each dimension, which is 1/64 of the pixels. BitmapFactory rounds values that
        // are not powers of two down, so a floor of 3 decodes as 2.
        options.inSampleSize = Math.max( FlowPreferenceManager.getIntValue(context, "imageSample", 8), minimum  );
        InputStream inputStream = null;
        Bitmap bitmap;
        try {
            inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream == null) throw new IOException("Unable to open input stream for URI: " + imageUri);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            // The stream is closed even when decoding throws, because the decoded bitmap no longer
            // needs it.
            if (inputStream!=null)
                inputStream.close();
        }
        // decodeStream returns null when the data is not a decodable image. This is turned into an
        // IOException.
        if (bitmap == null) throw new IOException("Failed to decode bitmap from input stream.");
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return bitmap;
        } else {
            return rotateBitmap(bitmap, getExifOrientation(imageFile));
        }
    }

    /**
     * Reads the tag from the file path, not the URI. A missing tag yields ORIENTATION_UNDEFINED.
     */
    private static int getExifOrientation(File imageFile) throws IOException {
        ExifInterface exif = new ExifInterface(imageFile);
        return exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
        );
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return transformBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return transformBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return transformBitmap(bitmap, 270);
            // Mirrored and transposed orientations land here and are returned unchanged.
            default:
                return bitmap;
        }
    }

    private static Bitmap transformBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 and 270 degrees the result has width and height swapped. Passing true enables
        // filtering while it is resampled.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The input bitmap is released, so a caller must use only the returned bitmap once a
        // rotation happened.
        bitmap.recycle();
        return result;
    }
}
