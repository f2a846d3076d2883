/*
 * Builds today's transport document: start-of-day attachments, then each task dated today with its
 * planned and delivered item attachments nested inside it, all wrapped in one root element. The
 * result is turned into HTML with a stored XSL template and shown in a WebView, or shown as raw
 * XML if no HTML was produced. onCreate fixes the from and to bounds once, onResume calls
 * fetchData, and fetchData posts the build and then posts fetchDataDone to the main looper. When
 * there is no data, a dialog is shown and confirming it closes the activity.
 */
package omd.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.xml.transform.Transformer;

import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.util.Common;

public class TransportDocumentActivity extends Activity
{
	private static final String TAG = TransportDocumentActivity.class.getName();
	private static final String SOD_QUERY = "select " + AttachmentDataManager.getFieldNames("ta")
			+ " from TaskAttachment ta where ta.createdOn >= ? and ta.createdOn < ? and ta.subType = 'startOfTheDay' ";
	/**
	 * A task's date is the first non-null of assignedDateTime, actualDateTime and scheduled, and
	 * tasks are filtered and ordered by it.
	 */
	private static final String TASK_QUERY = "select " + TaskDataManager.getFieldNames("t")
			+ ", case when t.assignedDateTime is not null then t.assignedDateTime else case when t.actualDateTime is not null then t.actualDateTime else t.scheduled end end as taskDate from Task t where taskDate >= ? and taskDate < ? order by taskDate ";
	/**
	 * The single placeholder is bound to one task's id.
	 */
	private static final String TA_QUERY = "select " + AttachmentDataManager.getFieldNames("ta")
			+ " from TaskAttachment ta where ta.task = ? and ta.subType in ('itemsPlanned', 'itemsDelivered') order by ta.createdOn";

	private WebView webView;
	
	private String xml;
	private String html;
	
	private String from;
	private String to;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.hide();

		setContentView(R.layout.transport_document);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		
		// from is today and to is tomorrow as yyyy-MM-dd; they are computed only here, so the
		// range stays the same for the activity's lifetime.
		SimpleDateFormat yf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR, 0);
		this.from = yf.format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		this.to = yf.format(calendar.getTime());
	}

	protected void onResume()
	{
		super.onResume();
		fetchData();
	}

	private void fetchData()
	{
		new Handler().post(new Runnable()
		{
			public void run()
			{
				synchronized (TransportDocumentActivity.this)
				{
					// Once html is set it is kept, so later resumes just show it again; while html
					// stays null, the document is rebuilt on every resume.
					if(html == null)
					{
						StringBuilder xml = new StringBuilder("<TransportDocument>");
						String sod = getSodXml();
						xml.append(sod);
						List<Object> tasks = getTaskEntries();
						// loadEntries returns List<Object>, so the list is recast through List<?>
						// to iterate it as task entries.
						for(TaskEntry task : (List<TaskEntry>)(List<?>)tasks)
							xml.append(getTaskXml(task));

						// Data counts as absent only if there are neither start-of-day attachments
						// nor tasks.
						if(Common.isEmpty(sod) && tasks.isEmpty())
						{
							TransportDocumentActivity.this.xml = null;
							TransportDocumentActivity.this.html = null;
						}
						else
						{
							xml.append("</TransportDocument>");
							TransportDocumentActivity.this.xml = xml.toString();
							Transformer xsl = AttachmentDataManager.getXSL(TransportDocumentActivity.this, "transportDocumentTemplate", null);
							if (xsl != null)
								TransportDocumentActivity.this.html = Common.getTransformationResult(TransportDocumentActivity.this.xml, xsl);
						}
					}
				}

				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					public void run()
					{
						fetchDataDone();
					}

				});
			}

			private String getTaskXml(TaskEntry task)
			{
				// Renames the root tag. Without attachments only the closing tag is renamed. With
				// attachments, a self-closing tag is opened, any closing Task tag is removed, and
				// the attachments plus a new closing tag are appended. For example, <Task id="1"/>
				// becomes <omd.domain.s4.Task id="1">, then the attachments, then
				// </omd.domain.s4.Task>.
				String taskXML = TaskDataManager.serializeEntry(TransportDocumentActivity.this, task).replaceFirst("^<Task ", "<omd.domain.s4.Task ");
				String taAttachments = AttachmentDataManager.serializeEntries(TransportDocumentActivity.this, TA_QUERY, new String[] { task.getId() });
				if(Common.isEmpty(taAttachments))
				{
					return taskXML.replaceFirst("</Task>$", "</omd.domain.s4.Task>");
				}
				else
				{
					return taskXML.replaceFirst("/>$", ">").replaceFirst("</Task>$", "") + taAttachments + "</omd.domain.s4.Task>"; 
				}
			}

			private List<Object> getTaskEntries()
			{
				return TaskDataManager.loadEntries(TransportDocumentActivity.this, TASK_QUERY, new String[] {from, to}, false, false, false, true, false);
			}

			private String getSodXml()
			{
				return AttachmentDataManager.serializeEntries(TransportDocumentActivity.this, SOD_QUERY, new String[] {from, to});
			}
		});
	}

	private void fetchDataDone()
	{
		// Pressing OK in the no-data dialog finishes the activity.
		if(Common.isEmpty(html) && Common.isEmpty(xml))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.transport_document_title);
			builder.setMessage(R.string.transport_document_no_data);
			builder.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					finish();
				}
			});
			
			builder.show();
		}
		else
		{
			// HTML is preferred, and the XML is served as application/xml when no template
			// produced HTML.
			boolean showHtml = Common.isNotEmpty(html);
			webView.loadDataWithBaseURL(null, showHtml ? html : xml, showHtml ? "text/html" : "application/xml", "utf-8", null);
		}
	}
}
