/*
 * Callback interface: implementers receive a camera intent with its target file Uri, and the
 * current Image widget.
 */
package omd.android.db.widgets;

import android.content.Intent;
import android.net.Uri;

import omd.android.ui.widgets.Image;

public interface ImageCaptureListener {
	void onCaptureImageRequest(Intent cameraIntent, Uri cameraFileUri);

	void setCurrentImageInstance(Image image);
}
