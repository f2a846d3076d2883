/*
 * Renders a summary of planned-item attachments across all tasks in a WebView. On each resume it
 * builds one XML document by wrapping the task XML around the attachment XML, then transforms it
 * with an XSL template when one is found. Either XML source can come directly from preferences
 * instead of the database. The html and xml fields are written under a lock in a posted Runnable
 * and read by fetchDataDone on the main looper. fetchDataDone shows the HTML, falls back to the
 * raw XML, or shows an empty page with a no-data message.
 */
package omd.android;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import javax.xml.transform.Transformer;

import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.util.Common;

public class AttachmentTotalsActivity extends Activity {

    private final static String TAG = AttachmentTotalsActivity.class.getName();
    /**
     * The %s is filled with the comma-joined task ids, so ids 4 and 7 give task in (4,7); only
     * itemsPlanned attachments are selected, oldest first.
     */
    private final static String TA_QUERY = "select " + AttachmentDataManager.getFieldNames("ta") +
            " from TaskAttachment ta where ta.subType = 'itemsPlanned' and task in (%s) order by ta.createdOn";
    /**
     * A blank page with a black background, loaded so earlier content is cleared when there is no
     * data.
     */
    private final static String EMPTY_PAGE = "<!DOCTYPE HTML><html><style type=\"text/css\">.body {color:#FFF;" +
            "background-color: #000;font-family: sans-serif;}</style><body class=\"body\"></body></html>";
    private WebView webView;
    private TextView noDataMessage;
    /**
     * taskIds is filled once and kept across resumes; html and xml hold the latest result and are
     * null when nothing could be built.
     */
    private String taskIds, html, xml;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the action bar for this activity.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.attachment_totals);

        webView = (WebView) findViewById(R.id.webView);
        noDataMessage = (TextView) findViewById(R.id.noDataMessage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchData();
    }

    private void fetchData() {
        // Task ids are read only while none are cached, so a later resume reuses the first
        // non-empty list.
        if (Common.isEmpty(taskIds)) {
            final List<String> allTaskIds = TaskDataManager.getAllTaskIds(this);
            if (allTaskIds != null && !allTaskIds.isEmpty()) {
                taskIds = Common.join(",", allTaskIds);
            }
        }
        // A Handler created here binds to the calling thread's looper, which in onResume is the
        // main thread, so this work is deferred, not moved off that thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (AttachmentTotalsActivity.this) {
                    final String taXml = getTaXml();
                    // Without attachment XML, or below without task XML, both results are cleared
                    // so the empty page is shown.
                    if (Common.isEmpty(taXml)) {
                        xml = null;
                        html = null;
                    } else {
                        final String taskXml = getTaskXml();
                        if (Common.isEmpty(taskXml)) {
                            xml = null;
                            html = null;
                        } else {
                            // Turns the task element into an open wrapper with the attachments as
                            // children. For example, <Task id="1"/> becomes <omd.domain.s4.Task
                            // id="1">, then the attachments, then </omd.domain.s4.Task>; for <Task
                            // ...>...</Task> the trailing closing tag is dropped instead.
                            final StringBuilder sb = new StringBuilder(taskXml
                                    .replaceFirst("^<Task ", "<omd.domain.s4.Task ")
                                    .replaceFirst("/>$", ">")
                                    .replaceFirst("</Task>$","")
                            ).append(taXml).append("</omd.domain.s4.Task>");
                            final Transformer xsl = AttachmentDataManager.getXSL(AttachmentTotalsActivity.this,
                                    "attachmentTotalsTemplate", null);
                            xml = sb.toString();
                            // When no template is found, html is not assigned here.
                            if (xsl != null) {
                                html = Common.getTransformationResult(xml, xsl);
                            }
                        }
                    }
                }
                // Display happens in a separate post to the main looper, after the lock is
                // released.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fetchDataDone();
                    }
                });
            }

            private String getTaskXml() {
                // A stored task XML preference takes precedence over serializing the task from the
                // database.
                final String stringValue = FlowPreferenceManager.getStringValue(AttachmentTotalsActivity.this,
                        "attachmentTotalsTaskElements", null);
                if (Common.isNotEmpty(stringValue)) {
                    return stringValue;
                }
                return TaskDataManager.serializeEntry(AttachmentTotalsActivity.this);
            }

            private String getTaXml() {
                final String stringValue = FlowPreferenceManager.getStringValue(AttachmentTotalsActivity.this,
                        "attachmentTotalsTaElements", null);
                if (Common.isNotEmpty(stringValue)) {
                    return stringValue;
                }
                // With no task ids no query is run, and the null result leads to the cleared
                // state.
                return Common.isEmpty(taskIds) ? null : AttachmentDataManager.serializeEntries(AttachmentTotalsActivity.this,
                        String.format(TA_QUERY, taskIds), new String[0]);
            }
        });
    }

    private void fetchDataDone() {
        // HTML is preferred; the XML is shown as application/xml only when no HTML is present.
        if (Common.isEmpty(html) && Common.isEmpty(xml)) {
            webView.loadDataWithBaseURL(null, EMPTY_PAGE, "text/html", "utf-8", null);
            noDataMessage.setText(R.string.attachment_totals_no_data);
            noDataMessage.setVisibility(View.VISIBLE);
        } else {
            // This local flag shadows the html field, which is therefore read through this.
            final boolean html = Common.isNotEmpty(this.html);
            webView.loadDataWithBaseURL(null, html ? this.html : this.xml, html ? "text/html" : "application/xml",
                    "utf-8", null);
            noDataMessage.setVisibility(View.GONE);
        }
    }
}
