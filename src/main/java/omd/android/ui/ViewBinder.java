/*
 * Static helpers put a string into a TextView or WebView and hide the view with GONE when the
 * string is empty. Instance helpers turn a "yyyy-MM-dd HH:mm:ss" timestamp into display text: the
 * localized "today" label plus a short time for the current day, otherwise a weekday name plus a
 * long date and short time.
 */
package omd.android.ui;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import omd.android.R;
import omd.android.util.Common;

public abstract class ViewBinder {

    /**
     * Short weekday name in the default locale, placed before the full date by getDateTimeString.
     */
    DateFormat dayFormat = new SimpleDateFormat("EE");
    DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG,
            DateFormat.SHORT);
    DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);

    public static void setTextOrMakeInvisible(View view, String result) {
        setTextOrMakeInvisible(view, result, false);
    }

    /**
     * The html flag only matters for a TextView. A view that is neither a TextView nor a WebView
     * gets no content but is still made visible.
     */
    public static void setTextOrMakeInvisible(View view, String result, boolean html) {
        if(view == null)
            return;
        if(Common.isEmpty(result)) {
            view.setVisibility(View.GONE);
        } else {
            if(view instanceof TextView) {
                if(html) ((TextView) view).setText(HtmlCompat.fromHtml(result, HtmlCompat.FROM_HTML_MODE_LEGACY));
                else ((TextView) view).setText(result);
            } else if(view instanceof WebView) {
                ((WebView)view).loadData(result, "text/html", null);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty value shows "-". Any parse or format failure is caught here and blanks the text, so
     * the declared ParseException never reaches callers.
     */
    protected void setDateText(TextView view, String originalDatetime) throws ParseException {
        if(Common.isEmpty(originalDatetime)) {
            view.setText("-");
            return;
        }
        try {
            view.setText(getDateTimeString(view.getContext(), originalDatetime));
        } catch (Exception e) {
            view.setText("");
        }
    }

    protected String getDateTimeString(Context context, String originalDatetime) throws ParseException {
        // A new parser is built on each call, using the default time zone.
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(originalDatetime);
        if (Common.sameDay(date.getTime(), System.currentTimeMillis()))
            return context.getResources().getString(R.string.today) + " " + timeFormat.format(date);
        else
            return dayFormat.format(date) + " " + dateFormat.format(date);
    }

    /**
     * Does the same as setTextOrMakeInvisible, but only for a WebView.
     */
    public static void setHTMLContent(WebView view, String result) {
        if(view == null)
            return;
        if(Common.isEmpty(result)) {
            view.setVisibility(View.GONE);
        } else {
            view.loadData(result, "text/html", null);
            view.setVisibility(View.VISIBLE);
        }
    }
}
