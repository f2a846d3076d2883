/*
 * A signature widget that inflates the pad layout, shows the entry's prompt, and uses the drawn
 * signature, encoded as a Base64 JPEG string, as its value. Strokes start a short debounce timer,
 * and when it finishes the current value is passed to AsyncSetValue. The redo button clears the
 * pad and saves the blank image the same way. At construction, a signature stored under the entry
 * name in the task attachment's local extra values is decoded back onto the pad. The widget is
 * inline with no attribute columns, so extractExtraValues stores it under its name.
 */
package omd.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.widgets.WidgetEntry;
import omd.android.events.PadChangeListener;
import omd.android.events.SignatureChangedEvent;
import omd.android.ui.SignaturePad;

/**
 * The remove flag is set by visibility evaluation; parentLayout is set only through
 * setLinearLayout and is passed to AsyncSetValue on every save.
 */
public class Pad extends LinearLayout implements Widget {

    public final static String TAG = Pad.class.getCanonicalName();
    boolean actualQuantityDiffers = false;
    int actualValue = -1;
    /**
     * Pending debounce timer; null when no save is scheduled, which lets the next stroke start a
     * new one.
     */
    CountDownTimer timer;
    ValueUpdater valueUpdater;
    String defaultValue;
    String id;
    String name;
    private boolean removeFlag;
    private Context mContext;
    private LinearLayout parentLayout;

    /**
     * The layout constructors only inflate views; name, id, prompt and listeners are set only by
     * the entry-based constructor.
     */
    public Pad(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.pad, this);
    }

    public Pad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.pad, this);
    }

    /**
     * Unlike the other constructors, this one inflates no layout.
     */
    public Pad(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Child views are found by tag (pad, padPrompt, padRedo), so the pad layout must carry those
     * tags.
     */
    public Pad(Context context, WidgetEntry entry, TaskAttachmentEntry taskAttachmentEntry) {
        super(context);
        mContext = context;

        this.setName(entry.getName());
        this.setWidgetId(entry.getId());

        LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.pad, this);

        final SignaturePad pad = (SignaturePad) this.findViewWithTag("pad");
        TextView text = (TextView) this.findViewWithTag("padPrompt");
        text.setText(entry.getPrompt());

        Button redo = (Button) this.findViewWithTag("padRedo");
        redo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Focus and the keyboard are dropped first; clearValue then erases the drawing and
                // saves the blank value.
                MobileUIHelper.clearFocusAndHideKeyboard(v);
                try {
                    clearValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        pad.getPadChangeListeners().add(new PadChangeListener() {

            @Override
            public void changed(SignatureChangedEvent e, boolean hasSignature) {
                // Only a stroke that leaves a signature schedules a save; losing the signature
                // cancels a pending one.
                if (hasSignature) {
                    if (timer == null) {
                        // A one-shot 500 ms delay with no ticks debounces stroke events, so the
                        // value is saved once per pending delay. The timer is not reset on
                        // later strokes while it is pending.
                        timer = new CountDownTimer(500, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                timer = null;
                                try {
                                    // The value is encoded when the timer finishes, so it includes
                                    // every stroke made during the 500 ms delay.
                                    new AsyncSetValue(mContext, parentLayout, valueUpdater, getName(), getWidgetId(), getValue(), true, true).execute();
                                } catch (Exception error) {
                                    error.printStackTrace();
                                }
                            }
                        };
                        timer.start();
                    }
                } else {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        });
        // restore a previously stored signature
        if (taskAttachmentEntry.getLocalExtraValue(entry.getName()) != null) {
            // The stored string is Base64 of image bytes as written by getValue; it is decoded and
            // copied to a mutable ARGB_8888 bitmap for the pad.
            byte[] bytes = Base64.decode(taskAttachmentEntry.getLocalExtraValue(entry.getName()).getBytes(), Base64.DEFAULT);
            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            try {
                Bitmap tmpBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
                // Comparing with a blank bitmap of the same size only logs a warning; the picture
                // is set either way.
                if (tmpBitmap.sameAs(Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), tmpBitmap.getConfig()))) {
                    Log.w(TAG, "empty bitmap");
                }
                pad.setPicture(tmpBitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void retrieveDefault(WidgetEntry widgetEntry, TaskAttachmentEntry taskAttachmentEntry) {
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setValueUpdater(ValueUpdater valueUpdater) {
        this.valueUpdater = valueUpdater;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWidgetId() {
        return id;
    }

    public void setWidgetId(String id) {
        this.id = id;
    }

    @Override
    public String getValue() {
        // Renders the pad into a new bitmap at its laid-out size, or 250 by 150 before layout,
        // when width and height are still 0.
        final SignaturePad pad = (SignaturePad) this.findViewWithTag("pad");
        int w = (pad.getWidth() > 0) ? pad.getWidth() : 250;
        int h = (pad.getHeight() > 0) ? pad.getHeight() : 150;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        pad.draw(canvas);
        // Quality comes from the compressQualitySignature preference, default 10, raised to at
        // least 10; e.g. 5 becomes 10 and 80 stays 80.
        int compressQuality = FlowPreferenceManager.getIntValue(this.getContext(), "compressQualitySignature", 10);
        if(compressQuality < 10)
            compressQuality = 10;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (b.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos)) {
            // Line breaks that Base64.DEFAULT inserts are stripped so the value is one line; null
            // is returned if compression fails.
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT).replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
        } else {
            return null;
        }
    }

    @Override
    public void setValue(String value) {
        throw new RuntimeException("Method not implemented!");
    }

    /**
     * Disabling locks both the redo button and drawing on the pad.
     */
    @Override
    public void setEditable(boolean editable) {
        ((Button) this.findViewWithTag("padRedo")).setEnabled(editable);
        ((SignaturePad) this.findViewWithTag("pad")).setEnabledFlag(editable);
    }

    @Override
    public void clearValue() throws Exception {
        ((SignaturePad) this.findViewWithTag("pad")).clear();
        // Encoded after clear(), so the saved value is the blank pad's image, not null.
        new AsyncSetValue(mContext, parentLayout, valueUpdater, getName(), getWidgetId(), getValue(), false, false).execute();
    }

    public void setLinearLayout(LinearLayout linearLayout) {
        parentLayout = linearLayout;
    }

    @Override
    public void setRemoveFlag(boolean flag) {
        this.removeFlag = flag;
    }

    /**
     * Reports the flag set by MobileUIHelper's visibility checks; extractExtraValues then writes
     * null under this widget's name.
     */
    @Override
    public boolean isRemovable() {
        return removeFlag;
    }

    /**
     * No attribute columns, zero elements and isInline true make extractExtraValues store this
     * widget's value under its name alone.
     */
    @Override
    public List<String> getAttributeNames() {
        return null;
    }

    @Override
    public String getAttributeValue(int index, String name) {
        return null;
    }

    @Override
    public int getElementCount() {
        return 0;
    }

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public View getView() {
        return this;
    }
}
