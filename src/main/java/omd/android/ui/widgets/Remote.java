/*
 * A form widget that fetches a value over HTTP and either shows it in its own value row or
 * forwards it to another widget named by the "output" option. The constructor reads the widget's
 * options once, and builds the request URL, templates and input type from them. A button click
 * runs a GET with Basic authentication on a worker thread, with a ten-second timeout on the main
 * looper. The XML response is shown in a WebView dialog, optionally transformed by a view
 * template. On OK, the value template selects the value, an "input" field may be merged into it,
 * and the raw response is written as "remoteResult" attachments, one per result template. The
 * response field, the per-listener request id and the per-format locks are shared between the UI
 * thread and background threads.
 */
package omd.android.ui.widgets;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import omd.android.R;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetEntry;
import omd.android.util.Base64;
import omd.android.util.Common;

import org.w3c.dom.Document;

/**
 * The "output" option chooses the mode. When it is empty, the widget shows an editable value row
 * and keeps the fetched value itself. When it is set, that row is hidden and the value is sent to
 * the named widget.
 */
public class Remote extends LinearLayout implements Widget {

	public final static String TAG = Remote.class.getName();
	private static final String TEXT_PLAIN = "text/plain";
	private static final String TEXT_HTML = "text/html";
	private static final String INTEGER = "integer";
	private static final String FLOAT = "float";
	private static final String STRING = "string";
	private static final String DATETIME = "dateTime";
	private static final float ALPHA_BLENDING_ENABLED = 1f;
	private static final float ALPHA_BLENDING_DISABLED = 0.3f;
	public static final String HOST = "host";
	public static final String RESOURCE = "resource";
	private static final String INPUT = "input";
	private static final String OUTPUT = "output";
	private static final String DATA_TYPE = "dataType";
	private static final String SCHEMA = "schema";
	public static final String DEFAULT_SCHEMA = "https";
	private static final String APPLICATION_XML = "application/xml";
	private static final String VIEW_TEMPLATE = "viewTemplate";
	private static final String VALUE_TEMPLATE = "valueTemplate";
	private static final String MIME_TYPE = "mimeType";
	
	/**
	 * Layout handed to every AsyncSetValue this widget starts.
	 */
	private LinearLayout linearLayout;
	private ValueUpdater valueUpdater;
	private boolean remove;
	private String username;
	private String password;

	private String name;
	private String urlAsString;
	private String resource;
	private String valueTemplate;
	private String viewTemplate;
	private String mimeType;
	private String dataType;
	private String prompt;
	private String input;
	private String output;
	/**
	 * Raw body of the latest response. It is written on a worker thread and read by showResponse,
	 * createExtra and setValue; once it is non-null, every setValue stores the remoteResult
	 * attachments again.
	 */
	private String response;
	/**
	 * Maps each attachment format to an XSL template name. An empty template means the raw
	 * response is stored for that format.
	 */
	private Map<String, String> resultTemplates;
	private TaskAttachmentEntry taskAttachmentEntry;
	private String defaultValue;
	private String widgetId;
	private int inputType;
	private boolean editable;
	private String title;
	/**
	 * Cache of remoteResult attachments found in the database, keyed by format and guarded by the
	 * widget's monitor.
	 */
	private final Map<String, TaskAttachmentEntry> remoteResultEntries = new HashMap<>();
	/**
	 * One lock object per format, so that writes for the same format run one at a time while
	 * different formats run in parallel.
	 */
	private final Map<String, Object> locks = new HashMap<>();

	public Remote(Context context) {
		super(context);

		inflate();
	}

	public Remote(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate();
	}

	public Remote(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		inflate();
	}

	/**
	 * processOptions must run first, because the visibility branch below depends on "output".
	 * inflate must come before any findViewById.
	 */
	public Remote(Context context, WidgetEntry widgetEntry,
			TaskAttachmentEntry taskAttachmentEntry,
			NameDescriptionAdapter nameDescriptionAdapter) {

		super(context);

		this.widgetId = widgetEntry.getId();
		this.name = widgetEntry.getName();
		this.taskAttachmentEntry = taskAttachmentEntry;

		processOptions(nameDescriptionAdapter);

		inflate();

		prompt = widgetEntry.getPrompt();

		if (Common.isNotEmpty(output)) {
			findViewById(R.id.remoteValueLayout).setVisibility(GONE);
		} else {
			final TextView textViewPrompt = (TextView) findViewById(R.id.remoteValuePrompt);
			final TextView textView = (TextView) findViewById(R.id.remoteValueText);
			textViewPrompt.setText(prompt);
			// set default value
			textView.setText(defaultValue);

			defaultValue = this.retrieveDefault(widgetEntry,
					taskAttachmentEntry);

			final String extraValue = taskAttachmentEntry
					.getLocalExtraValue(name);
			// A value already stored locally under this widget's name takes precedence over the
			// evaluated default.
			textView.setText(extraValue == null ? defaultValue : extraValue);
			final int inputType = this.inputType;
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MobileUIHelper.clearFocusAndHideKeyboard(view);
					showDialog(view, inputType);
				}
			});
		}
		// The button only gets a listener when the task exists and the data manager reports it
		// editable. Otherwise it stays dimmed and inert until setEditable changes it.
		final Button button = (Button) findViewById(R.id.retrieveValueButton);
		if (TaskDataManager.getTaskEntry(getContext(),
				taskAttachmentEntry.getTask()) != null
				&& TaskDataManager.isEditable(getContext()))
			button.setOnClickListener(createOnClickListener());
		else
			button.setAlpha(ALPHA_BLENDING_DISABLED);

		// In inline mode the retrieve label and a space are put before the prompt, for example
		// "<retrieve label> Weight". In output mode the title is just the prompt. The title is
		// also restored on the button after every request.
		title = (Common.isEmpty(output) ? getContext().getString(
				R.string.retrieve_remote_value)
				+ " " : "")
				+ prompt;
		button.setText(title);

	}

	/**
	 * Credentials come from the default shared preferences. The host option falls back to the
	 * "host" preference, and the schema falls back to https. Parameters are resolved here, once,
	 * so later changes to task data do not reach the URL.
	 */
	private void processOptions(
			final NameDescriptionAdapter nameDescriptionAdapter) {

		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());

		username = sharedPreferences.getString("username", null);
		password = sharedPreferences.getString("password", null);

		final String schema = nameDescriptionAdapter.findDescription(SCHEMA,
				DEFAULT_SCHEMA);
		final String host = nameDescriptionAdapter.findDescription(HOST,
				sharedPreferences.getString("host", null));
		resource = nameDescriptionAdapter.findDescription(RESOURCE);
		final Map<String, String> parameters = nameDescriptionAdapter
				.findDescriptions("^param:");

		urlAsString = this.createUrlAsString(schema, host, resource, parameters);

		viewTemplate = nameDescriptionAdapter.findDescription(VIEW_TEMPLATE);
		mimeType = nameDescriptionAdapter.findDescription(MIME_TYPE);
		valueTemplate = nameDescriptionAdapter.findDescription(VALUE_TEMPLATE);

		// The data type defaults to integer. Unknown types fall back to plain text input; for
		// example, "float" gives a number keyboard with decimals.
		dataType = nameDescriptionAdapter.findDescription(DATA_TYPE, INTEGER);
		if (INTEGER.equals(dataType))
			inputType = InputType.TYPE_CLASS_NUMBER;
		else if (FLOAT.equals(dataType))
			inputType = InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL;
		else if (STRING.equals(dataType))
			inputType = InputType.TYPE_CLASS_TEXT;
		else if (DATETIME.equals(dataType))
			inputType = InputType.TYPE_CLASS_DATETIME;
		else
			inputType = InputType.TYPE_CLASS_TEXT;

		resultTemplates = nameDescriptionAdapter
				.findDescriptions("^resultTemplate:");

		input = nameDescriptionAdapter.findDescription(INPUT);
		output = nameDescriptionAdapter.findDescription(OUTPUT);
	}

	/**
	 * Each call returns a new listener with its own requestId. After setEditable installs a fresh
	 * listener, a request still running on the old one is not seen by the new one.
	 */
	private View.OnClickListener createOnClickListener() {
		return new View.OnClickListener() {

			// Non-null while a request from this listener is in flight. It is guarded by the
			// listener instance, which is what "this" means inside the lambdas below.
			private String requestId;

			@Override
			public void onClick(final View view) {
				view.setAlpha(0.5f);
				((TextView) view).setText(R.string.please_wait);

				// Each click gets its own single-thread executor. Only the timeout shuts it down,
				// interrupting the worker with shutdownNow.
				final ExecutorService executorService = Executors
						.newSingleThreadExecutor();
				executorService.submit(() -> {
					final AtomicBoolean timedOut = new AtomicBoolean(false);
					InputStream inputStream = null;
					HttpURLConnection httpURLConnection = null;
					try {
						final URL url = new URL(urlAsString);
						httpURLConnection = (HttpURLConnection) url
								.openConnection();
						// The Basic credential is the master configuration, a dot, the user name,
						// a colon and the password, Base64-encoded. For example, configuration
						// "7", user "ann" and password "pw" encode "7.ann:pw".
						httpURLConnection
								.setRequestProperty(
										"Authorization",
										"Basic "
												+ Base64.encodeString(
														TaskDataManager
																.getMasterConfiguration(getContext())
																+ "."
																+ username
																+ ":"
																+ password));
						httpURLConnection.setRequestProperty("Accept",
								APPLICATION_XML);
						httpURLConnection.setRequestMethod("GET");
						final String currentRequestId;
						// A second click while a request is pending is dropped. The finally block
						// still restores the button text.
						synchronized (this) {
							if (requestId != null) {
								Log.w(TAG, "Another request is already running.");
								return;
							}
							// The id returned by Common.addRequestId is remembered so that the
							// timeout and the response can tell whether they belong to this
							// request.
							requestId = Common.addRequestId(httpURLConnection,
									resource);
							currentRequestId = requestId;
						}
						// After 10000 ms, the main thread cancels the request only if the same id
						// is still pending. The timer is never removed, so the id comparison keeps
						// a late timer from cancelling a newer request. Setting timedOut stops the
						// catch block from showing a second error on top of the toast.
						new Handler(Looper.getMainLooper()).postDelayed(
								() -> {
									boolean timeout = false;
									synchronized (this) {
										if (requestId != null
												&& requestId.equals(currentRequestId)) {
											requestId = null;
											timedOut.set(true);
											executorService.shutdownNow();
											timeout = true;
										}
									}
									if (timeout) {
										view.setAlpha(ALPHA_BLENDING_ENABLED);
										((TextView) view).setText(title);
										Toast.makeText(
												getContext(),
												R.string.remote_query_timed_out,
												Toast.LENGTH_SHORT).show();
									}
								}, 10000L);
						Log.d(TAG,
								String.format("Calling API %s \u2026", urlAsString));
						// Blocks until the server answers. Failures and error statuses surface as
						// exceptions and go to the catch block.
						inputStream = httpURLConnection.getInputStream();

						// Clearing requestId under the lock before reading the body stops a later
						// timer from treating this request as pending.
						synchronized (this) {
							Common.checkRequestResponseIds(httpURLConnection,
									requestId);
							requestId = null;
							response = readInputStream(inputStream,
									getCharset(httpURLConnection));
							Log.d(TAG, String.format(
									"\u2026 response to API call %s: \n%s", urlAsString,
									response));
							showResponse();
						}
					} catch (Exception e) {
						// The response code stays -1 when there is no connection or it cannot be
						// read, giving a message like "<remote error> (-1)". After a timeout, no
						// alert is shown.
						int responseCode = -1;
						synchronized (this) {
							requestId = null;
							if (!timedOut.get())
								try {
									if (httpURLConnection != null)
										responseCode = httpURLConnection
												.getResponseCode();
								} catch (Exception exception) {
									// response code stays -1
								} finally {
									final String message = String
											.format("%s (%d)",
													getResources()
															.getString(
																	R.string.remote_error),
													responseCode);
									Common.alert(getContext(), message, e);
								}
						}
					} finally {
						// Posted in every outcome, including a dropped duplicate click, so the
						// button always returns to its title on the main thread.
						new Handler(Looper.getMainLooper()).post(() -> {
							view.setAlpha(ALPHA_BLENDING_ENABLED);
							((TextView) view).setText(title);
						});

						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								// ignored
							}
						}
					}
				});
			}
		};
	}

	/**
	 * Every line gets "\n" after it, so CRLF becomes LF and a non-empty body always ends in a
	 * newline. An empty body gives "".
	 */
	private String readInputStream(InputStream inputStream, String charset)
			throws IOException {
		final BufferedReader br = new BufferedReader(new InputStreamReader(
				inputStream, charset));
		String inputLine;
		final StringBuilder stringBuilder = new StringBuilder();
		while ((inputLine = br.readLine()) != null) {
			stringBuilder.append(inputLine).append("\n");
		}
		return stringBuilder.toString();
	}

	/**
	 * Scans every ";"-separated part of the content type, and the last "charset=" part wins. For
	 * example, "text/xml; charset=ISO-8859-1" gives "ISO-8859-1"; without a charset part, UTF-8 is
	 * used.
	 */
	private String getCharset(final HttpURLConnection httpURLConnection) {
		final String[] parameters = httpURLConnection.getContentType().split(
				";");
		String charset = "UTF-8";
		for (String parameter : parameters) {
			parameter = parameter.trim();
			if (parameter.startsWith("charset=")) {
				charset = parameter.replaceFirst("^charset=", "");
			}
		}
		return charset;
	}

	/**
	 * Starts one new thread per result template, so formats are written in parallel. Writes to the
	 * same format are serialized by getLock.
	 */
	private void store() {
		if (!resultTemplates.isEmpty())
			for (final String format : resultTemplates.keySet())
				Executors.newSingleThreadExecutor().execute(() -> {
					store(format);
				});
	}

	/**
	 * Creates the attachment the first time, or only replaces its "extra" afterwards. The
	 * reference is stored only when it is non-empty, which matches the null handling in
	 * getRemoteResultEntry. Database errors are reported, not thrown.
	 */
	private void store(final String format) {
		synchronized (getLock(format)) {
			final TaskAttachmentEntry remoteResultEntry = getRemoteResultEntry(format);
			final ContentValues values = new ContentValues();
			values.put("extra", createExtra(format));
			try {
				if (remoteResultEntry == null) {
					values.put("task", taskAttachmentEntry.getTask());
					values.put("attachmentType", 1);
					values.put("subType", "remoteResult");
					values.put("content", name);
					values.put("processFlow",
							taskAttachmentEntry.getProcessFlow());
					values.put("format", format);

					final String reference = taskAttachmentEntry.getReference();
					if (Common.isNotEmpty(reference)) {
						values.put("reference", reference);
					}
					AttachmentDataManager.createAttachment(getContext(),
							values, false, 0L, true);
				} else
					AttachmentDataManager.updateAttachment(getContext(),
							remoteResultEntry.getId(), values);
			} catch (final Exception e) {
				Common.alert(getContext(), R.string.dbFailure, e);
			}
		}
	}

	/**
	 * Synchronized on the widget, so two threads asking for the same format get the same object.
	 * Locks are never removed from the map.
	 */
	private synchronized Object getLock(final String format) {
		Object lock = locks.get(format);
		if (lock == null) {
			lock = new Object();
			locks.put(format, lock);
		}
		return lock;
	}

	/**
	 * On a parse or transform failure, a diagnostic text is returned instead of throwing. That
	 * text is stored as the extra, so the attachment is still written.
	 */
	private String createExtra(final String format) {
		final String template = resultTemplates.get(format);
		if (Common.isEmpty(template))
			return response;

		try {
			final Document document = Common.parseXML(response);
			return Common.getTransformationResult(document,
					Common.getXSL(getContext(), template));
		} catch (final Exception e) {
			return String
					.format("%s (%s) occurred while parsing and transforming the response to request %s using template %s \n%s",
							e.getClass().getName(), e.getMessage(), urlAsString,
							template, Common.getStackTrace(e));
		}
	}

	/**
	 * Checks the cache first, then the database. A match needs the same task, subtype, process
	 * flow, format and widget name, and a reference that is equal or null on both sides. Only hits
	 * are cached; an attachment just created by store is found by the next query.
	 */
	private TaskAttachmentEntry getRemoteResultEntry(final String format) {
		TaskAttachmentEntry remoteResultEntry;
		synchronized (this) {
			remoteResultEntry = remoteResultEntries.get(format);
		}
		if (remoteResultEntry == null) {
			final String selection = "select "
					+ AttachmentDataManager.getFieldNames("")
					+ " from TaskAttachment where task = ? "
					+ "and subType = ? and processFlow = ? and format = ? "
					+ "and content = ?  and (reference = ? or reference is NULL and ? is NULL) " + "limit 1";
			String reference = taskAttachmentEntry.getReference();
			// An empty reference becomes null so that it matches rows stored without one. The
			// reference is passed twice, for the equality test and for the "? is NULL" test.
			if ((reference != null) && reference.isEmpty()){
				reference = null;
			}
			String[] selectionArgs = new String[] {
					taskAttachmentEntry.getTask(), "remoteResult",
					taskAttachmentEntry.getProcessFlow(), format, name, reference, 
					reference};
			List<TaskAttachmentEntry> taskAttachmentEntries = AttachmentDataManager
					.loadEntries(getContext(), selection, selectionArgs);

			if (!taskAttachmentEntries.isEmpty()) {
				remoteResultEntry = taskAttachmentEntries.get(0);
				synchronized (this) {
					remoteResultEntries.put(format, remoteResultEntry);
				}
			}
		}
		return remoteResultEntry;
	}

	/**
	 * Runs on the worker thread, inside the listener's lock. If the response parses and a view
	 * template is set, the transformed result is shown as text/html by default. If it parses
	 * without a template, the raw body is shown as application/xml. If parsing fails, the raw body
	 * is shown as text/plain and the document is null. mimeType is only filled when empty, so the
	 * first choice sticks for later responses.
	 */
	private void showResponse() {
		String transformed = null;
		Document xml = null;
		try {
			final Document parsed = Common.parseXML(response);
			if (Common.isNotEmpty(viewTemplate)) {
				transformed = Common.getTransformationResult(parsed,
						Common.getXSL(getContext(), viewTemplate));
				if (Common.isEmpty(mimeType))
					mimeType = TEXT_HTML;
			} else {
				if (Common.isEmpty(mimeType))
					mimeType = APPLICATION_XML;
			}
			xml = parsed;
		} catch (final Exception e) {
			if (Common.isEmpty(mimeType))
				mimeType = TEXT_PLAIN;
			transformed = null;
		}
		final String content;
		// An empty transformation result falls back to the raw response.
		if (Common.isNotEmpty(transformed))
			content = transformed;
		else
			content = response;
		final Document document = xml;

		// Dialogs must be built on the main thread. Only OK applies the value; Cancel discards the
		// response, although the response field keeps it.
		new Handler(Looper.getMainLooper())
				.post(() -> {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					builder.setTitle(title);

					final WebView webView = new WebView(getContext());
					webView.loadDataWithBaseURL(null, content, mimeType,
							"utf-8", null);
					builder.setView(webView);

					builder.setPositiveButton(R.string.okButton,
							(dialog, which) -> {
								processRequestResult(document);
								dialog.dismiss();
							});
					builder.setNegativeButton(R.string.cancelButton,
							(dialog, which) -> {
								dialog.dismiss();
							});

					builder.show();
				});
	}

	/**
	 * The value template selects the value from the parsed document, and addInputValue may merge
	 * another field into it. In inline mode, setValue also triggers store because response is set.
	 * In output mode, the value is forwarded and stored explicitly. Any failure, including a null
	 * document, is reported with the template name.
	 */
	private void processRequestResult(final Document xml) {
		try {
			String value = Common.getTransformationResult(xml,
					Common.getXSL(getContext(), valueTemplate));
			value = addInputValue(value);
			if (Common.isEmpty(output))
				setValue(value);
			else {
				setOutputWidgetValue(value);
				store();
			}
		} catch (final Exception e) {
			Common.alert(getContext(),
					R.string.please_send_support_info,
					new IllegalArgumentException(String
							.format("%s (%s) occurred while selecting the remote value from the response using valueTemplate=%s",
									e.getClass().getName(), e.getMessage(),
									valueTemplate)));
		}
	}

	/**
	 * The value is saved under the output name before the widget lookup, so it is kept even when
	 * no widget is found. In that case only a warning is logged.
	 */
	private void setOutputWidgetValue(final String value) {
		taskAttachmentEntry.setLocalExtraValue(getContext(), output, value);
		final Widget outputWidget = valueUpdater == null ? null : valueUpdater
				.findWidget(output);
		if (outputWidget != null)
			outputWidget.setValue(value);
		else
			Log.w(TAG,
					String.format(
							"Value was not set because output widget could not be found: %s, value=%s",
							output, value));
	}

	/**
	 * Normalizes numeric text, for example integer "007" to "7" and float "2" to "2.0". Unparsable
	 * text and other data types are returned unchanged.
	 */
	private String applyDataType(final String string) {
		try {
			if (FLOAT.equals(dataType))
				return Float.toString(Float.parseFloat(string));
			if (INTEGER.equals(dataType))
				return Integer.toString(Integer.parseInt(string));
		} catch (final NumberFormatException e) {
			return string;
		}
		return string;
	}

	/**
	 * Merges the locally stored value of the "input" field. Floats are added ("1.5" and "2" give
	 * "3.5"), integers are added ("3" and "4" give "7") and strings are joined ("ab" and "cd" give
	 * "abcd"). A number that cannot be parsed, the dateTime type or a missing input leaves the
	 * fetched value as it is.
	 */
	private String addInputValue(final String value) {
		try {
			if (Common.isEmpty(input))
				return value;

			final String inputValue = taskAttachmentEntry
					.getLocalExtraValue(input);
			if (inputValue == null)
				return value;
			if (FLOAT.equals(dataType)) {
				final float floatValue = Float.parseFloat(value);
				final float inputFloatValue = Float.parseFloat(inputValue);
				return Float.toString(floatValue + inputFloatValue);
			}
			if (INTEGER.equals(dataType)) {
				final int integerValue = Integer.parseInt(value);
				final int inputIntegerValue = Integer.parseInt(inputValue);
				return Integer.toString(integerValue + inputIntegerValue);
			}
			if (STRING.equals(dataType))
				return value + inputValue;
		} catch (final NumberFormatException e) {
			return value;
		}
		return value;
	}

	private String createUrlAsString(String schema, String host,
			String resource, final Map<String, String> parameters) {
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(schema).append("://").append(host);
		if (Common.isNotEmpty(resource))
			stringBuilder.append(resource);

		char prefix = '?';
		for (String name : parameters.keySet()) {
			final String parameterValue = resolve(parameters.get(name));
			if (Common.isEmpty(parameterValue))
				continue;

			try {
				final String parameter = String.format("%s=%s", name,
						URLEncoder.encode(parameterValue, "UTF-8"));
				stringBuilder.append(prefix).append(parameter);
				prefix = '&';
			} catch (final UnsupportedEncodingException e) {
				Common.alert(
						getContext(),
						R.string.error,
						new IllegalArgumentException(
								String.format(
										"%s (%s) occurred while URL-encoding query parameter %s=%s",
										e.getClass().getName(), e.getMessage(),
										name, parameterValue)));
				return null;
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Treats a parameter's description as a name to look up. It tries, in order: a locally stored
	 * extra value, a selection against the serialized task XML, then the fixed names below. A
	 * lookup that returns the name itself is ignored. A missing task returns null, which skips the
	 * parameter.
	 */
	private String resolve(final String name) {

		final String extraParameterValue = taskAttachmentEntry
				.getLocalExtraValue(name);
		if (Common.isNotEmpty(extraParameterValue)
				&& !name.equals(extraParameterValue))
			return extraParameterValue;

		TaskEntry taskEntry = TaskDataManager.getTaskEntry(getContext(),
				taskAttachmentEntry.getTask());

		if (taskEntry == null) {
			Log.e(TAG, "taskEntry should not be null here!",
					new NullPointerException());
			return null;
		}

		try {
			final String taskResolvedConfigValue = Common.selectString(
					Common.parseXML(TaskDataManager.serializeEntry(
							getContext(), taskEntry)), name);
			if (Common.isNotEmpty(taskResolvedConfigValue)
					&& !name.equals(taskResolvedConfigValue))
				return taskResolvedConfigValue;
		} catch (final Exception e) {
			// fall back to the hard-coded cases
		}

		switch (name) {

		case "content":
			return taskAttachmentEntry.getContent();

		case "processFlow":
			return taskAttachmentEntry.getProcessFlow();

		case "configId":
			return String.valueOf(taskEntry.getConfiguration());

		case "taskId":
			return taskEntry.getExternalId();

		case "externalId":
			return taskAttachmentEntry.getExternalId();

		case "reference":
			return taskAttachmentEntry.getReference();

		case "format":
			return taskAttachmentEntry.getFormat();

		default:
			// Any other name is sent as a literal value.
			return name;
		}
	}

	private void inflate() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.remote, this);
	}

	/**
	 * Defaults that use //Task/ at the start or after "(" are rewritten to // and evaluated
	 * against the task. For example, "concat(//Task/a)" becomes "concat(//a)". All other defaults
	 * are evaluated by the attachment entry from the untrimmed original string. A null default
	 * stays null.
	 */
	protected String retrieveDefault(final WidgetEntry widgetEntry,
			final TaskAttachmentEntry taskAttachmentEntry) {
		String defaultValue = widgetEntry.getDefaultValue();
		if (defaultValue != null) {
			defaultValue = defaultValue.trim();
			if (defaultValue.matches("(^|.*\\()//Task/.*")) {
				defaultValue = defaultValue
						.replaceAll("^//Task/", "//")
						.replaceAll("\\(//Task/", "(//");
				defaultValue = TaskDataManager.getEvaluatedStringDefaultValue(
						this.getContext(), defaultValue);
			} else
				defaultValue = taskAttachmentEntry
						.getEvaluatedStringDefaultValue(this.getContext(),
								widgetEntry.getDefaultValue());
		}
		return defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getWidgetId() {
		return widgetId;
	}

	/**
	 * Output mode has no value of its own and returns null.
	 */
	@Override
	public String getValue() {
		if (Common.isEmpty(output)) {
			final TextView textView = (TextView) findViewById(R.id.remoteValueText);
			return textView.getText().toString();
		} else
			return null;
	}

	@Override
	public void setValue(final String value) {
		final TextView textView = (TextView) findViewById(R.id.remoteValueText);
		// Only the displayed text is normalized; the raw value is what AsyncSetValue saves.
		textView.setText(applyDataType(value));

		// Once a response has been received, each setValue rewrites the remoteResult attachments
		// from the current response, even when the value was not set from a remote call.
		if (response != null)
			store();
		
		if (valueUpdater != null)
			new AsyncSetValue(getContext(), linearLayout, valueUpdater, name,
					widgetId, value, true, true).execute();
	}

	/**
	 * Inline mode toggles the value field. Output mode installs a fresh listener, with its own
	 * requestId, or removes it, and dims the button to match.
	 */
	@Override
	public void setEditable(boolean value) {
		this.editable = value;
		if (Common.isEmpty(output)) {
			final EditText editText = (EditText) findViewById(R.id.remoteValueText);
			editText.setEnabled(value);
		} else {
			final Button button = (Button) findViewById(R.id.retrieveValueButton);
			button.setOnClickListener(value ? createOnClickListener() : null);
			button.setAlpha(value ? ALPHA_BLENDING_ENABLED
					: ALPHA_BLENDING_DISABLED);
		}
	}

	@Override
	public void setValueUpdater(ValueUpdater valueUpdater) {
		this.valueUpdater = valueUpdater;
	}

	/**
	 * For example, with default "5": a current value of "5" is cleared to "", while "8" is
	 * restored to "5". With no default and an empty value, nothing is saved.
	 */
	@Override
	public void clearValue() throws Exception {
		String newValue = this.getDefaultValue();
		TextView textViewValue = (TextView) findViewById(R.id.remoteValueText);
		final String currentValue = textViewValue.getText().toString();
		// a value equal to the default (or no default) is cleared, otherwise the default is restored
		if (!Common.isNotEmpty(newValue) || newValue.equals(currentValue)) {
			if (!Common.isNotEmpty(currentValue))
				return;
			newValue = "";
		}
		textViewValue.setText(newValue);

		new AsyncSetValue(getContext(), linearLayout, valueUpdater, getName(),
				getWidgetId(), newValue, false, false).execute();
	}

	/**
	 * This widget has no attributes and returns null, not an empty list.
	 */
	@Override
	public List<String> getAttributeNames() {
		return null;
	}

	@Override
	public String getAttributeValue(int index, String name) {
		return null;
	}

	/**
	 * Edits the value with the keyboard type derived from dataType. OK saves through AsyncSetValue
	 * but does not call setValue, so applyDataType and store are not applied here.
	 */
	protected void showDialog(final View view, final int inputType) {

		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

		final TextView labelView = (TextView) findViewById(R.id.remoteValuePrompt);
		final TextView valueView = (TextView) findViewById(R.id.remoteValueText);
		builder.setMessage(labelView.getText());

		final EditText input = new EditText(getContext());
		input.setText(valueView.getText());
		input.setInputType(inputType);
		input.setSelectAllOnFocus(true);
		// workaround to provide a way to set the focus on the EditText
		showVirtualKeyboard(this.getContext(), input);
		builder.setView(input);
		builder.setPositiveButton(getResources().getString(R.string.okButton),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						final String newValue = input.getText().toString();
						final TextView valueView = (TextView) findViewById(R.id.remoteValueText);
						valueView.setText(newValue);
						try {
							if (valueUpdater != null)
								try {
									new AsyncSetValue(getContext(),
											linearLayout, valueUpdater,
											getName(), getWidgetId(),
											getValue(), true, true).execute();
								} catch (Exception e) {
									Common.alert(getContext(),
											R.string.dbFailure, e);
								}
						} catch (Exception e) {
							Log.w(TAG, e);
						}
					}
				});

		// Canceling the dialog means that the edit is rejected
		builder.setNegativeButton(getResources().getString(
				R.string.cancelButton),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		builder.show();
	}

	/**
	 * Focuses the view and shows the keyboard 100 ms later. If the view is not on screen yet, it
	 * waits until it is attached. The listener removes itself on attach or detach, so it runs at
	 * most once.
	 */
	public static void showVirtualKeyboard(final Context context,
			final View view) {
		if (context != null) {
			final InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			view.clearFocus();
			if (view.isShown()) {
				view.requestFocus();
				// Workaround to show the keyboard
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						imm.showSoftInput(view, 0);
					}
				}, 100);
			} else {
				// Workaround to show the keyboard
				try {
					view.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

						@Override
						public void onViewAttachedToWindow(View attachedView) {
							view.requestFocus();
							view.postDelayed(new Runnable() {
								@Override
								public void run() {
									imm.showSoftInput(view, 0);
								}
							}, 100);
							view.removeOnAttachStateChangeListener(this);
						}

						@Override
						public void onViewDetachedFromWindow(View detachedView) {
							view.removeOnAttachStateChangeListener(this);
						}
					});
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setLinearLayout(LinearLayout linearLayout) {
		this.linearLayout = linearLayout;
	}

	@Override
	public int getElementCount() {
		return 0;
	}

	/**
	 * setRemoveFlag and setRemove write the same field.
	 */
	@Override
	public void setRemoveFlag(boolean flag) {
		this.remove = flag;
	}

	@Override
	public boolean isRemovable() {
		return this.remove;
	}

	@Override
	public boolean isInline() {
		return false;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResource() {
		return resource;
	}

	/**
	 * Only changes the value given to Common.addRequestId; the URL was already built in the
	 * constructor.
	 */
	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getUrlAsString() {
		return urlAsString;
	}

	/**
	 * The URL is read at click time, so a new value applies to the next request.
	 */
	public void setUrlAsString(String urlAsString) {
		this.urlAsString = urlAsString;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isEditable() {
		return editable;
	}

	public LinearLayout getLinearLayout() {
		return linearLayout;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setWidgetId(String widgetId) {
		this.widgetId = widgetId;
	}

	public ValueUpdater getValueUpdater() {
		return valueUpdater;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}

	public TaskAttachmentEntry getTaskAttachmentEntry() {
		return taskAttachmentEntry;
	}

	public void setTaskAttachmentEntry(TaskAttachmentEntry taskAttachmentEntry) {
		this.taskAttachmentEntry = taskAttachmentEntry;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getViewTemplate() {
		return viewTemplate;
	}

	public void setViewTemplate(String viewTemplate) {
		this.viewTemplate = viewTemplate;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getDataType() {
		return dataType;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getValueTemplate() {
		return valueTemplate;
	}

	public void setValueTemplate(String valueTemplate) {
		this.valueTemplate = valueTemplate;
	}

}
