/*
 * Spinner adapter filled from one SQL query, whose rows are kept in four parallel arrays (id,
 * value, description, image URL) indexed by adapter position. Each row's description is both the
 * adapter item and the drop-down text, and callers map stored code values to descriptions through
 * the lookup methods. When a row has an image URL, its drop-down view shows a link icon. Touching
 * that icon either opens the URL in a WebView dialog or offers a browser chooser, depending on a
 * preference read once at construction. If the query fails or returns no rows, the arrays stay
 * null and the adapter is empty.
 */
package omd.android.db.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import omd.android.R;
import omd.android.db.DBHelper;
import omd.android.db.FlowPreferenceManager;
import omd.android.util.Common;

public class NameDescriptionAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
    private static final java.lang.String TAG = NameDescriptionAdapter.class.getName();
    /**
     * Drop-down rows get 10 pixels of padding on the left, top and bottom, and 20 on the right,
     * leaving room for the link icon.
     */
    private static final int PADDING = 10;
    private static final int COMPOUND_IMAGE_SIZE = 24;

    /**
     * Parallel arrays, each one entry per query row, so index i in any of them is adapter position
     * i; they stay null until a query returns rows.
     */
    private String[] idArray;
    private String[] valueArray;
    private String[] descriptionArray;
    private String[] imageUrlArray;
    /**
     * Read once from the "showImageUrlPopUp" preference, default true: true opens the WebView
     * dialog, false goes straight to a browser chooser.
     */
    private final boolean showImageUrlPopUp;
    private final Drawable linkDrawable;
    /**
     * Set only when the constructing context is an Activity; when null, the popup is skipped and
     * the browser chooser is started from the adapter context as a new task.
     */
    private Activity activity = null;

    /**
     * Data is loaded before the items are added, so the ArrayAdapter position of each added
     * description equals its index in the arrays.
     */
    public NameDescriptionAdapter(Context context, String sql, String[] params, int spinnerItem) {
        super(context, spinnerItem);
        if (context instanceof Activity)
            activity = (Activity) context;
        showImageUrlPopUp = FlowPreferenceManager.getBooleanValue(context, "showImageUrlPopUp", true);
        linkDrawable = context.getResources().getDrawable(R.drawable.link24);
        loadData(context, sql, params);

        // Null here means the query failed or returned no rows, so no items are added.
        if (descriptionArray != null)
            for (String description : descriptionArray) {
                add(description);
            }
    }

    public NameDescriptionAdapter(Context context, String sql, String[] params) {
        this(context, sql, params, R.layout.spinner_item);
    }

    /**
     * Runs under DBHelper.lock and closes the cursor and helper on every path. Column 0 is the id
     * and column 1 is the value; column 2 (description) and column 3 (image URL) are optional.
     * Exceptions are only logged. Calling this again replaces the arrays but does not change items
     * already added to the adapter.
     */
    public void loadData(Context context, String sql, String[] params) {
        synchronized (DBHelper.lock) {
            DBHelper mHelper = null;
            Cursor c = null;
            try {
                mHelper = DBHelper.getInstance(context);
                c = mHelper.getReadableDatabase().rawQuery(sql,
                        params);
                // With zero rows, the arrays keep whatever they held before.
                if (c.getCount() > 0) {
                    if (c.getColumnCount() >= 2) {
                        idArray = new String[c.getCount()];
                        valueArray = new String[c.getCount()];
                        descriptionArray = new String[c.getCount()];
                        imageUrlArray = new String[c.getCount()];
                    } else {
                        // Caught just below and logged, so a one-column query leaves the adapter
                        // empty instead of failing the caller.
                        throw new Exception(
                                "Query for adapter must have at least two columns");
                    }
                    // The cursor starts before the first row, so moveToNext both advances it and
                    // ends the loop; i counts rows from 0.
                    for (int i = 0; c.moveToNext(); i++) {
                        // id
                        idArray[i] = c.getString(0);
                        valueArray[i] = c.getString(1);
                        if (c.getColumnCount() > 2)
                            descriptionArray[i] = c.getString(2);
                        if (c.getColumnCount() > 3)
                            imageUrlArray[i] = c.getString(3);
                        // Fallback keeps every description non-empty, e.g. row ("7", "A", null)
                        // gives description "A"; with a two-column query, each description equals
                        // its value.
                        if (Common.isEmpty(descriptionArray[i])) {
                            descriptionArray[i] = valueArray[i];
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
                if (mHelper != null) {
                    mHelper.close();
                }
            }
        }
    }

    /**
     * These getters do no checks: position must be valid, and data must have loaded, or the array
     * access throws.
     */
    public String getId(int position) {
        return idArray[position];
    }

    public String getValue(int position) {
        return valueArray[position];
    }

    public String getDescription(int position) {
        return descriptionArray[position];
    }

    public String getImageUrl(int position) {
        return imageUrlArray[position];
    }

    /**
     * Returns the first index whose value equals codeValue exactly (case-sensitive), or -1 for an
     * empty code, no data, or no match.
     */
    public int findValuePosition(String codeValue) {
        if (Common.isEmpty(codeValue) || valueArray == null)
            return -1;
        for (int i = 0; i < valueArray.length; i++) {
            if (codeValue.equals(valueArray[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Values where the regex is found anywhere are keyed by the value with its first match
     * removed. Example: regex "^pre_", values "pre_a"→"Alpha" and "x"→"X" give {"a":"Alpha"}. A
     * later value that yields the same key overwrites the earlier one, and an empty regex gives an
     * empty map.
     */
    public Map<String, String> findDescriptions(String regex) {
        Map<String, String> map = new HashMap<>();
        if (Common.isNotEmpty(regex) && valueArray != null) {
            Pattern pattern = Pattern.compile(regex);
            for (int i = 0; i < valueArray.length; i++) {
                String value = valueArray[i];
                Matcher matcher = pattern.matcher(value);
                if (matcher.find()) {
                    map.put(value.replaceFirst(regex, ""), descriptionArray[i]);
                }
            }
        }
        return map;
    }

    public String findDescription(String codeValue) {
        return findDescription(codeValue, null);
    }

    /**
     * Same matching as findValuePosition: the first exact match returns its description, and
     * absentValue is returned for an empty code, no data, or no match.
     */
    public String findDescription(String codeValue, String absentValue) {

        if (Common.isEmpty(codeValue) || valueArray == null)
            return absentValue;
        for (int i = 0; i < valueArray.length; i++) {
            if (codeValue.equals(valueArray[i])) {
                return descriptionArray[i];
            }
        }
        return absentValue;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Views are recycled, so a row without a URL clears the link icon and touch listener that a
        // reused view may carry from an earlier row.
        final TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
        textView.setText(getDescription(position));
        if (imageUrlArray != null && Common.isNotEmpty(imageUrlArray[position])) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, linkDrawable, null);
            textView.setCompoundDrawablePadding(10);
            textView.setOnTouchListener(getImageUrlOnTouchListener(textView, getDescription(position), getImageUrl(position)));
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            textView.setOnTouchListener(null);
        }
        // Capping the width at the screen width lets long descriptions wrap instead of running off
        // screen.
        textView.setMaxWidth(getContext().getResources().getDisplayMetrics().widthPixels);
        textView.setPadding(PADDING, PADDING, PADDING * 2, PADDING);
        return textView;
    }

    /**
     * A new listener is created per bind, capturing this row's title and URL so that a recycled
     * view never opens a previous row's link.
     */
    private View.OnTouchListener getImageUrlOnTouchListener(final TextView textView, final String title, final String url) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // only touches on the link icon at the right edge are handled
                if (v == textView && !(event.getRawX() < (v.getRight() - 54))) {
                    // Only the finger lift acts, but returning true for every event in the icon
                    // zone consumes it, so the view's own touch handling does not run for it.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setVisualResponse();
                        if (showImageUrlPopUp) {
                            showPopUp();
                        } else {
                            Intent iLaunchBrowser = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(url));
                            // Falls back to the adapter context in a new task when the adapter
                            // was built from a non-Activity context.
                            Intent chooser = Intent.createChooser(iLaunchBrowser, "Browse with");
                            if (activity != null) {
                                activity.startActivity(chooser);
                            } else {
                                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(chooser);
                            }
                        }
                    }
                    return true;
                }
                return false;
            }

            // This local activity shadows the field with the same value; without an Activity no
            // dialog can be shown, so the touch does nothing.
            private void showPopUp() {
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog);
                builder.setTitle(title);
                final WebView webView = new WebView(activity);
                WebSettings webSettings = webView.getSettings();
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webView.loadUrl(url);
                // Links followed inside the page load in the same WebView, keeping navigation
                // within the dialog.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });

                builder.setView(webView);
                builder.setPositiveButton(R.string.closeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The "open in" button hands the original URL, not the page currently shown, to a
                // browser chooser.
                builder.setNegativeButton(R.string.openInButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent iLaunchBrowser = new Intent(Intent.ACTION_VIEW, Uri
                                .parse(url));
                        activity.startActivity(Intent.createChooser(iLaunchBrowser, "Browse with"));
                    }
                });
                builder.show();
            }

            // As touch feedback, the icon and listener are removed, then restored 300 ms later on
            // the main thread; meanwhile, further touches on the row are not handled. Errors while
            // restoring are ignored.
            private void setVisualResponse() {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                textView.setOnTouchListener(null);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    try {
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, linkDrawable, null);
                        textView.setCompoundDrawablePadding(10);
                        textView.setOnTouchListener(getImageUrlOnTouchListener(textView, title, url));
                    } catch (Exception exception) {
                        //ignore
                    }
                }, 300);
            }
        };
    }

    private Activity getActivity() {
        return activity;
    }
}
