/*
 * Shows, for a date range taken from the intent, a list of trip summary documents attached to
 * tasks, plus an HTML view of packed items rendered through an XSL template. onResume calls
 * fetchData, which builds the list adapter and the HTML once each and keeps them in fields. It
 * then posts fetchDataDone to the main looper, which attaches them to the views, or shows a dialog
 * and closes the activity when both are empty. Each list row shows its attachment content in a
 * WebView and a title taken from the task, loaded lazily and cached per task id.
 */
package omd.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;

import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TripAttachmentDataManager;
import omd.android.util.Common;

public class TripSummaryListActivity extends Activity {
    private static final String TAG = TripSummaryListActivity.class.getName();

    /**
     * Intent extra keys: the value under from is the inclusive lower bound and to the exclusive
     * upper bound. From must be in yyyy-MM-dd form for the title to be set.
     */
    public static final String FROM_INCLUDING = "from";
    public static final String TO_EXCLUDING   = "to";

    /**
     * Bound to ta.reference, so only attachments whose reference equals this value are listed.
     */
    private static final String TRIP_SUMMARY = "tripSummary";

    private ListView         tripSummaryListView;
    private ListAdapter      tripSummaryListAdapter;
    private WebView          itemsPackedWebView;
    /**
     * HTML produced by the XSL transform; null means no packed-items data was found or no template
     * was available.
     */
    String                   itemsPackedWebViewContent;
    private String           from;
    private String           to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_summary);

        tripSummaryListView = (ListView) findViewById(R.id.tripSummaryList);
        itemsPackedWebView = (WebView) this.findViewById(R.id.picknpackWebView);
        // Sizes the web view only after the page has loaded, when its content height is known.
        itemsPackedWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                itemsPackedWebView.setVisibility(View.VISIBLE);
                // grow the web view to the height of its rendered content
                int height = (int) Math.ceil(itemsPackedWebView.getContentHeight() * view.getResources().getDisplayMetrics().density);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemsPackedWebView.getLayoutParams();
                layoutParams.height = height;
                itemsPackedWebView.setLayoutParams(layoutParams);
            }
        });
        itemsPackedWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Cleared so that fetchData builds the packed-items content for this instance.
        itemsPackedWebViewContent = null;
        Intent intent = getIntent();
        from = intent.getStringExtra(FROM_INCLUDING);
        to = intent.getStringExtra(TO_EXCLUDING);

        String fromDisplayString;
        try {
            // The intent date is parsed as yyyy-MM-dd and reformatted with the user's locale date
            // format. On a parse failure the title is left unchanged and only a log entry is
            // written.
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(from);
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this);
            fromDisplayString = df.format(date);
            setTitle(getResources().getString(R.string.trip_summary_title) + " - " + fromDisplayString);
        } catch (ParseException pe) {
            Log.e(TAG, String.format("Unable to parse from-date '%s', while setting title of TripSummaryListActivity.", from), pe);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but the cached adapter and content are reused once built.
        fetchData();
    }

    private void fetchDataDone() {
        itemsPackedWebView.loadData(itemsPackedWebViewContent, "text/html", null);
        // The dialog appears only when neither source has data; its OK button finishes the
        // activity.
        if (tripSummaryListAdapter.isEmpty() && itemsPackedWebViewContent == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TripSummaryListActivity.this);
            builder.setTitle(R.string.trip_summary_title);
            builder.setMessage(R.string.trip_summary_no_data);
            builder.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        } else {
            // The adapter is attached only when it has rows.
            if (!tripSummaryListAdapter.isEmpty()) {
                tripSummaryListView.setAdapter(tripSummaryListAdapter);
            }
            if (itemsPackedWebViewContent != null) {
                itemsPackedWebView.loadData(itemsPackedWebViewContent, "text/html", null);
            }
        }
    }

    private void fetchData() {
        // This Handler is bound to the looper of the calling thread, the main thread when called
        // from onResume, so the queries run later in that thread's queue.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                // Locking on the activity serializes the builds, so two overlapping runs cannot
                // both create the adapter or the content.
                synchronized (TripSummaryListActivity.this) {
                    if (tripSummaryListAdapter == null) {
                        String fieldNames = AttachmentDataManager.getFieldNames("ta");
                        List<String> parms = new ArrayList<String>();
                        parms.add(from);
                        parms.add(to);
                        // Parameters bind in order to the five placeholders: both range bounds
                        // against taskDate, then attachmentType 5, subType "document" and
                        // reference TRIP_SUMMARY.
                        parms.add(Integer.toString(5));
                        parms.add("document");
                        parms.add(TRIP_SUMMARY);
                        // taskDate is assignedDateTime if set, else actualDateTime, else
                        // scheduled. The range is half-open, so a task whose taskDate equals to is
                        // excluded while one equal to from is included. Rows come back sorted by
                        // that date.
                        String sql = "select " + fieldNames 
                                   + ", case"
                                   + " when t.assignedDateTime is not null"
                                   + "     then t.assignedDateTime"
                                   + "     else"
                                   + " case"
                                   + " when t.actualDateTime is not null"
                                   + "        then t.actualDateTime"
                                   + "        else scheduled"
                                   + "     end"
                                   + "  end as taskDate"
                                   + "  from TaskAttachment ta"
                                   + "     inner join Task t"
                                   + "     on t.id = ta.task"
                                   + "  where taskDate >= ? and taskDate < ?"
                                   + "  and ta.attachmentType = ? and ta.subType = ? and ta.reference = ?"
                                   + " order by taskDate ";
                        
                        tripSummaryListAdapter = new TripSummaryListAdapter(TripSummaryListActivity.this, sql, parms.toArray(new String[parms.size()]));
                    }
                    if (itemsPackedWebViewContent == null) {
                        StringBuilder fields = new StringBuilder();
                        // Selects itemsPacked trip attachments for trips whose day falls in the
                        // half-open range from to to, ordered by reference.
                        fields.append("select " + TripAttachmentDataManager.getFieldNames("ta") 
                                + ", t.day from TripAttachment ta"
                                + " inner join Trip t on ta.trip = t.id where"
                                + " t.day >= ? and t.day < ? and ta.subType = ? order by ta.reference");
                        List<String> parms = new ArrayList<String>();
                        parms.add(from);
                        parms.add(to);
                        parms.add("itemsPacked");
                        Transformer xsl = AttachmentDataManager.getXSL(TripSummaryListActivity.this, "itemsPackedTemplate", null);
                        // Without a template the content stays null and is rebuilt on the next
                        // resume.
                        if (xsl != null) {
                        	String x = TripAttachmentDataManager.serializeEntries(TripSummaryListActivity.this, fields.toString(), parms.toArray(new String[parms.size()]));
                        	// An empty serialization keeps the content null, so the no-data check
                        	// in fetchDataDone can still apply.
                        	if(Common.isEmpty(x))
                        		itemsPackedWebViewContent = null;
                        	else
                        		itemsPackedWebViewContent = Common.getTransformationResult(x, xsl);
                        }
                    }
                }
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                // Completion goes to the main looper because fetchDataDone touches views.
                handler.post(new Runnable() {
                    public void run() {
                       fetchDataDone();

                    }

                });

            }
        });
    }

    void bindData() {
    }

    /**
     * Loads every matching attachment once, in its constructor; list rows follow the query order.
     */
    private class TripSummaryListAdapter extends BaseAdapter {
    	private List<TaskAttachmentEntry> taskAttachmentEntries = new ArrayList<TaskAttachmentEntry>();
    	/**
    	 * Task entries keyed by task id, filled on demand by getTaskEntry.
    	 */
    	private Map<String, TaskEntry> taskEntries = new HashMap<String, TaskEntry>();

        private Context           context ;

        public TripSummaryListAdapter(Context context, String tripSummarySql, String[] parms) {
        	this.context = context;
            taskAttachmentEntries = AttachmentDataManager.loadEntries(context,tripSummarySql, parms);
        }

        @Override
        public int getCount() {
            return taskAttachmentEntries.size();
        }

        @Override
        public TaskAttachmentEntry getItem(int position) {
            return taskAttachmentEntries.get(position);
        }
        
        /**
         * Checks the cache first and calls TaskDataManager only on a miss. A null result is stored
         * but reads as a miss next time, so it is looked up again.
         */
        public TaskEntry getTaskEntry(int position) {
        	TaskAttachmentEntry taskAttachmentEntry = taskAttachmentEntries.get(position);
        	String task = taskAttachmentEntry.getTask();
        	TaskEntry taskEntry = taskEntries.get(task);
        	if(taskEntry==null) {
        		taskEntry = TaskDataManager.getTaskEntry(context, task);
        		taskEntries.put(task, taskEntry);
        	}
        	return taskEntry;
        }
        
        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View view;
            // Reuses the recycled row view when the list passes one and inflates a new one only
            // otherwise.
            if (convertView == null) {
                LayoutInflater inflater = TripSummaryListActivity.this.getLayoutInflater();
                view = inflater.inflate(R.layout.attachment_trip_summary, null);
            } else {
                view = convertView;
            }
           
            final TextView tv = (TextView) view.findViewById(R.id.titleView);
            // The title is filled in asynchronously, so the text view keeps its previous text
            // until the posted runnable runs.
            setTitle(position, tv);
            
            WebView webView = (WebView) view.findViewById(R.id.tripSummaryView);
            TaskAttachmentEntry taskAttachmentEntry = getItem(position);
            // The content is loaded with the attachment's own MIME format, utf-8 encoding and no
            // base URL.
            webView.loadDataWithBaseURL(null, taskAttachmentEntry.getContent(), taskAttachmentEntry.getFormat(), "utf-8", null);
            return view;
        }
        
        private void setTitle(final int position, final TextView titleView) {
        	// Posting to the caller's looper defers the task lookup until getView has returned.
        	// setText is then posted to the main looper.
        	final Handler handler = new Handler();
        	handler.post(new Runnable() {
        		public void run() {
        			final String title = getTaskEntry(position).getAccountNumberAndName();
        			Looper looper = Looper.getMainLooper();
        			new Handler(looper).post(new Runnable() {
        				
        				@Override
        				public void run() {
        					titleView.setText(title);
        				}
        			});
        		}
        	});
        }

    }

}
