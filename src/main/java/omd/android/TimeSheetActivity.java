/*
 * Shows one day's time sheet by building an XML document from that day's status attachments plus
 * an hour and quarter scale, turning it into HTML with a stored XSL template, and loading the
 * HTML, or the raw XML if no HTML was produced, into a WebView. onResume calls switchToDay(0),
 * which sets day, from and to and dims the buttons, then fetchData. fetchData posts the build to a
 * Handler and afterwards posts fetchDataDone to the main looper, which reads the xml and html
 * fields the build wrote. The back, jump and forward buttons are wired only when the browse-days
 * preference is on, and they keep the shown day within about the last week.
 */
package omd.android;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.transform.Transformer;

import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.ui.Debouncer;
import omd.android.util.Common;

public class TimeSheetActivity extends Activity
{
	private static final String TAG = TimeSheetActivity.class.getName();
	/**
	 * Loaded when there is no data, so the WebView shows a blank black page instead of the
	 * previous day's content.
	 */
	private static final String EMPTY_PAGE = "<!DOCTYPE HTML><html><style type=\"text/css\">.body {color:#FFF;background-color: #000;font-family: sans-serif;}</style><body class=\"body\"></body></html>";

	/**
	 * Both placeholders are bound to the from and to strings, a half-open range of one day; only
	 * the listed status subtypes are returned, oldest first.
	 */
	private static final String TA_QUERY = "select " + AttachmentDataManager.getFieldNames("ta")
			+ " from TaskAttachment ta where ta.createdOn >= ? and ta.createdOn < ? and ta.subType in ('startOfTheDay', 'endOfTheDay', 'onTheWay', 'onSite', 'closed', 'canceled', 'pause', 'play') order by ta.createdOn";
	

	private TextView dateIndicator;
	private TextView noDataMessage;
	private WebView webView;
	private boolean browseDays;
	private View leftButton;
	private View downButton;
	private View rightButton;
	
	private String xml;
	private String html;
	
	/**
	 * Starts as the current moment; switchToDay replaces it after clearing the time fields and
	 * applying the delta.
	 */
	private Date day = new Date();
	/**
	 * The shown day and the following day as yyyy-MM-dd, used as query bounds and parsed back in
	 * fetchData.
	 */
	private String from;
	private String to;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.hide();
		
		setContentView(R.layout.time_sheet);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		dateIndicator = (TextView) findViewById(R.id.dateIndicator);
		noDataMessage = (TextView) findViewById(R.id.noDataMessage);
		// Navigation defaults to enabled when the preference has never been set.
		browseDays = FlowPreferenceManager.getBooleanValue(this, "timeSheetBrowseDays", true);
		
		leftButton = findViewById(R.id.back);
		if(browseDays)
		{
			leftButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if(Debouncer.getSingleDebouncer().start())
					{
						// Going back is allowed only while the shown day is later than now minus
						// 7*24*60*60*1000 = 604,800,000 ms; otherwise the tap vibrates and dims
						// the button.
						if(day.getTime() > System.currentTimeMillis()-7*24*60*60*1000)
						{
							Common.setVisualResponse(view);
							switchToDay(-1);
						}
						else
						{
							Common.vibrate(TimeSheetActivity.this);
							view.setAlpha(0.5f);
						}
					}
				}
			});
		}
		else
		{
			leftButton.setVisibility(View.GONE);
		}

		downButton = findViewById(R.id.down);
		if(browseDays)
		{
			downButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if(Debouncer.getSingleDebouncer().start())
					{
						// Jumps forward by the whole number of days elapsed since the shown day;
						// 3.6 days elapsed truncates to a delta of 3.
						if(day.getTime() < System.currentTimeMillis()-24*60*60*1000)
						{
							switchToDay((int)((System.currentTimeMillis() - day.getTime()) / (24*60*60*1000)));
						}
						else
						{
							Common.vibrate(TimeSheetActivity.this);
							view.setAlpha(0.5f);
						}
					}
				}
			});
		}
		else
		{
			downButton.setVisibility(View.GONE);
		}

		rightButton = findViewById(R.id.forth);
		if(browseDays)
		{
			rightButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					if(Debouncer.getSingleDebouncer().start())
					{
						// Uses the same more-than-24-hours test as the jump button, so a forward
						// step lands no later than the current time.
						if(day.getTime() < System.currentTimeMillis()-24*60*60*1000)
						{
							Common.setVisualResponse(view);
							switchToDay(1);
						}
						else
						{
							Common.vibrate(TimeSheetActivity.this);
							view.setAlpha(0.5f);
						}
					}
				}
			});
		}
		else
		{
			rightButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Time fields are zeroed before the delta is added, so from and to always name whole calendar
	 * days.
	 */
	private void switchToDay(int delta)
	{
		SimpleDateFormat yf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.day);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, delta);
		this.day = calendar.getTime();
		this.from = yf.format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		this.to = yf.format(calendar.getTime());

		// At this point calendar holds the day after the shown one; if that lies beyond now, the
		// jump and forward buttons are dimmed.
		if(calendar.getTimeInMillis() > System.currentTimeMillis())
		{
			downButton.setAlpha(0.5f);
			rightButton.setAlpha(0.5f);
		}
		else
		{
			downButton.setAlpha(1f);
			rightButton.setAlpha(1f);
		}

		// Mirrors the seven-day limit checked in the back button's handler.
		if(this.day.getTime() < System.currentTimeMillis()-7*24*60*60*1000)
		{
			leftButton.setAlpha(0.5f);
		}
		else
		{
			leftButton.setAlpha(1f);
		}

		fetchData();
	}
	
	protected void onResume()
	{
		super.onResume();
		// A delta of 0 refreshes the data and button states for the day already shown.
		switchToDay(0);
	}

	private void fetchData()
	{
		// The runnable runs on the looper of the thread that calls fetchData; the inner post then
		// runs fetchDataDone on the main looper once the build is finished.
		new Handler().post(new Runnable()
		{
			public void run()
			{
				// Holding the activity's lock keeps two builds from interleaving their writes to
				// xml and html.
				synchronized (TimeSheetActivity.this)
				{
					Calendar calendar = Calendar.getInstance();
					int date = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
					// Calendar.MONTH is zero-based and the format has no padding, so January
					// yields a month value of 0.
					String currentDate = String.format("%d-%d-%d", date, month, dayOfMonth);
					
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					// Minutes become a fraction of the hour rounded to four places: 14:45 gives
					// 0.75 and currentTime "14.75", while 14:20 gives "14.3333".
					double hourMinute = Math.round(minute / 60. * 10000.) / 10000.;
					String currentTime = Double.toString(hour + hourMinute);
					
					StringBuilder xml = new StringBuilder(String.format("<TimeSheet currentDate=\"%s\" currentTime=\"%s\">", currentDate, currentTime));
					Date day = null;
					try
					{
						// On a parse failure the method returns from run, so fetchDataDone is not
						// posted and the view keeps its previous content.
						day = Common.getDateTime(from);
					}
					catch (ParseException e)
					{
						Log.e(TAG, String.format("Unable to parse date: %s", from), e);
						Common.alert(TimeSheetActivity.this, R.string.error, e);
						return;
					}
					calendar.setTime(day);
					
					int number = calendar.get(Calendar.DAY_OF_MONTH);
					int year = calendar.get(Calendar.YEAR);
					month = calendar.get(Calendar.MONTH);

					// DateFormat.format returns the device-localised full weekday and month names.
					String name = (String) DateFormat.format("EEEE", day);
					String monthName = (String) DateFormat.format("MMMM", day);

					xml.append(String.format("<Day number=\"%d\" year=\"%d\" month=\"%d\" name=\"%s\" monthName=\"%s\">", number, year, month, name, monthName));
					String taXML = getTaXml();
					xml.append(taXML);

					// With no attachment XML both fields are cleared and the partly built string
					// is dropped, which makes fetchDataDone show the no-data message.
					if(Common.isEmpty(taXML))
					{
						TimeSheetActivity.this.xml = null;
						TimeSheetActivity.this.html = null;
					}
					else
					{
						// The Day element is closed here, followed by the scale and the closing
						// TimeSheet tag.
						xml.append("</Day>").append(getScaleXml()).append("</TimeSheet>");
						TimeSheetActivity.this.xml = xml.toString();
						// html is assigned only when a template is found; otherwise fetchDataDone
						// falls back to showing the XML.
						Transformer xsl = AttachmentDataManager.getXSL(TimeSheetActivity.this, "timeSheetTemplate", null);
						if (xsl != null)
							TimeSheetActivity.this.html = Common.getTransformationResult(TimeSheetActivity.this.xml, xsl);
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

			private String getTaXml()
			{
				// A non-empty preference value replaces the database query entirely, so the same
				// elements are used for every day.
				String taXML = FlowPreferenceManager.getStringValue(TimeSheetActivity.this, "timeSheetTaskAttachmentElements", null);
				if (Common.isNotEmpty(taXML))
					return taXML;
				taXML = AttachmentDataManager.serializeEntries(TimeSheetActivity.this, TA_QUERY, new String[] {from, to});
				return taXML;
			}
			
			private String getScaleXml()
			{
				String scaleXML = FlowPreferenceManager.getStringValue(TimeSheetActivity.this, "timeSheetScaleElement", null);
				if (Common.isNotEmpty(scaleXML))
					return scaleXML;
				// The default scale lists 24 Hour elements, 00 to 23, and four Quarter elements:
				// 00, 15, 30 and 45.
				StringBuilder scaleXml = new StringBuilder("<Scale><Hours>");
				for (int i = 0; i < 24; i++) {
					scaleXml.append("<Hour>");
					scaleXml.append(String.format("%02d", i));
					scaleXml.append("</Hour>");
				}
				scaleXml.append("</Hours><Quarters>");
				for (int i = 0; i < 60; i += 15) {
					scaleXml.append("<Quarter>");
					scaleXml.append(String.format("%02d", i));
					scaleXml.append("</Quarter>");
				}
				scaleXml.append("</Quarters></Scale>");
				return scaleXml.toString();
			}
		});
	}

	private void fetchDataDone()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.day);
		// Shows the day-of-month number of the displayed day.
		dateIndicator.setText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
		dateIndicator.setVisibility(View.VISIBLE);

		// When both are empty, a blank page and the no-data message are shown; otherwise HTML is
		// preferred, the XML is served as application/xml as a fallback, and both indicators are
		// hidden.
		if(Common.isEmpty(html) && Common.isEmpty(xml))
		{
			webView.loadDataWithBaseURL(null, EMPTY_PAGE, "text/html", "utf-8", null);
			noDataMessage.setText(R.string.time_sheet_no_data);
			noDataMessage.setVisibility(View.VISIBLE);
		}
		else
		{
			boolean showHtml = Common.isNotEmpty(html);
			webView.loadDataWithBaseURL(null, showHtml ? html : xml, showHtml ? "text/html" : "application/xml", "utf-8", null);
			dateIndicator.setVisibility(View.GONE);
			noDataMessage.setVisibility(View.GONE);
		}
	}
}
