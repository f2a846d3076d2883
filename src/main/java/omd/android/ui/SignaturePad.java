/*
 * Captures a finger-drawn signature. Touch events extend one Path, and onDraw paints it in black
 * over a white background and an optional stored bitmap. The empty flag tracks whether the pad
 * shows anything. A finished stroke and clear() both call fireChanged, which notifies both
 * listener lists; setPicture changes the drawing without notifying. After setEnabledFlag(false)
 * the pad ignores touches.
 */
package omd.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import omd.android.events.PadChangeListener;
import omd.android.events.SignatureChangeListener;
import omd.android.events.SignatureChangedEvent;

/**
 * A white pad the finger draws on. Each finished stroke and each clear() tells the listeners;
 * PadChangeListeners get true while the pad holds a signature.
 */
public class SignaturePad extends View {

	/**
	 * Callers add and remove listeners through the list returned by the getter, not through
	 * methods of the pad.
	 */
	private final List<SignatureChangeListener> signatureChangeListeners = new ArrayList<SignatureChangeListener>();
	private final List<PadChangeListener> padChangeListeners = new ArrayList<PadChangeListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Every stroke is added to this one path, so it keeps growing until clear() resets it.
	 */
	private final Path path = new Path();
	/**
	 * This is the stored signature drawn under the strokes; it is null when there is none.
	 */
	private Bitmap picture;
	private boolean empty = true;
	private boolean enabledFlag = true;

	public SignaturePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// The stroke is 3 density-independent pixels wide, so on a screen with density 2 it is 6
		// pixels.
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public List<SignatureChangeListener> getSignatureChangeListeners() {
		return signatureChangeListeners;
	}

	public List<PadChangeListener> getPadChangeListeners() {
		return padChangeListeners;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void clear() {
		path.reset();
		picture = null;
		empty = true;
		invalidate();
		fireChanged();
	}

	/**
	 * Shows a stored signature; it is not reported as a change.
	 */
	public void setPicture(Bitmap picture) {
		this.picture = picture;
		// A shown picture counts as a signature even though no stroke was drawn.
		empty = false;
		invalidate();
	}

	public void setEnabledFlag(boolean enabledFlag) {
		this.enabledFlag = enabledFlag;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// White, because the drawing is stored as JPEG, which has no transparency.
		canvas.drawColor(Color.WHITE);
		if (picture != null) {
			// Passing a null source rectangle draws the whole bitmap, stretched to fill the view
			// without keeping its aspect ratio.
			canvas.drawBitmap(picture, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enabledFlag) {
			// Returning false leaves the event unconsumed, so no stroke is started.
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a surrounding scroll view from taking the stroke.
			getParent().requestDisallowInterceptTouchEvent(true);
			path.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// One MOVE event can batch several earlier points. Adding them keeps fast strokes
			// curved instead of cutting straight across.
			for (int i = 0; i < event.getHistorySize(); i++) {
				path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			path.lineTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(event.getX(), event.getY());
			// Only the end of a stroke marks the pad as holding a signature and reports it. A
			// plain tap, DOWN then UP, also counts.
			empty = false;
			fireChanged();
			break;
		default:
			// Other actions, such as a cancel, are not consumed, and they do not redraw.
			return false;
		}
		// Redraws after each handled event, so the stroke follows the finger.
		invalidate();
		return true;
	}

	private void fireChanged() {
		// One event object goes to all listeners. SignatureChangeListeners are told first;
		// PadChangeListeners then also get whether the pad holds a signature.
		SignatureChangedEvent e = new SignatureChangedEvent(this);
		for (SignatureChangeListener listener : signatureChangeListeners) {
			listener.changed(e);
		}
		for (PadChangeListener listener : padChangeListeners) {
			listener.changed(e, !empty);
		}
	}
}
