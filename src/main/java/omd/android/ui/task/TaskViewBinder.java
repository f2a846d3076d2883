/*
 * Fills a task detail or agenda row view from a TaskEntry, then lists the task's planned item
 * attachments below it and loads each item row's costly content only when that row scrolls into
 * view. asyncFetchEntry empties the cached article types and the attachment map, then refills both
 * through AsyncProgress and reports back with client.fetchDataDone. asyncBindEntry posts bindEntry
 * to the main looper; bindEntry binds the header fields, calls client.bindTaskEntryDone, then
 * builds the item rows and scan code rows and restores saved selections. The attachment map, its
 * EntryExtension values and the two fetch-done flags are shared between threads, and the binder
 * guards them by synchronizing on itself. Multi-item selection goes through a MultiItemEditor,
 * which must be set before item rows are bound or loaded.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.transform.Transformer;

import omd.android.MainActivity;
import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.db.StatusManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.PackageEntry;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskAttachmentEntryComparator;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.ui.AsyncEntryBinder;
import omd.android.ui.AsyncEntryBindingClient;
import omd.android.ui.AsyncProgress;
import omd.android.ui.AsyncProgressCallback;
import omd.android.ui.FlowLayout;
import omd.android.ui.Progress;
import omd.android.ui.ViewBinder;
import omd.android.util.Common;
import omd.mobile.map.Geocode;

/**
 * Binds TaskEntry values with a Boolean signature flag through the asynchronous binder contract.
 * Each header widget is looked up by id and skipped when it is absent, so one binder can serve
 * several layouts.
 */
public class TaskViewBinder extends ViewBinder implements AsyncEntryBinder<TaskEntry, Boolean>
{
	// The class name, used for logging:
	static final String TAG = "omd.android.ui.task.TaskViewBinder";
	
	// Initialize some flags only once:
	boolean agendaShowPositionInTrip;
	/**
	 * When set, the city text gets the formatted geocode appended, and the street is never folded
	 * into it.
	 */
	boolean agendaShowGeocode;
	/**
	 * When false, the SLA field receives an empty string instead of the earliest/latest window.
	 */
	boolean taskInfoShowSLA;
	
	/**
	 * The associated Client:
	 */
	AsyncEntryBindingClient<?> client;
	
	/**
	 * Context captured at construction and used for preferences, data managers and toasts. Several
	 * calls use the bound view's own context instead.
	 */
	private Context context;

	/**
	 * One attachment row binder, reused for every planned item row and for the lazy HTML and icon
	 * loading in EntryExtension.load.
	 */
	private TaskAttachmentViewBinder taskAttachmentViewBinder = new TaskAttachmentViewBinder();
	
	/**
	 * Cached article type names for the task's ids. fetchArticleTypes fills it, and bindEntry
	 * reuses it once fetchArticleTypesDone is set.
	 */
	private List<String> articleTypes = new ArrayList<String>();

	/**
	 * Maps each planned item to the extension that tracks its row views. LinkedHashMap keeps the
	 * order getItemsPlanned returned, and rows are drawn in that order when no sorting or grouping
	 * template exists. Every access locks on this binder.
	 */
	private LinkedHashMap<TaskAttachmentEntry, EntryExtension> taskAttachmentEntryMap = 
		new LinkedHashMap<TaskAttachmentEntry, EntryExtension>();

	/**
	 * These two flags let bindEntry and bindItemsPlanned skip a synchronous database read when
	 * asyncFetchEntry has already filled the caches. resetFetchedData clears both flags together
	 * with the data.
	 */
	private boolean fetchArticleTypesDone = false;
	private boolean fetchTaskAttachmentEntriesDone = false;
	
	/**
	 * Bound to the main looper; background fetching and lazy loading send their view changes
	 * through it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Reads the display preferences and prepares the task XSL transformer.
	 * @param client
	 * @param context
	 */
	public TaskViewBinder(AsyncEntryBindingClient<?> client, Context context)
	{
		this.client = client;
		this.context = context;
		// Preferences are read once, here, so a changed preference takes effect only in a newly
		// created binder.
		this.agendaShowPositionInTrip = FlowPreferenceManager.getBooleanValue(
				context, "agendaShowPositionInTrip", false);
		this.agendaShowGeocode = FlowPreferenceManager.getBooleanValue(
				context, "agendaShowGeocode", false);
		this.taskInfoShowSLA = FlowPreferenceManager.getBooleanValue(
				context, "taskInfoShowSLA", true);
		// Decides whether the lazily loaded local extra text of each item row is rendered as HTML.
		this.localExtraAsHTML = FlowPreferenceManager.getBooleanValue(
				context, "itemsPlannedLocalExtraAsHtml", false);
		String templateName = FlowPreferenceManager.getStringValue(context, 
			"agendaLayoutXslTemplate", null);
		if (Common.isEmpty(templateName))
		{
			// Fall back to the agenda layout template preference:
			templateName = FlowPreferenceManager.getStringValue(context, 
					"agendaLayoutTemplate", null);
		}
		// Used only by bindTaskHtml, which runs when the bound layout contains a taskHtmlTextView.
		this.taskXslTransformer = Common.getXSL(context, templateName);
	}

	/**
	 * Shared with the item rows for edit mode, discriminator and selection state.
	 * bindItemsPlanned, EntryExtension.load and the selection methods call it without a null
	 * check, so it must be set before rows are bound or loaded.
	 */
	private MultiItemEditor multiItemEditor = null;
	
	public MultiItemEditor getMultiItemEditor()
	{
		return multiItemEditor;
	}

	public void setMultiItemEditor(MultiItemEditor multiItemEditor)
	{
		this.multiItemEditor = multiItemEditor;
	}

	/** 
	 * This method does nothing but post the bindEntry() method to the main thread and 
	 * returns very quickly.
	 */
	@Override
	public void asyncBindEntry(
			final View view, 
			final TaskEntry entry, 
			final Boolean signature, 
			final String tagInfo, 
			final Boolean done,
			final boolean filterServiceObjectLevel, 
			final boolean fetchAllServiceObjects, 
			final String filterServiceObjectTypeId)
	{
		// Posting keeps all view work on the main looper even when the caller runs elsewhere, so
		// this method returns before any view is touched.
		handler.post(new Runnable()
		{
			@Override
			public void run() {
				bindEntry(view, entry, signature, tagInfo, done, filterServiceObjectLevel, 
						fetchAllServiceObjects, filterServiceObjectTypeId);
			}
		});
	}
	
	/**
	 * Binds the task header data and its planned items to the given view.
	 * @param view the view to bind the data to
	 * @param entry the task header data
	 */
	public void bindEntry(
			View view, 
			TaskEntry entry, 
			Boolean signature, String tagInfo, 
			Boolean done, 
			boolean filterServiceObjectLevel, 
			boolean fetchAllServiceObjects, 
			String filterServiceObjectTypeId)
	{
		// A null entry is logged with a fresh exception so the calling stack shows in the log, and
		// the view is left unchanged.
		if (entry == null)
		{
			Log.w(TAG, "Method bindEntry() was called with emtpy TaskEntry parameter.", new RuntimeException());
			return;
		}
		
		TextView taskName = (TextView) view.findViewById(R.id.taskViewName);
		ImageView pausedState = (ImageView) view.findViewById(R.id.pausedStateView);
		ImageView state = (ImageView) view.findViewById(R.id.taskViewState);
		ImageView status = (ImageView) view.findViewById(R.id.statusView);
		ImageView fixed  = (ImageView) view.findViewById(R.id.fixedAppointmentView);
		
		// The name is bound before the HTML branch, so it is set in both kinds of layout.
		setTextOrMakeInvisible(taskName,entry.getAccountNumberAndName());
		
		if (status != null)
		{
			// When StatusManager has no colour for the status, the view keeps its previous
			// background.
			Integer statusColor = StatusManager.getColor(view.getContext(), entry.getStatus());
			if (statusColor != null) status.setBackgroundColor(statusColor);
		}

		if (state != null)
		{
			// getStateDrawable maps a paused state to the drawable of the state that came before
			// the pause.
			state.setImageResource(
					getStateDrawable(context, TaskDataManager.getState(view.getContext(), entry), entry));
		}
		
		// The paused indicator is only hidden here and never made visible, so for paused tasks its
		// layout default decides whether it shows.
		if (TaskDataManager.getState(view.getContext(), entry) == null || 
				TaskDataManager.getState(view.getContext(), entry) != TaskState.paused)
		{
			if (pausedState != null)
			{
				pausedState.setVisibility(View.INVISIBLE);
			}
		}

		// The fixed-appointment marker shows whenever the entry carries any fixed value.
		if (fixed != null)
		{
			if (entry.getFixed() == null)
			{
				fixed.setVisibility(View.GONE);
			}
			else
			{
				fixed.setVisibility(View.VISIBLE);
			}
		}
		
		// All task ids linked to this entry. Their count decides whether the id text is blanked
		// and whether a link icon is drawn above the item rows.
		List<String> taskIds = 
			TaskDataManager.getAllTaskIds(context, entry);
		
		TextView taskId = (TextView) view.findViewById(R.id.taskViewId);
		
		// If we find a dedicated HTML element, then we follow this path and skip the rest.
		TextView htmlTextView = (TextView) view.findViewById(R.id.taskHtmlTextView);
		// With an HTML text view the XSL template renders the header, and every individual field
		// binding below is skipped. Item rows, scan codes and the task id are still bound
		// afterwards.
		if (htmlTextView != null) 
		{
			bindTaskHtml(htmlTextView, entry);
		}
		else
		{
			TextView taskNumber = (TextView) view.findViewById(R.id.taskViewAccountNumber);
			TextView department = (TextView) view.findViewById(R.id.taskViewDepartment);
			TextView phone = (TextView) view.findViewById(R.id.taskViewPhone);	
			TextView email = (TextView) view.findViewById(R.id.taskViewEmail);
			TextView scheduledView = (TextView) view.findViewById(R.id.taskViewScheduled);
			TextView street = (TextView) view.findViewById(R.id.taskViewStreet);
			TextView city = (TextView) view.findViewById(R.id.taskViewCity);
			TextView postalCode = (TextView) view.findViewById(R.id.taskViewPostalCode);
			TextView idAndGroupView = (TextView) view.findViewById(R.id.taskViewIdAndGroup);
			TextView remarks = (TextView) view.findViewById(R.id.taskViewRemarks);
			TextView eod = (TextView) view.findViewById(R.id.eod_TextView01);
			TextView openingHours = (TextView) view.findViewById(R.id.taskViewOpeningHours);
			TextView openingHoursMon = (TextView) view.findViewById(R.id.taskViewOpeningHoursMon);
			TextView openingHoursTue = (TextView) view.findViewById(R.id.taskViewOpeningHoursTue);
			TextView openingHoursWed = (TextView) view.findViewById(R.id.taskViewOpeningHoursWed);
			TextView openingHoursThu = (TextView) view.findViewById(R.id.taskViewOpeningHoursThu);
			TextView openingHoursFri = (TextView) view.findViewById(R.id.taskViewOpeningHoursFri);
			TextView openingHoursSat = (TextView) view.findViewById(R.id.taskViewOpeningHoursSat);
			TextView openingHoursSun = (TextView) view.findViewById(R.id.taskViewOpeningHoursSun);
			TableRow openingHoursRowMon = (TableRow) view.findViewById(R.id.openingHoursRowMon);
			TableRow openingHoursRowTue = (TableRow) view.findViewById(R.id.openingHoursRowTue);
			TableRow openingHoursRowWed = (TableRow) view.findViewById(R.id.openingHoursRowWed);
			TableRow openingHoursRowThu = (TableRow) view.findViewById(R.id.openingHoursRowThu);
			TableRow openingHoursRowFri = (TableRow) view.findViewById(R.id.openingHoursRowFri);
			TableRow openingHoursRowSat = (TableRow) view.findViewById(R.id.openingHoursRowSat);
			TableRow openingHoursRowSun = (TableRow) view.findViewById(R.id.openingHoursRowSun);
			TextView sla = (TextView) view.findViewById(R.id.taskViewSLA);
			TextView skill = (TextView) view.findViewById(R.id.taskViewSkill);
			TextView processFlow = (TextView) view.findViewById(R.id.processFlow);
			
			// Bind all entry values:
			
			setTextOrMakeInvisible(taskName,entry.getAccountNumberAndName());
			setTextOrMakeInvisible(taskNumber, entry.getAccountNumber());
			setTextOrMakeInvisible(department, entry.getDepartment());
			setTextOrMakeInvisible(phone, entry.getPhone());
			setTextOrMakeInvisible(email, entry.getEmail());
			
			if (idAndGroupView != null)
			{
				String groupAndId;
				// Example: in the overview list (no service object filter, all service objects
				// fetched) with task ids [A, B], the text is empty. With a single id, external id
				// X and group G it reads "X - G", and it reads just "X" when the group equals the
				// external id.
				if (!filterServiceObjectLevel 
						&& fetchAllServiceObjects 
						&& taskIds != null && taskIds.size() > 1)
				{
					// In the overview list, where more than one task is displayed, 
					// we don't want to show a task ID in this place: 
					groupAndId = "";
				}
				else
				{
					// Always show the task ID if there is only one to display:
					groupAndId = entry.getExternalId();
					if (Common.isNotEmpty(entry.getTaskGroupId()))
					{
						if (!entry.getTaskGroupId().equals(entry.getExternalId()))
						{
							groupAndId += " - " + entry.getTaskGroupId();
						}
					}
				}
				idAndGroupView.setText(groupAndId);
			}
			
			Date appointment = entry.getScheduled();
			// Without an appointment the scheduled view keeps whatever text it already had.
			if (scheduledView != null && appointment != null)
			{
				DateFormat timeInstance = 
					SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
				String startTime = timeInstance.format(appointment);
				if (entry.getEstimatedDuration() != null)
				{
					long startEpoch = appointment.getTime();
					// The estimated duration is taken in minutes: 90 gives 5,400,000 ms, so a 9:00
					// start reads "9:00 - 10:30" when showEstimatedDuration is on.
					float durationEpoch = entry.getEstimatedDuration() * 60000.0F;
					long endEpoch = startEpoch + (long) durationEpoch;
					Date endDate = new Date(endEpoch);
					String endTime = timeInstance.format(endDate);
					if (FlowPreferenceManager.getBooleanValue(
							view.getContext(), 
							"showEstimatedDuration",
							true))
					{
						startTime += " - " + endTime;
					}
				}
				// Example: trip position 3 with that window gives "3. 9:00 - 10:30".
				if (agendaShowPositionInTrip && Common.isNotEmpty(entry.getPositionInTrip()))
				{
					scheduledView.setText(entry.getPositionInTrip() + ". " + startTime);
				}
				else
				{
					scheduledView.setText(startTime);
				}
			}
			
			if (sla != null)
			{
				String slaString = "";
				if (taskInfoShowSLA)
				{
					DateFormat dateTimeInstance = SimpleDateFormat.getDateTimeInstance(
							SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
					// Either bound may be missing. A latest bound alone gives text starting with "
					// - ", and no bounds give an empty string.
					if (entry.getEarliest() != null)
					{
						slaString += dateTimeInstance.format(entry.getEarliest());
					}
					if (entry.getLatest() != null)
					{
						slaString += " - " + dateTimeInstance.format(entry.getLatest());
					}
				}
				setTextOrMakeInvisible(sla, slaString);
			}
			
			setTextOrMakeInvisible(skill, entry.getSkill());
			
			// A single opening-hours field shows only the hours of the appointment's weekday.
			// Otherwise each day's table row is filled separately.
			if (openingHours != null)
			{
				setTextOrMakeInvisible(openingHours, getOpeningHours(entry, appointment));
			}
			else
			{
				setOpeningHours(openingHoursRowMon, openingHoursMon, entry.getOpeningHoursMon());
				setOpeningHours(openingHoursRowTue, openingHoursTue, entry.getOpeningHoursTue());
				setOpeningHours(openingHoursRowWed, openingHoursWed, entry.getOpeningHoursWed());
				setOpeningHours(openingHoursRowThu, openingHoursThu, entry.getOpeningHoursThu());
				setOpeningHours(openingHoursRowFri, openingHoursFri, entry.getOpeningHoursFri());
				setOpeningHours(openingHoursRowSat, openingHoursSat, entry.getOpeningHoursSat());
				setOpeningHours(openingHoursRowSun, openingHoursSun, entry.getOpeningHoursSun());
				// Only the Monday cell is null-checked, so a layout that has it must supply all
				// seven cells. When all seven end up GONE, the whole table is hidden.
				if (openingHoursMon != null 
						&& openingHoursMon.getVisibility() == View.GONE
						&& openingHoursTue.getVisibility() == View.GONE
						&& openingHoursWed.getVisibility() == View.GONE
						&& openingHoursThu.getVisibility() == View.GONE
						&& openingHoursFri.getVisibility() == View.GONE
						&& openingHoursSat.getVisibility() == View.GONE
						&& openingHoursSun.getVisibility() == View.GONE)
				{
					TableLayout openingHoursTable = (TableLayout) view.findViewById(R.id.openingHoursTable);
					if (openingHoursTable != null)
					{
						openingHoursTable.setVisibility(View.GONE);
					}
				}
			}
			
			if (street != null)
			{
				street.setText(entry.getStreet());
			}
			if (city != null)
			{
				String cityString;
				// With geocode on, the street is never added to the city text. Without geocode,
				// and without a street view, the street is folded into the city text so it still
				// shows.
				if (agendaShowGeocode)
				{
					cityString = getCityAndGeocode(entry);
				}
				else
				{
					if (street == null)
					{
						cityString = getCityAndStreet(entry);
					}
					else
					{
						cityString = entry.getCity();
					}
				}
				city.setText(cityString);
			}
			if (postalCode != null)
			{
				// An empty postal code hides its view instead of leaving a blank field.
				if (Common.isNotEmpty(entry.getPostalCode()))
				{
					postalCode.setText(entry.getPostalCode());
				}
				else
					postalCode.setVisibility(View.GONE);
			}

			if (remarks != null)
			{
				// The remarks height preference applies only when the view belongs to
				// MainActivity; elsewhere the layout's own max lines stay.
				if(view!=null && view.getContext() instanceof MainActivity )
					remarks.setMaxLines(
						FlowPreferenceManager.getIntValue(view.getContext(), 
							"agendaRemarksHeight", 
							1));
			}
			
			setTextOrMakeInvisible(remarks, entry.getRemarks(view.getContext()));
			setTextOrMakeInvisible(eod, entry.getTaskType());

			FlowLayout articlesLinearLayout = 
				(FlowLayout) view.findViewById(R.id.taskAttachmentFormats);
			if (articlesLinearLayout != null)
			{
				List<String> articleTypes = null;
				// Reuses the cached article types when a fetch has filled them. Otherwise they are
				// read synchronously here on the main thread.
				synchronized(this)
				{
					if (fetchArticleTypesDone)
					{
						articleTypes = this.articleTypes;
					}
					else
					{
						articleTypes = fetchArticleTypes(context, entry, null);
					}
				}

				LayoutInflater inflater = LayoutInflater.from(view.getContext());
				
				// With no article types the separator under the format list is hidden, and the
				// loop below adds nothing to the emptied layout.
				if (articleTypes.size() == 0)
				{
					// If nothing is in our articleTypes list, then we hide the corresponding layout bits:
					View deliveryFormatBottomSeparatorView = view.findViewById(R.id.deliveryFormatBottomSeparator);
					if (deliveryFormatBottomSeparatorView != null)
					{
						deliveryFormatBottomSeparatorView.setVisibility(View.GONE);
					}
				}
	
				// Clearing before re-adding keeps repeated binds from duplicating the format
				// chips.
				articlesLinearLayout.removeAllViews();
				Iterator<String> iterator = articleTypes.iterator();
				while (iterator.hasNext())
				{
					String articleType = iterator.next();
					View orderFormat = inflater.inflate(
							R.layout.items_planned_format, null);
	
					TextView deliveryFormat = 
						(TextView) orderFormat.findViewById(R.id.deliveryFormat);
					deliveryFormat.setText(articleType);
	
					articlesLinearLayout.addView(orderFormat);
				}
			}

			setTextOrMakeInvisible(processFlow, entry.getProcessFlow());
		}
		
		// A NullPointerException from the client is taken to mean its activity is gone, so
		// everything after it is skipped, including item rows, scan codes and selection restore.
		try {
			client.bindTaskEntryDone(view);
		}
		catch (NullPointerException npe) {
			// The client or its activity no longer exists, so the rest of the binding is skipped.
			Log.i(TAG, "Aborting task data binding to a no longer existing client or activity.", npe);
			return;
		}
		
		bindItemsPlanned(view, taskIds, signature, tagInfo, done, 
				filterServiceObjectLevel, fetchAllServiceObjects, filterServiceObjectTypeId);
		
		bindScanCodes(view, taskIds);
		
		// Every layout bound here must contain taskViewId, because it is set without a null check.
		taskId.setText(entry.getId());
		
		// Selections saved before a refresh are applied once, in edit mode, and then dropped, so a
		// later bind does not apply them again.
		if (lastSelectedItemsIds != null 
				&& multiItemEditor != null 
				&& multiItemEditor.isEditMode())
		{
			setSelectedItems(lastSelectedItemsIds);
			lastSelectedItemsIds = null;
		}
	}

	private Transformer taskXslTransformer;
	
	/**
	 * Serializing the entry and running the XSL transform happen on a new single-thread executor,
	 * away from the UI thread. The result is applied through the main handler, and an empty result
	 * leaves the text view unchanged.
	 */
	private void bindTaskHtml(TextView htmlTextView, TaskEntry entry)
	{
		final AtomicReference<String> atomicHTML = new AtomicReference<String>();
		Executors.newSingleThreadExecutor().execute(() -> {
			String xml = TaskDataManager.serializeEntry(context, entry);
			String html = Common.getTransformationResult(xml, taskXslTransformer);
			atomicHTML.set(html);
			// Then display the HTML on the UI thread:
			handler.post(() -> {
					if (Common.isEmpty(atomicHTML.get())) return;
					htmlTextView.setText(HtmlCompat.fromHtml(atomicHTML.get(), HtmlCompat.FROM_HTML_MODE_LEGACY));
				});
		});
	}

	public void bindItemsPlanned(
			View view, 
			List<String> taskIds, 
			boolean signature, String tagInfo, 
			Boolean done,
			boolean filterServiceObjectLevel, boolean fetchAllServiceObjects, String filterServiceObjectTypeId)
	{
		LinearLayout deliveryLinearLayout = 
			(LinearLayout) view.findViewById(R.id.taskAttachmentLinearLayout);
		
		ArrayList<String> filterParameters = new ArrayList<String>();

		// A layout without the planned item container skips item binding entirely.
		if (deliveryLinearLayout != null)
		{
			synchronized(this)
			{
				// When no background fetch has filled the map, it is filled synchronously on the
				// calling thread.
				if (!fetchTaskAttachmentEntriesDone)
				{
					fetchTaskAttachmentEntries(view.getContext(), taskIds, 
							signature, tagInfo, filterServiceObjectLevel, filterServiceObjectTypeId, null);
				}
			}
			
			Set<TaskAttachmentEntry> taskAttachmentEntrySet = null;
			synchronized(this)
			{
				// keySet is a live view of the map, not a copy, so later iterations read whatever
				// the map holds at that moment.
				taskAttachmentEntrySet = this.taskAttachmentEntryMap.keySet();
			}

			LayoutInflater inflater = LayoutInflater.from(view.getContext());

			// An empty map hides the whole delivery section. Rows from an earlier bind are not
			// removed in that case.
			if (taskAttachmentEntrySet.size() == 0)
			{
				// If nothing is in our order list, then we hide the corresponding layout bits:
				View deliveryLayout = view.findViewById(R.id.deliveryLayout);
				if (deliveryLayout != null)
					deliveryLayout.setVisibility(View.GONE);

			}
			else
			{
				deliveryLinearLayout.removeAllViews();
				
				// Every extension is marked unloaded, because the rows it points to are about to
				// be replaced and their content must be loaded again.
				unloadEntryExtensions();

				// More than one task id means items of linked tasks are merged into this list,
				// which is marked by a 64x64 link icon at the top.
				if (taskIds.size() > 1)
				{
					// Display a link icon, only if there are several taskIds:
					ImageView imageView = new ImageView(view.getContext());
					AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(64, 64);
					imageView.setLayoutParams(layoutParams);
					imageView.setImageResource(R.drawable.link);
					deliveryLinearLayout.addView(imageView);
				}

				Transformer localExtraXSL = null;
				// For signatures a dedicated template is tried first. It falls back to the general
				// local extra template, and that one to the built-in stylesheet.
				if (signature)
				{
					// Signatures may use a dedicated local extra template:
					localExtraXSL = AttachmentDataManager.getXSL(
							view.getContext(), 
							"itemsPlannedLocalExtraSignatureTemplate", 
							null);
				}
				// The built-in stylesheet prints the planned attribute of the root Data element as
				// plain text.
				if (localExtraXSL == null)
				{
					// A simple transformer that extracts the "planned" value,
					// used as default if no template is configured:
					String systemDefaultExtraTemplate = 
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
						"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n" +
						"<xsl:output method=\"text\" omit-xml-declaration=\"yes\" indent=\"no\"/>\n" +
						"\t<xsl:template match=\"/Data\"><xsl:value-of select=\"@planned\"/></xsl:template>\n" +
						"</xsl:stylesheet>\n";
					localExtraXSL = AttachmentDataManager.getXSL(
							view.getContext(), 
							"itemsPlannedLocalExtraTemplate", 
							systemDefaultExtraTemplate);
			
				}

				Transformer extraFilteringXSL = (AttachmentDataManager.getXSL(
							view.getContext(), 
							"itemsPlannedExtraFilteringTemplate", 
							null));
				// Filter parameters are read only when a filtering template exists. Otherwise the
				// list stays empty and no item is filtered by its extra.
				if (extraFilteringXSL != null) filterParameters = getFilterParameters();
				
				Transformer localExtraSortingXSL = (AttachmentDataManager.getXSL(
						view.getContext(), 
						"itemsPlannedLocalExtraSortingTemplate", 
						null));

				Transformer localExtraGoupingXSL = (AttachmentDataManager.getXSL(
						view.getContext(), 
						"itemsPlannedLocalExtraGroupingTemplate", 
						null));

				List<TaskAttachmentEntry> taskAttachmentEntryList = new ArrayList<TaskAttachmentEntry>(taskAttachmentEntrySet);

				// Sorting and grouping values come from each item's enriched local extra, and
				// items without one get null for both. The list is sorted only when at least one
				// template exists; otherwise map order is kept.
				if (localExtraSortingXSL != null || localExtraGoupingXSL != null)
				{
					Iterator<TaskAttachmentEntry> iterator = taskAttachmentEntrySet.iterator();
					while (iterator.hasNext())
					{
						TaskAttachmentEntry entry = iterator.next();
						String enrichedLocalExtra = entry.getEnrichedLocalExtra(view.getContext());
						if (Common.isEmpty(enrichedLocalExtra))
						{
							entry.setSortingValue(null);
							entry.setGroupingValue(null);
							continue;
						}
						if (localExtraSortingXSL != null)
						{
							entry.setSortingValue(
								Common.getTransformationResult(
									enrichedLocalExtra, 
									localExtraSortingXSL));
						}
						if (localExtraGoupingXSL != null)
						{
							entry.setGroupingValue(
								Common.getTransformationResult(
									enrichedLocalExtra, 
									localExtraGoupingXSL));
						}
					}
					// Sorting works on the list copy, so the map's own order is untouched.
					Collections.sort(taskAttachmentEntryList, 
							new TaskAttachmentEntryComparator());
				}

				// Holds the last group header written. A header is inserted only when the grouping
				// value differs from the previous shown item's, so groups that are not contiguous
				// can repeat a header.
				String previousGroupingValue = null;
				
				Iterator<TaskAttachmentEntry> iterator = taskAttachmentEntryList.iterator();
				while (iterator.hasNext())
				{
					TaskAttachmentEntry entry = iterator.next();
					
					// An item is shown unless the extra filter or the done/open filter
					// excludes it:
					boolean showItem = true; //default value 

					if (extraFilteringXSL != null && filterParameters.size() > 0)
					{
						String extra = entry.getExtra();
						String filterResult = Common.getFilterTransformationResult(
							view.getContext(), extra, extraFilteringXSL, filterParameters);
						// The filtering template must output the text true (in any case) for the
						// item to stay. Any other output, including empty or null, hides it.
						showItem = Boolean.parseBoolean(filterResult);
					}
					
					// A null done means the done/open filter is off. With done=false (open items),
					// a planned item is hidden when its local extra is non-empty and lacks the
					// quoted unconfirmed marker. With done=true, it is hidden when its local extra
					// is empty or contains that marker. Other subtypes are always hidden while the
					// filter is on.
					if (showItem && done != null)
					{
						String itemPlannedsLocalExtraValue = entry.getLocalExtra();
						if (!("itemsPlanned".equals(entry.getSubType())))
						{
							// Only planned items are shown while the done/open filter is active:
							showItem = false;
						}
						else if (
							(done.booleanValue() == false
								&& 	!(Common.isEmpty(itemPlannedsLocalExtraValue)
										|| itemPlannedsLocalExtraValue.isEmpty())
									&& !itemPlannedsLocalExtraValue.contains("\"unconfirmed\""))
							|| 
							(done.booleanValue() == true 
								&& (Common.isEmpty(itemPlannedsLocalExtraValue)
										|| itemPlannedsLocalExtraValue.isEmpty()
										|| itemPlannedsLocalExtraValue.contains("\"unconfirmed\""))))
						{
							showItem = false;
						}
					}

					EntryExtension extension;
					synchronized(this)
					{
						// The entry comes from the map's own key set, so this normally finds its
						// extension. The lookup is locked like every other map access.
						extension = taskAttachmentEntryMap.get(entry);
					}

					if (showItem)
					{
						String currentGroupingValue = entry.getGroupingValue();
						// Example: grouping values A, A, B give two headers, A and B, each placed
						// before the first item of its group.
						if (currentGroupingValue != null 
								&& Common.isNotEmpty(currentGroupingValue)
								&& !(currentGroupingValue.equals(previousGroupingValue)))
						{
							View groupSeparatorView = inflater.inflate(R.layout.task_list_separator, null);
							TextView separatorTextView = (TextView) groupSeparatorView.findViewById(R.id.taskListSeparatorTitle);
							separatorTextView.setText(currentGroupingValue);
							deliveryLinearLayout.addView(groupSeparatorView);

							previousGroupingValue = currentGroupingValue;
						}
		
						View taskAttachmentView = inflater.inflate(R.layout.task_attachment_item_row, null);

						// The aggregation setting is read again for each row from
						// AttachmentDataManager.
						boolean aggregation = AttachmentDataManager.isAggregationEnabled(context);
						boolean onLongClick = false;
						if (extension != null)
						{
							// The extension now points at the new row view, so lazy loading and
							// selection can find it. Any older view reference is dropped.
							extension.setItemView(taskAttachmentView);
							onLongClick = extension.getOnLongClick();
							extension.setAggregate(aggregation);
							extension.setLocalExtraTransformer(localExtraXSL);

							// preset selection of a checkbox if the data indicates that the item 
							// has been selected before a refresh:
							if (lastSelectedItemsIds != null 
									&& lastSelectedItemsIds.contains(entry.getId()))
							{
								extension.setSelected(true, false);
							}
						}

						taskAttachmentViewBinder.bindTaskAttachment(
								taskAttachmentView, // the view to update
								entry, // the entry with the new data
								extension,
								aggregation,
								localExtraXSL,
								true,
								onLongClick,
								tagInfo,
								filterServiceObjectLevel,
								fetchAllServiceObjects,
								multiItemEditor.isEditMode());

						// Add the view to the parent layout:
						deliveryLinearLayout.addView(taskAttachmentView);
					}
				}
				
				// Add a scroll listener, that triggers 'load more' events for
				// contained sub views.
				addOnScrollChangedListener(deliveryLinearLayout);
			}
		}
	}

	/**
	 * Lists package scan codes for all task ids. Each row shows its type label when present, and
	 * the confirmation icon only for scanned packages. With no packages the scan section is
	 * hidden.
	 */
	public void bindScanCodes(View view, List<String> taskIds)
	{
		LinearLayout scanCodesLayout = (LinearLayout) view.findViewById(R.id.scanCodes);
		if (scanCodesLayout != null)
		{
			List<PackageEntry> packageEntryList = 
				AttachmentDataManager.getPackageEntries(view.getContext(), taskIds, null);
			LayoutInflater inflater = LayoutInflater.from(view.getContext());
			if (packageEntryList.size() == 0)
			{
				View scanSection = view.findViewById(R.id.scanSection);
				if (scanSection != null)
					scanSection.setVisibility(View.GONE);
			}
			else
			{
				// Old rows are removed only when new ones will be added; the empty case hides the
				// section instead.
				scanCodesLayout.removeAllViews();
				Iterator<PackageEntry> iterator = packageEntryList.iterator();
				while (iterator.hasNext())
				{
					PackageEntry entry = iterator.next();
					View scanCodeRow = inflater.inflate(R.layout.scancode_row, null);
					TextView scanCodeContent = (TextView) scanCodeRow.findViewById(R.id.scanCodeContent);
					TextView scanCodeReference = (TextView) scanCodeRow.findViewById(R.id.scanCodeReference);
	
					scanCodeContent.setText(entry.getScanCode());
					if (Common.isNotEmpty(entry.getType()))
					{
						scanCodeReference.setText(entry.getType());
					}
					else
					{
						scanCodeReference.setVisibility(View.GONE);
					}
					if (!(entry.isScanned()))
					{
						// Hide the confirmation icon for packages not yet scanned:
						ImageView imageView = (ImageView) scanCodeRow.findViewById(R.id.scanCodeConfirmedIcon);
						imageView.setVisibility(View.GONE);
					}
					scanCodesLayout.addView(scanCodeRow);
				}
			}
		}
	}

	/**
	 * The constructor overwrites this initial value with the itemsPlannedLocalExtraAsHtml
	 * preference.
	 */
	private boolean localExtraAsHTML = false;
	
	/**
	 * A scroll change listener that finds out which directly contained sub views
	 * of the layout are currently visible on the screen, and loads the content of
	 * those (and some neighbouring) sub views.
	 */
	class OnScrollContentLoader implements
			ViewTreeObserver.OnScrollChangedListener
	{
		/**
		 * The item container being watched. Each attach replaces it.
		 */
		private LinearLayout parent;

		/**
		 * Extensions searched for the row views found on screen. attach passes the map's live
		 * values collection.
		 */
		private Collection<EntryExtension> entryExtensions;

		/**
		 * shortTimer is started only when none is pending, so it fires about a quarter second
		 * after a burst of scrolling begins. longTimer is restarted on every scroll event, so it
		 * fires about two seconds after scrolling stops.
		 */
		private Timer shortTimer, longTimer;

		/**
		 * Snapshot of the container's children, taken on the first visibility pass after attach.
		 * Indexes into it choose which rows to load.
		 */
		private List<View> subViews = new ArrayList<View>();

		private Object lock = new Object();

		/**
		 * True while a visibility pass is queued or running, so passes triggered by scrolling do
		 * not pile up. Forced passes ignore it.
		 */
		private boolean inProgress = false;

		public void attach(LinearLayout parent,
				Collection<EntryExtension> entryExtensions)
		{
			synchronized (lock)
			{
				// Detaching from the previous container first keeps a single registration per
				// loader. The isAlive check is needed because a dead ViewTreeObserver throws on
				// removal.
				if (this.parent != null)
				{
					if (this.parent.getViewTreeObserver().isAlive())
					{
						this.parent.getViewTreeObserver()
								.removeOnScrollChangedListener(this);
					}
					// the recorded sub views are stale once the
					// whole view was rebuilt:
					subViews.clear();
				}
				this.parent = parent;
				// A ViewTreeObserver is shared by the whole view tree, so scroll changes anywhere
				// in the window reach this listener.
				parent.getViewTreeObserver().addOnScrollChangedListener(this);
				this.entryExtensions = entryExtensions;

			}
		}

		@Override
		public void onScrollChanged()
		{
			synchronized (lock)
			{
				if (shortTimer == null)
				{
					shortTimer = new Timer();
					shortTimer.schedule(new TimerTask()
					{
						Timer timer = shortTimer;

						@Override
						public void run()
						{
							fetchVisible(timer);
						}
					}, 251L);
				}
			}
			synchronized (lock)
			{
				if (longTimer != null)
				{
					// Cancel followed by purge drops the pending long task, so only the timer from
					// the latest scroll event survives.
					longTimer.cancel();
					longTimer.purge();
				}
				longTimer = new Timer();
				longTimer.schedule(new TimerTask()
				{
					Timer timer = shortTimer;

					@Override
					public void run()
					{
						fetchVisible(timer);
					}
				}, 1999L);
			}
		}

		/**
		 * Clears whichever timer field refers to the firing timer, so the next scroll can schedule
		 * a new one, then runs an unforced pass.
		 */
		private void fetchVisible(Timer timer)
		{
			synchronized (lock)
			{
				if (timer.equals(shortTimer))
				{
					shortTimer = null;
				}
				else if (timer.equals(longTimer))
				{
					longTimer = null;
				}
				timer.purge();
			}
			fetchVisible(false);
		}

		public void fetchVisible()
		{
			fetchVisible(false);
		}

		/**
		 * overrideLoaded=true bypasses the in-progress guard, and it also makes each extension
		 * reload even when it is already loaded.
		 */
		public void fetchVisible(final boolean overrideLoaded)
		{
			synchronized (lock)
			{
				if (!overrideLoaded && inProgress) {
					return;
				} else {
					inProgress = true;
				}
			}
			// Run this in a separate thread, but be careful, that it is
			// executed only once at any time.
			// This technique prevents the lag within the UI Thread
			Executors.newSingleThreadExecutor().execute(new Runnable()
			{
				@Override
				public void run()
				{
					// The container's on-screen rectangle; children are compared against it in
					// global coordinates.
					Rect r = new Rect();
					parent.getGlobalVisibleRect(r);

					int i_first = -1;
					int i_last = -1;
					synchronized (lock)
					{
						// The first pass fills subViews from the container's children, and later
						// passes reuse that list. Children added afterwards are not considered
						// until the next attach clears it.
						if (subViews.size() == 0)
						{
							for (int i = 0; i < parent.getChildCount(); ++i)
							{
								View child = parent.getChildAt(i);
								subViews.add(child);
								if (intersect(r, child))
								{
									if (i_first == -1)
									{
										i_first = i;
									}
									// while iterating we always assign the
									// current index as the last one:
									i_last = i;
								}
							}
						}
						else
						{
							for (int i = 0; i < subViews.size(); ++i)
							{
								View child = subViews.get(i);

								if (intersect(r, child))
								{
									if (i_first == -1)
									{
										i_first = i;
									}
									// while iterating we always assign the
									// current index as the last one:
									i_last = i;
								}
							}
						}
					}

					// Load the visible sub views and up to ten more on either side:
					int i_from = 0;
					int i_to = 0;
					// Example: with 50 rows and rows 12 to 18 on screen, i_from is 2 and i_to is
					// 28 (exclusive), so rows 2 to 27 are loaded. With rows 3 to 5 visible, i_from
					// is clamped to 0.
					if (i_first != -1 || i_last != -1)
					{
						int subViewsSize = subViews.size();

						// Ensure that i_first and i_last have numeric values:
						if (i_first == -1) i_first = 0;
						if (i_last == -1) i_last = i_first;

						i_from = Math.max(i_first-10, 0);
						i_to = Math.min(subViewsSize, i_last+10);
						
						if (i_to < i_from) i_to = i_from;
					}
					else
					{	
						// Don't load any entries - currently invisible.
						// Beware, that this statement is 
						// redundant, since i_from == i_to == 0:
						i_from = 0;
						i_to = 0;
					}
					
					// When nothing is visible the range is empty and nothing loads, but inProgress
					// is still reset afterwards.
					load(subViews.subList(i_from, i_to), overrideLoaded);

					synchronized (lock)
					{
						inProgress = false;
					}
				}

				// getGlobalVisibleRect returns false for a child that is fully clipped or off
				// screen, and such a child counts as not visible.
				private boolean intersect(Rect rect, View child)
				{
					Rect viewRect = new Rect();
					boolean result = child.getGlobalVisibleRect(viewRect);
					return result && viewRect.intersect(rect);
				}

				private void load(List<View> list, boolean overrideLoaded)
				{
					// Maps the chosen row views back to their extensions, then loads each one.
					List<EntryExtension> l = getEntryExtensions(list);
					for (Iterator<EntryExtension> it = l.iterator(); it
							.hasNext();)
					{
						EntryExtension entryExtension = it.next();
						entryExtension.load(overrideLoaded);
					}
				}
			});
		}




		public Collection<EntryExtension> getEntryExtensions()
		{
			return entryExtensions;
		}

		public void setEntryExtensions(
				Collection<EntryExtension> entryExtensions)
		{
			this.entryExtensions = entryExtensions;
		}

		/**
		 * Scans all extensions for those whose item view is in the list. It stops early once it
		 * has found as many as there are views.
		 */
		private List<EntryExtension> getEntryExtensions(List<View> subViews)
		{
			final int n = subViews.size();
			List<EntryExtension> result = new ArrayList<EntryExtension>(n);
			int subViewCount = 0;
			for (EntryExtension ex : entryExtensions)
			{
				boolean containsItemView = subViews.contains(ex.getItemView());
				if (containsItemView)
				{
					result.add(ex);
					++subViewCount;
				}
				if (subViewCount >= n)
				{
					break;
				}
			}
			return result;
		}
	}

	/**
	 * This class helps us record view objects that are related to a certain
	 * Entry even if this entry does not intrinsically support the setting of a
	 * Tag value.
	 * 
	 */
	protected class EntryExtension
	{
		private TaskAttachmentEntry entry;
		/**
		 * The row view currently showing this entry. bindItemsPlanned sets it each time the rows
		 * are rebuilt.
		 */
		private View itemView;
		private Transformer localExtraTransformer;
		private View localExtraView;
		private ImageView iconView;
		private Boolean aggregate;
		private Boolean onLongClick;
		private View quantityView;
		/**
		 * Set by load, and cleared whenever the row content must be rebuilt. An unforced load
		 * skips an extension that is already loaded.
		 */
		private boolean loaded = false;
		/**
		 * The row's selection checkbox. isSelected treats a missing checkbox as not selected.
		 */
		private CheckBox selectedCheckBox;

		protected EntryExtension()
		{
		}

		protected EntryExtension(TaskAttachmentEntry entry)
		{
			this.entry = entry;
		}

		public TaskAttachmentEntry getEntry()
		{
			return entry;
		}

		public void setEntry(TaskAttachmentEntry entry)
		{
			this.entry = entry;
		}

		public View getItemView()
		{
			return itemView;
		}

		public void setItemView(View itemView)
		{
			this.itemView = itemView;
		}

		public Transformer getLocalExtraTransformer()
		{
			return localExtraTransformer;
		}

		public void setLocalExtraTransformer(
				Transformer localExtraTransformer)
		{
			this.localExtraTransformer = localExtraTransformer;
		}

		/**
		 * Called from the loader's executor thread. The HTML is computed there, and the text and
		 * quantity changes are posted to the main handler. The checkbox visibility follows edit
		 * mode even when the content is already loaded.
		 */
		public void load(boolean force)
		{
			synchronized (this)
			{
				final boolean editMode = multiItemEditor.isEditMode(); 
				if (selectedCheckBox != null)
				{
					handler.post(() -> {
						// The checkbox shows only in edit mode and is made non-clickable, so a
						// direct tap does not toggle it.
						selectedCheckBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
						selectedCheckBox.setClickable(false);
					});
				}

				// Unforced calls stop here once the extension is loaded, so the costly transform
				// below runs once per bind.
				if (!force && loaded) return;

				final String html;
				if (localExtraView != null)
				{
					html = taskAttachmentViewBinder.getHTML(context,
						entry, aggregate, localExtraTransformer);
				}
				else
				{
					html = null;
				}
				if (quantityView != null)
				{
					// Example: non-empty HTML hides the quantity view, and empty or null HTML
					// shows it.
					int visibility = Common.isNotEmpty(html) ? View.GONE : View.VISIBLE;
					handler.post(() -> {
						setTextOrMakeInvisible(localExtraView, html, localExtraAsHTML);
						quantityView.setVisibility(visibility);
					});
				}
				if (iconView != null)
				{
					taskAttachmentViewBinder.setIcon(context, iconView, entry, aggregate);
				}
				// Marked loaded even when no target views were set, so nothing is retried until
				// setLoaded(false) or a forced load.
				loaded = true;
			}
		}

		public View getLocalExtraView()
		{
			return localExtraView;
		}

		public void setLocalExtraView(View localExtraView)
		{
			this.localExtraView = localExtraView;
		}

		public ImageView getIconView()
		{
			return iconView;
		}

		public void setIconView(ImageView iconView)
		{
			this.iconView = iconView;
		}

		public Boolean getAggregate()
		{
			return aggregate;
		}

		public void setAggregate(Boolean aggregate)
		{
			this.aggregate = aggregate;
		}

		public Boolean getOnLongClick()
		{
			return onLongClick;
		}

		public void setOnLongClick(Boolean onLongClick)
		{
			this.onLongClick = onLongClick;
		}

		public View getQuantityView()
		{
			return quantityView;
		}

		public void setQuantityView(View quantityView)
		{
			this.quantityView = quantityView;
		}

		public boolean isLoaded()
		{
			return loaded;
		}

		public void setLoaded(boolean loaded)
		{
			this.loaded = loaded;
		}

		public boolean isSelected()
		{
			return selectedCheckBox != null && selectedCheckBox.isChecked();
		}

		public void setSelected(boolean selected)
		{
			setSelected(selected, true);
		}

		/**
		 * Showing a hidden checkbox, or a true result from enterEditMode, means the visible rows
		 * must reload so their checkboxes appear. That reload is skipped when
		 * dependentLoadVisibleContent is false, as during bulk preselection.
		 */
		public void setSelected(boolean selected, boolean dependentLoadVisibleContent)
		{
			if (selectedCheckBox != null)
			{
				boolean loadVisibleContent = false;

				if (selectedCheckBox.getVisibility() != View.VISIBLE)
				{
					selectedCheckBox.setVisibility(View.VISIBLE);
					loadVisibleContent = true;
				}
				
				if (multiItemEditor.enterEditMode(entry.getProcessFlow()))
				{
					loadVisibleContent = true;
				}
				
				if (multiItemEditor.isSameDiscriminator(entry.getProcessFlow()))
				{
					// Scanning for checked check boxes works only
					// in the same process flow. Otherwise we'd
					// de-check a newly checked box at this point:
					selectedCheckBox.setChecked(selected);
					updateProcessFlow();
				}

				// Reload the visible content only if requested and needed:
				if (dependentLoadVisibleContent && loadVisibleContent) {
					loadVisibleContent();
				}
			}
		}
		
		/**
		 * The first checked box in map order fixes the discriminator; when no box is checked, it
		 * becomes null.
		 */
		public void updateProcessFlow() {
			// Scan the entire order list to see, which ones have been selected.
			// If any one is found, then that's the discriminator that we need 
			// to stick to. 
			Executors.newSingleThreadExecutor().execute(() -> {
				String discriminator = null;
				// Inside this lambda, this is the enclosing EntryExtension, so this block locks
				// that extension and not the binder that guards the map elsewhere.
				synchronized (this)
				{
					for (EntryExtension extension : taskAttachmentEntryMap.values())
					{
						CheckBox checkBox = extension.getSelectedCheckBox();
						if (checkBox != null && checkBox.isChecked())
						{
							// We detected an attachment, that is selected, 
							// so we choose the first one that shows up:
							discriminator = extension.getEntry().getProcessFlow();
							break;
						}
					}
				}
				// After the discriminator is set, the visible rows reload so their checkboxes
				// match it.
				multiItemEditor.setDiscriminator(discriminator);

				// All views need to be refreshed:
				loadVisibleContent();
			});
		}
		
		public CheckBox getSelectedCheckBox()
		{
			return selectedCheckBox;
		}

		public void setSelectedCheckBox(CheckBox selectedCheckBox)
		{
			this.selectedCheckBox = selectedCheckBox;
		}

		/**
		 * Asks for a count n, then selects the clicked item and the items after it in comparator
		 * order that share the edit-mode discriminator, until n are selected. When fewer match, a
		 * toast reports how many were selected.
		 */
		public void selectNumberOfItems(View view)
		{
			Activity activity = Common.getActivity(view);
			
			if (activity == null)
			{
				Log.w(TAG, new IllegalStateException(String.format("Unable to determine Activity for view %s", view)));
				return;
			}
			final Dialog dialog = new Dialog(activity);
			dialog.setTitle(R.string.title_select_number_of_items);
			dialog.setContentView(R.layout.dialog_ask_item_number);
			final EditText editText = (EditText) dialog.findViewById(R.id.number_of_items);
			final InputMethodManager inputMethodManager = 
				(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The soft keyboard is forced open only when the number field actually took focus.
			if (editText.requestFocus())
			{
				// open keyboard immediately:
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			
			Button selectButton = (Button) dialog.findViewById(R.id.select_button);
			selectButton.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View buttonView)
				{
					Integer parsedNumber = null;
					try
					{
						parsedNumber = Integer.valueOf(
								editText.getText().toString());
					}
					catch (NumberFormatException e)
					{
						// Not a number: treated like an invalid count below.
					}
					final Integer numberOfItems = parsedNumber;

					// Empty, non-numeric, zero or negative input makes the device vibrate and
					// leaves the dialog open.
					if (numberOfItems == null || numberOfItems.intValue() < 1)
					{
						Common.vibrate(activity);
					}
					else
					{
						inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
						TaskAttachmentEntry currentItemAttachmentEntry = getEntry();
						final String processFlow = currentItemAttachmentEntry.getProcessFlow();
						// A true result from enterEditMode forces a full reload of the visible
						// rows, so checkboxes appear before the selection work starts.
						if (multiItemEditor.enterEditMode(processFlow))
						{
							// The edit mode has just been activated, so
							// all visible contents need to be refreshed:
							onScrollContentLoader.fetchVisible(true);
						}
						
						Executors.newSingleThreadExecutor().execute(() -> {
							int selected = 0;

							// Walks a sorted copy of the map keys while holding this extension's
							// lock.
							synchronized (this)
							{

								ArrayList<TaskAttachmentEntry> taskAttachmentEntryArrayList = 
									new ArrayList<TaskAttachmentEntry>(
											taskAttachmentEntryMap.keySet());
								Collections.sort(taskAttachmentEntryArrayList, 
										new TaskAttachmentEntryComparator());
								boolean found = false;
								
								Iterator<TaskAttachmentEntry> iterator = taskAttachmentEntryArrayList.iterator();
								while (iterator.hasNext())
								{
									TaskAttachmentEntry siblingItemAttachmentEntry = iterator.next();
								
									if (!found)
									{
										// The starting item matches by identity or by equal
										// external id, so a copy of the clicked item still
										// matches. Example: sorted items A, B, C, D, E, with B
										// clicked, C having a diverging process flow and n=3,
										// select B, D and E.
										if ((siblingItemAttachmentEntry == currentItemAttachmentEntry)
												|| (siblingItemAttachmentEntry.getExternalId().equals(
														currentItemAttachmentEntry.getExternalId())))
										{
											// We found the clickedItem and are 
											// ready to preSelected the next one(s):
											found = true;
										}
										else
										{
											// skip this item while we're looking for our 
											// starting point:
											continue;
										}
									}
										
									EntryExtension entryExtension = taskAttachmentEntryMap.get(siblingItemAttachmentEntry);
									if (found && multiItemEditor.isSameDiscriminator(siblingItemAttachmentEntry.getProcessFlow()))
									{
										// Selection changes go to the main thread.
										// setLoaded(false) makes the later loadVisibleContent
										// redraw these rows.
										handler.post(() -> {
											entryExtension.setSelected(true, false);
											entryExtension.setLoaded(false);
										});
										++selected;
									}
									else
									{
										Log.d(TAG,
											String.format("Not selected due to diverging discriminator: " +
													"%s: %s : %s",  
												siblingItemAttachmentEntry.getExternalId(),
												siblingItemAttachmentEntry.getProcessFlow(),
												multiItemEditor.getDiscriminator()));
									}
									if (selected >= numberOfItems.intValue())
									{
										break;
									}
								}
							}
							if (numberOfItems.intValue() > selected)
							{
								// Tell the user that fewer items than requested
								// could be selected:
								final int count = selected;
								// The localized mismatch text is formatted with the number
								// actually selected.
								activity.runOnUiThread(() -> Toast.makeText(activity, 
									String.format(
										activity.getResources().getString(
											R.string.select_number_mismatch), count), 
									Toast.LENGTH_LONG).show());
							}

							loadVisibleContent();

							// The dialog is dismissed only after the selection work has finished,
							// through the activity's UI thread.
							activity.runOnUiThread(() -> dialog.dismiss());
						});
					}
				}
			});
			dialog.show();
		}

		/**
		 * After entering edit mode, and only if the clicked item matches the discriminator, every
		 * row in the same parent layout with the same process flow is checked. Boxes are checked
		 * directly without setSelected, so updateProcessFlow does not run.
		 */
		public void selectAllItems(View view, EntryExtension entryExtension)
		{
			// We definitely know that we are in edit mode once this is activated.
			// The only question now remains if the view matches the current discriminator.
			// If so, then we can go ahead and checkbox the item:
			TaskAttachmentEntry entry = entryExtension.getEntry();
			String processFlow = entry.getProcessFlow();
			multiItemEditor.enterEditMode(processFlow);	
			if (multiItemEditor.isSameDiscriminator(processFlow)
				&& selectedCheckBox != null)
			{
				selectedCheckBox.setChecked(true);
				
				synchronized(this)
				{
					for (EntryExtension ex : taskAttachmentEntryMap.values())
					{
						View view2 = ex.getItemView();
						if (view2 != null && Objects.equals(view.getParent(), view2.getParent()))
						{
							// Same parent layout and same discriminator: check! 
							if (Objects.equals(processFlow, ex.getEntry().getProcessFlow()))
							{
								CheckBox cb2 = ex.getSelectedCheckBox();
								if (cb2 != null)
								{
									cb2.setChecked(true);
								}
							}
						}
					}
				}
				loadVisibleContent();
			}
		}

		public void deselectAllItems(View view)
		{
			TaskViewBinder.this.deselectAllItems();
		}

		public boolean isEditMode()
		{
			return multiItemEditor.isEditMode();
		}

		public void leaveEditMode()
		{
			multiItemEditor.leaveEditMode();
		}

		public boolean isSameProcessFlow()
		{
			return multiItemEditor.isSameDiscriminator(getEntry().getProcessFlow());
		}

		public List<String> getSelectedItemsIds()
		{
			return TaskViewBinder.this.getSelectedItemsIds();
		}

		/**
		 * Clears the item's local extra and stores that. If storing fails, the in-memory value is
		 * put back so the entry matches the database, and a database alert is shown.
		 */
		public void clearItem()
		{
			// Keep the previous value to restore it if saving fails:
			String localExtra = entry.getLocalExtra();
			try
			{
				entry.setLocalExtra(null);
				AttachmentDataManager.setLocalExtra(entry, context);
				setLoaded(false);
				loadVisibleContent();
			}
			catch (Exception e)
			{
				entry.setLocalExtra(localExtra);
				Common.alert(context, R.string.dbFailure, e);
			}
		}

	}

	/**
	 * Runs before each background fetch. A bind that happens before the fetch finishes therefore
	 * reads both caches synchronously.
	 */
	private void resetFetchedData()
	{
		synchronized (this)
		{
			articleTypes.clear();
			taskAttachmentEntryMap.clear();
			fetchArticleTypesDone = false;
			fetchTaskAttachmentEntriesDone = false;
		}
	}
	
	/**
	 * The caches are emptied at once, then AsyncProgress runs fetchData. fetchData always returns
	 * true, so the result code is 0 whenever it completes. onSuccess hands over to
	 * client.fetchDataDone, and onFailure only shows a short error toast.
	 */
	@Override
	public void asyncFetchEntry(View view, TaskEntry entry, Boolean signature,
			String tagInfo, boolean filterServiceObjectLevel, String filterServiceObjectTypeId)
	{
		
		// Empties the data fetched in a previous time:
		resetFetchedData();
		
		AsyncProgressCallback onSaveCommandClick = new AsyncProgressCallback()
		{	
			@Override
			public int execute(Progress p) throws Exception
			{
				if (fetchData(entry, signature, p, tagInfo, filterServiceObjectLevel, filterServiceObjectTypeId))
					return(0);
				else
					return(-1);
			}
			
			@Override
			public void onSuccess(int result)
			{
				client.fetchDataDone(view, entry, tagInfo);
			}

			@Override
			public void onFailure(Exception e)
			{
				Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
			}
		};
		
		new AsyncProgress(context, onSaveCommandClick, view).go();
		
	}

	/**
	 * Applies the new value only to the first selected extension in map order, through the
	 * attachment row binder.
	 */
	@Override
	public void edit(String newValue, boolean nextPositive, boolean modal)
	{
		synchronized(this)
		{
			if (taskAttachmentEntryMap != null)
			{
				Iterator<EntryExtension> iterator = taskAttachmentEntryMap.values().iterator();
				while (iterator.hasNext())
				{
					EntryExtension extension = iterator.next();
					if (extension.isSelected())
					{
						View itemView = extension.getItemView();
						taskAttachmentViewBinder.edit(itemView, extension, 
								newValue, nextPositive, modal);
						break;
					}
				}
			}
		}
	}

	
	/**
	 * The lookup matches by key equality, so a new object equal to the stored key finds its
	 * extension. The row is only marked for reload here, not redrawn.
	 */
	@Override
	public void updateItem(TaskAttachmentEntry entry)
	{
		synchronized(this)
		{
			EntryExtension entryExtension = taskAttachmentEntryMap.get(entry);
			if (entryExtension != null)
			{
				// replace the item although it is the same:
				entryExtension.setEntry(entry);
				entryExtension.setLoaded(false);
			}
		}
	}

	/**
	 * The ids are also recorded in the multi-item editor as its last selection. The map is never
	 * null here, so the result is an empty list, not null, when nothing is checked.
	 */
	@Override
	public List<String> getSelectedItemsIds()
	{
		List<String> selectedItemsIds = null;
		synchronized (this)
		{
			if (taskAttachmentEntryMap != null)
			{
				selectedItemsIds = new ArrayList<String>();
				Set<TaskAttachmentEntry> keySet = taskAttachmentEntryMap.keySet();
				Iterator<TaskAttachmentEntry> iterator = keySet.iterator();
				while (iterator.hasNext())
				{
					TaskAttachmentEntry entry = iterator.next();
					EntryExtension extension = taskAttachmentEntryMap.get(entry);
					if (extension.isSelected())
					{
						selectedItemsIds.add(entry.getId());
					}
				}
			}
		}
		multiItemEditor.setLastSelectedItemsIds(selectedItemsIds);
		return selectedItemsIds;
	}

	/**
	 * Only rows still attached to a parent are unchecked. If any was unchecked, the discriminator
	 * is cleared and the visible rows reload. Saved selections are dropped in every case.
	 */
	@Override
	public void deselectAllItems()
	{
		Executors.newSingleThreadExecutor().execute(() -> {
			boolean loadVisibleContent = false;
			synchronized (this)
			{
				Iterator<EntryExtension> iterator = taskAttachmentEntryMap.values().iterator();
				while (iterator.hasNext())
				{
					EntryExtension extension = iterator.next();
					{
						CheckBox checkBox = extension.getSelectedCheckBox();
						View itemView = extension.getItemView();
						if (itemView != null && itemView.getParent() != null)
						{
							if (checkBox != null && checkBox.isChecked())
							{
								// Only if there is a parent, one needs to call uncheck
								// At the exit from the edit mode all items need to uncheck again:
								handler.post(() -> checkBox.setChecked(false));
								loadVisibleContent = true;
							}
						}
					}
				}
				if (loadVisibleContent)
				{
					multiItemEditor.setDiscriminator(null);
				}
				lastSelectedItemsIds = null;
			}
			if (loadVisibleContent)
			{
				loadVisibleContent();
			}
		});
	}

	/**
	 * Selected ids kept across a rebind. bindItemsPlanned preselects matching rows, and bindEntry
	 * applies them in edit mode and then clears them.
	 */
	private List<String> lastSelectedItemsIds;

	/**
	 * Outside edit mode the ids are only stored for the next bind, and a null list is accepted. In
	 * edit mode the matching rows are selected without reloading each one, and a single reload
	 * follows.
	 */
	@Override
	public void setSelectedItems(List<String> selectedItemsIds)
	{
		synchronized (this)
		{
			boolean loadVisibleContent = false;
			if (taskAttachmentEntryMap != null && multiItemEditor.isEditMode())
			{
				Collection<EntryExtension> values = taskAttachmentEntryMap.values();
				for (EntryExtension entryExtension : values)
				{
					String id = entryExtension.getEntry().getId();
					if (selectedItemsIds.contains(id))
					{
						loadVisibleContent = true;
						entryExtension.setSelected(true, false);
					}
				}
			}
			this.lastSelectedItemsIds = selectedItemsIds;
			if (loadVisibleContent) loadVisibleContent();
		}
	}
	
	/**
	 * Progress runs from 1, then +1 after the article types, then up to 99 across the items, and
	 * ends at 100. With the service object filter only the entry's own id is used; otherwise all
	 * linked task ids are used.
	 */
	private boolean fetchData(
			TaskEntry entry, 
			boolean signature, 
			Progress p, 
			String tagInfo, 
			boolean filterServiceObjectLevel, 
			String filterServiceObjectTypeId)
	{

		p.setProgress(1);
		fetchArticleTypes(context, entry, p);
		
		List<String> taskIds = null;
		if (filterServiceObjectLevel)
		{
			taskIds = new ArrayList<String>();
			taskIds.add(entry.getId());
		}
		else
		{
			taskIds = TaskDataManager.getAllTaskIds(context, entry);
		}

		fetchTaskAttachmentEntries(context, taskIds, signature, tagInfo, 
				filterServiceObjectLevel, filterServiceObjectTypeId, p);

		p.setProgress(100);
		return true;
	}

	/**
	 * Returns the shared list itself, not a copy, so callers see later refills.
	 */
	private List<String> fetchArticleTypes(Context context, TaskEntry entry, Progress progress)
	{
		synchronized(this)
		{
			articleTypes.clear();
			Vector<String> articleTypesFound = AttachmentDataManager.getItemsPlannedArticleTypes(
					context,
					TaskDataManager.getAllTaskIds(context, entry));			
			if (articleTypesFound != null)
			{
				articleTypes.addAll(articleTypesFound);
			}
			fetchArticleTypesDone = true;
		}
		if (progress != null) progress.setProgress(progress.getProgress() + 1);
		return articleTypes;
	}

	
	private void fetchTaskAttachmentEntries(
			Context context, 
			List<String> taskIds, 
			boolean signature, 
			String tagInfo, 
			boolean filterServiceObjectLevel, 
			String filterServiceObjectTypeId, 
			Progress progress)
	{
		// Example: starting at progress 2 with 97 items, delta is (99 - 2) / 97 = 1, so progress
		// climbs one step per item and reaches 99 at the last one.
		float progressValue = progress != null ? progress.getProgress() : 0;
		synchronized(this)
		{
			taskAttachmentEntryMap.clear();

			List<TaskAttachmentEntry> articleOrderEntries = 
				AttachmentDataManager.getItemsPlanned(
					context, 
					taskIds, 
					true, 
					signature, 
					tagInfo, // additional filter to be used in the SQL
					filterServiceObjectLevel,
					filterServiceObjectTypeId);

			if (articleOrderEntries != null)
			{
				if (progress != null) progress.setProgress((int) progressValue);

				int n = articleOrderEntries.size();
				
				if (n > 0)
				{
					float delta = (99 - progressValue) / n;
					
					// We retrieve the entry to be able to check if the service object can be edited or not:
					TaskEntry taskEntry = TaskDataManager.getTaskEntry(context, taskIds.get(0));
					// The task entry needs to be editable ...
					boolean onLongClick = TaskDataManager.isEditable(context, taskEntry);

					// The editability of the first task id sets long-click for every item,
					// including items of linked tasks.
					Iterator<TaskAttachmentEntry> iterator = articleOrderEntries.iterator();
					while (iterator.hasNext())
					{
						TaskAttachmentEntry entry = iterator.next();
						EntryExtension extension = new EntryExtension(entry);
						extension.setOnLongClick(onLongClick);
						taskAttachmentEntryMap.put(entry, extension);
						progressValue += delta; 
						if (progress != null) progress.setProgress((int) progressValue);
					}
				} 
			}
			else
			{
				if (progress != null) progress.setProgress(99);
			}
			fetchTaskAttachmentEntriesDone = true;
		}
	}

	/**
	 * Reads parameters filter1, filter2, and so on, up to the first missing one, and turns a value
	 * of "-" into an empty string. Example: filter1 "A", filter2 "-" and no filter3 give ["A",
	 * ""].
	 */
	private ArrayList<String> getFilterParameters()
	{
		ArrayList<String> result = new ArrayList<String>();
		String key = "filter1";
		int index = 1;
		String value;
		while ((value = ParameterManager.getStringValue(context, key, null)) != null)
		{
			if (value.equals("-"))
			{
				result.add("");
			}
			else
			{
				result.add(value);
			}
			key = "filter" + ++index;
		}
		return result;
	}
	
	/**
	 * Created on the first bind that has items, then reused and reattached to each new container.
	 */
	private OnScrollContentLoader onScrollContentLoader;
	
	private void addOnScrollChangedListener(LinearLayout deliveryLinearLayout)
	{
		synchronized(this)
		{
			if (onScrollContentLoader == null)
			{
				onScrollContentLoader = new OnScrollContentLoader();
			}
			onScrollContentLoader.attach(deliveryLinearLayout, taskAttachmentEntryMap.values());
		}
		// The first load runs right after attaching, so visible rows fill in without waiting for a
		// scroll.
		loadVisibleContent();
	}

	/**
	 * Always runs a forced pass, posted to the main thread. Before any loader exists the
	 * NullPointerException is swallowed and nothing loads.
	 */
	@Override
	public void loadVisibleContent()
	{
		handler.post(() -> {
			try {
				onScrollContentLoader.fetchVisible(true);
			}
			catch (NullPointerException npe) {
				// The content loader or its parent layout may not exist yet.
			}
		});
	}

	/**
	 * values() is a live view, so the iteration outside the lock sees the map's current contents.
	 */
	private void unloadEntryExtensions()
	{
		Collection<EntryExtension> extensions = null;
		synchronized(this)
		{
			extensions  = taskAttachmentEntryMap.values();
		}
		Iterator<EntryExtension> iterator = extensions.iterator();
		while (iterator.hasNext())
		{
			EntryExtension extension = iterator.next();
			extension.setLoaded(false);
		}
	}
	
	/**
	 * Paused recurses with the state before the pause, so a task paused while on site shows the
	 * door icon. Null and unlisted states give the transparent drawable.
	 */
	public static int getStateDrawable(Context context, TaskState state, TaskEntry entry)
	{
		if (state == null) return R.drawable.transparent;
		switch(state)
		{
		case onTheWay : return R.drawable.navigation;
		case onSite : return R.drawable.door;
		case signed : return R.drawable.pen_grey;
		case closed : return R.drawable.exit;
		case canceled : return R.drawable.trafficlight_red;
		case paused : return getStateDrawable(context, 
				TaskDataManager.getPrePausedState(context, entry), entry);
		default : return R.drawable.transparent;	// invisible drawable
		}
	}
	
	
	/**
	 * Returns whether the day row stays shown. A missing row or cell returns false without
	 * touching any view.
	 */
	protected boolean setOpeningHours(TableRow row, TextView openingHours, String openingHoursString)
	{
		if (row == null || openingHours == null) return false;
		setTextOrMakeInvisible(openingHours, getOpeningHoursString(openingHoursString));
		if (openingHours.getVisibility() == View.GONE)
		{
			row.setVisibility(View.GONE);
			return(false);
		}
		else 
		{
			return(true);
		}
	}
	
	/**
	 * Date.getDay counts from 0 for Sunday in the default time zone. Example: a Monday appointment
	 * with hours "08:00-17:00" gives the short weekday name followed by the hours, such as "Mon
	 * 08:00-17:00" in an English locale.
	 */
	protected String getOpeningHours(TaskEntry entry, Date date)
	{
		if (date == null) return null;
		String openingHoursString = null;
		switch(date.getDay())
		{
			case 0 : openingHoursString = entry.getOpeningHoursSun(); break;
			case 1 : openingHoursString = entry.getOpeningHoursMon(); break;
			case 2 : openingHoursString = entry.getOpeningHoursTue(); break;
			case 3 : openingHoursString = entry.getOpeningHoursWed(); break;
			case 4 : openingHoursString = entry.getOpeningHoursThu(); break;
			case 5 : openingHoursString = entry.getOpeningHoursFri(); break;
			case 6 : openingHoursString = entry.getOpeningHoursSat(); break;
		}
		String result = getOpeningHoursString(openingHoursString);
		if (Common.isNotEmpty(result))
		{
			SimpleDateFormat format = new SimpleDateFormat("EEE");
			result = format.format(date) + " " + result;
		}
		return(result);
	}

	/**
	 * Removes all-zero ranges written in three ways. Example: "00:00-00:00" becomes empty, and
	 * "08:00-12:00 00:00-00:00" becomes "08:00-12:00 " with a trailing space. getOpeningHours adds
	 * no weekday prefix to an empty result.
	 */
	protected String getOpeningHoursString(String openingHoursString)
	{
		if (openingHoursString == null) return(null);
		String result = openingHoursString;
		if (result.contains("00:00-00:00"))
			result = result.replaceAll("00:00-00:00", "");
		if (result.contains("00.00-00.00"))
			result = result.replaceAll("00.00-00.00", "");
		if (result.contains("00:00 00:00"))
			result = result.replaceAll("00:00 00:00", "");			
		return(result);
	}

	/**
	 * Joins city and street with a spaced dash. Either one alone is returned unchanged, and null
	 * is returned when both are empty.
	 */
	protected String getCityAndStreet(TaskEntry entry)
	{
		if (Common.isEmpty(entry.getCity()))
			if (Common.isEmpty(entry.getStreet()))
				// both are null:
				return null;
			else
				// city is null, but street is not:
				return entry.getStreet();
		else
			if (Common.isEmpty(entry.getStreet()))
				// city is not null, but street is:
				return entry.getCity();
			else
				// Both have values:
				return entry.getCity() + "  -  " + entry.getStreet();
	}

	/**
	 * Same rule as for city and street, with the geocode formatted by Geocode.format and put in
	 * parentheses after the city.
	 */
	protected String getCityAndGeocode(TaskEntry entry)
	{
		if (Common.isEmpty(entry.getCity()))
			if (Common.isEmpty(entry.getGeocode()))
				// both are null:
				return null;
			else
				// city is null, but geocode is not:
				return Geocode.format(entry.getGeocode());
		else
			if (Common.isEmpty(entry.getGeocode()))
				// city is not null, but geocode is:
				return entry.getCity();
			else
				// Both have values:
				return entry.getCity() + "  (" + Geocode.format(
						entry.getGeocode()) + ")";
	}

}
