package omd.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.Toast;

import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.DBHelper;
import omd.android.db.ParameterManager;
import omd.android.db.tasks.TaskDataManager;
import omd.mobile.map.Geocode;

/**
 * Shared helpers for text, dates, XML, streams, HTTP request ids and user feedback.
 */
public class Common {
	/**
	 * Full class name, so log lines from this class carry the package as their tag.
	 */
	public static final String TAG = Common.class.getName();
	/**
	 * Header sent with each request and compared with the one in the response by
	 * checkRequestResponseIds.
	 */
	public static final String REQUEST_ID = "X-Request-ID";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE = "yyyy-MM-dd";
	/**
	 * Minutes, used when neither refresh-gap flow preference is set.
	 */
	private static final int DEFAULT_REFRESH_GAP = 60;

	// text

	/**
	 * Blank text counts as empty (DBHelper skips the blank tail of a split script).
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Only null is replaced; an empty value is kept.
	 */
	public static String isNull(String value, String aDefault) {
		return value != null ? value : aDefault;
	}

	public static boolean equalString(String a, String b) {
		return TextUtils.equals(a, b);
	}

	public static boolean equalBoolean(Boolean a, Boolean b) {
		return Objects.equals(a, b);
	}

	public static String join(String separator, Collection<String> parts) {
		return TextUtils.join(separator, parts);
	}

	public static String getStackTrace(Throwable t) {
		return Log.getStackTraceString(t);
	}

	/**
	 * Hex digits, two per byte.
	 */
	public static String toString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// A negative byte is formatted as its unsigned value, so -1 gives "FF" and {0x0A, -1}
			// gives "0AFF".
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public static String format(float value, String pattern) {
		return new DecimalFormat(pattern).format(value);
	}

	/**
	 * "street, postalCode city, country", leaving out empty parts.
	 */
	public static String formatAddress(String street, String city, String postalCode, String country) {
		// postalCode "12345" and city " Town " give "12345 Town"; with no postal code only the
		// trimmed city is left, and with neither the part is empty and skipped.
		String place = (isNotEmpty(postalCode) ? postalCode.trim() + " " : "") + isNull(city, "").trim();
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { street, place, country }) {
			if (isNotEmpty(part)) {
				// The separator goes only between kept parts, so no part, whether first, last or
				// empty, leaves a stray ", ".
				sb.append(sb.length() > 0 ? ", " : "").append(part.trim());
			}
		}
		return sb.toString();
	}

	/**
	 * The address line of a form; same as formatAddress with the parts in another order.
	 */
	public static String formatFormAddress(String street, String postalCode, String city, String country) {
		return formatAddress(street, city, postalCode, country);
	}

	public static String getStringDistance(Integer meters) {
		// 999 gives "999 m" and 1500 gives "1.5 km"; String.format uses the default locale, so the
		// decimal separator can be a comma.
		return meters < 1000 ? meters + " m" : String.format("%.1f km", meters / 1000f);
	}

	/**
	 * A legal XML attribute name: other characters become "_", and a name that does not start
	 * with a letter or "_" gets a leading "_".
	 */
	public static String getIdentifier(String name) {
		// "1st name" becomes "1st_name" here and "_1st_name" below.
		String id = name.replaceAll("[^A-Za-z0-9_.-]", "_");
		return id.matches("[A-Za-z_].*") ? id : "_" + id;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Escapes &, <, >, " and ' for attribute text; null gives "".
	 */
	public static String quoteXMLCharacters(String s) {
		return s == null ? "" : TextUtils.htmlEncode(s);
	}

	/**
	 * As quoteXMLCharacters(String), and characters the charset cannot encode become numeric
	 * character references.
	 */
	public static String quoteXMLCharacters(String s, String charset) {
		CharsetEncoder encoder = Charset.forName(charset).newEncoder();
		// Escaping comes first so the "&" of the references added below is not escaped again into
		// "&amp;".
		String quoted = quoteXMLCharacters(s);
		StringBuilder sb = new StringBuilder();
		// Stepping by code point keeps a surrogate pair together, so a character outside the BMP
		// gives one reference, not two broken halves.
		for (int i = 0; i < quoted.length(); i = quoted.offsetByCodePoints(i, 1)) {
			int codePoint = quoted.codePointAt(i);
			String c = new String(Character.toChars(codePoint));
			// With "US-ASCII", "é" becomes "&#233;".
			sb.append(encoder.canEncode(c) ? c : "&#" + codePoint + ";");
		}
		return sb.toString();
	}

	/**
	 * Drops the characters XML 1.0 does not allow.
	 */
	public static String replaceIllegalXmlCharacters(String s) {
		// Tab, line feed and carriage return are the only control characters kept.
		return s == null ? null
				: s.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
	}

	public static int parseColor(String dbColor) {
		// Status colors are stored as hex digits without "#".
		return Color.parseColor(dbColor.startsWith("#") ? dbColor : "#" + dbColor);
	}

	// XML

	/**
	 * Throws for text that is not XML; callers use that as their "not XML" test.
	 */
	public static Document parseXML(String xml) throws ParserConfigurationException, SAXException, IOException {
		return newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static Document createDocument() throws ParserConfigurationException {
		return newDocumentBuilderFactory().newDocumentBuilder().newDocument();
	}

	/**
	 * A document whose root element holds deep copies of the nodes.
	 */
	public static Document createDocument(String root, NodeList nodes) throws ParserConfigurationException {
		Document doc = createDocument();
		Node rootElement = doc.appendChild(doc.createElement(root));
		for (int i = 0; i < nodes.getLength(); i++) {
			// importNode is needed because the nodes belong to another document; appending them
			// directly is rejected by the DOM.
			rootElement.appendChild(doc.importNode(nodes.item(i), true));
		}
		return doc;
	}

	public static Document copy(Document doc) throws ParserConfigurationException {
		Document copy = createDocument();
		// Only the document element is copied; nodes outside it, such as a leading comment, are
		// left out.
		copy.appendChild(copy.importNode(doc.getDocumentElement(), true));
		return copy;
	}

	/**
	 * Writes UTF-8; omitDeclaration leaves out the XML declaration so the output can be
	 * embedded in another element.
	 */
	public static void print(Document doc, OutputStream out, boolean omitDeclaration) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (omitDeclaration) {
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		}
		transformer.transform(new DOMSource(doc), new StreamResult(out));
	}

	/**
	 * Null for a null document or a failure.
	 */
	public static String documentToString(Document doc) {
		if (doc == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			print(doc, out, false);
			// Decoded as UTF-8 because print always writes UTF-8.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.w(TAG, getStackTrace(e));
			return null;
		}
	}

	public static NodeList selectNodes(Document doc, String xpath) throws XPathExpressionException {
		return (NodeList) select(doc, xpath, XPathConstants.NODESET);
	}

	public static Node selectNode(Document doc, String xpath) throws XPathExpressionException {
		return (Node) select(doc, xpath, XPathConstants.NODE);
	}

	public static String selectString(Document doc, String xpath) throws XPathExpressionException {
		return (String) select(doc, xpath, XPathConstants.STRING);
	}

	/**
	 * The XSL given as text (starting with "<") or as the name of the flow preference that holds
	 * it; null for an empty or unknown name or an invalid XSL.
	 */
	public static Transformer getXSL(Context context, String template) {
		if (isEmpty(template)) {
			return null;
		}
		// The trim is only for the test; XSL text is passed on as it is.
		return newTransformer(template.trim().startsWith("<") ? template
				: FlowPreferenceManager.getStringValue(context, template, null));
	}

	/**
	 * Null for null input or a failure. Transformers are not thread-safe, so the transformer is
	 * locked while it runs.
	 */
	public static String getTransformationResult(String xml, Transformer transformer) {
		if (xml == null || transformer == null) {
			return null;
		}
		try {
			return runTransformer(new StreamSource(new StringReader(xml)), transformer);
		} catch (Exception e) {
			Log.w(TAG, getStackTrace(e));
			return null;
		}
	}

	/**
	 * Throws for a null document or transformer and for a failed transformation.
	 */
	public static String getTransformationResult(Document doc, Transformer transformer) throws TransformerException {
		if (doc == null || transformer == null) {
			throw new TransformerException("Nothing to transform or no transformer.");
		}
		return runTransformer(new DOMSource(doc), transformer);
	}

	/**
	 * The parameters are passed to the XSL as filter1, filter2, …
	 */
	public static String getFilterTransformationResult(Context context, String xml, Transformer transformer,
			List<String> parameters) {
		if (transformer == null) {
			return null;
		}
		// The lock keeps another thread from running this transformer between setting its
		// parameters and clearing them. runTransformer takes the same lock again, which Java
		// allows for the thread that holds it.
		synchronized (transformer) {
			for (int i = 0; i < parameters.size(); i++) {
				transformer.setParameter("filter" + (i + 1), parameters.get(i));
			}
			String result = getTransformationResult(xml, transformer);
			// getTransformationResult catches every exception, so the parameters are always
			// cleared and a later call without filters does not see them.
			transformer.clearParameters();
			return result;
		}
	}

	/**
	 * Applies the XSL template to the preferences, given as the attributes of one
	 * <Preferences/> element; null for an empty template or a failure.
	 */
	public static String transform(SharedPreferences preferences, String template) {
		if (isEmpty(template)) {
			return null;
		}
		StringBuilder xml = new StringBuilder("<Preferences");
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			// Keys become legal attribute names. Two keys that map to the same name give a
			// duplicate attribute, which is not well-formed XML, so the result is then null.
			xml.append(' ').append(getIdentifier(entry.getKey())).append("=\"")
					.append(quoteXMLCharacters(String.valueOf(entry.getValue()))).append('"');
		}
		return getTransformationResult(xml.append("/>").toString(), newTransformer(template));
	}

	// dates

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd"; null for null or empty text.
	 */
	public static Date getDateTime(String s) throws ParseException {
		if (isEmpty(s)) {
			return null;
		}
		try {
			// Text that is only a date fails this full pattern and is read again as a date only.
			return new SimpleDateFormat(DATE_TIME).parse(s);
		} catch (ParseException e) {
			return new SimpleDateFormat(DATE).parse(s);
		}
	}

	public static long getDateTimeInMillis(String s) throws ParseException {
		return getDateTime(s).getTime();
	}

	public static String timeToString(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	public static boolean sameDay(long time1, long time2) {
		return truncate(new Date(time1)).equals(truncate(new Date(time2)));
	}

	public static boolean sameDay(Date date1, Date date2) {
		return date1 != null && date2 != null && sameDay(date1.getTime(), date2.getTime());
	}

	public static Date truncate(Date date) {
		// Days are cut in the default time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static Calendar getTruncatedCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(truncate(new Date()));
		return calendar;
	}

	public static Date getTomorrow() {
		Calendar calendar = getTruncatedCalendar();
		calendar.add(Calendar.DATE, 1);
		return calendar.getTime();
	}

	/**
	 * relative gives "today", "yesterday" or "tomorrow" for those days; longFormat the long
	 * date format, otherwise the short one.
	 */
	public static String getDateString(Resources resources, Date date, boolean relative, boolean longFormat) {
		if (relative) {
			// A day that crosses a daylight-saving change lasts 23 or 25 hours, so the quotient is
			// rounded instead of cut, which keeps it a whole number of days.
			long days = Math.round((truncate(date).getTime() - truncate(new Date()).getTime())
					/ (double) DateUtils.DAY_IN_MILLIS);
			if (days == 0) return resources.getString(R.string.today);
			if (days == -1) return resources.getString(R.string.yesterday);
			if (days == 1) return resources.getString(R.string.tomorrow);
		}
		return DateFormat.getDateInstance(longFormat ? DateFormat.LONG : DateFormat.SHORT,
				resources.getConfiguration().locale).format(date);
	}

	public static String getDateTimeString(Resources resources, Date date, boolean relative) {
		return getDateString(resources, date, relative, false) + " " + getTimeString(resources, date);
	}

	public static String getTimeString(Resources resources, Date date) {
		return DateFormat.getTimeInstance(DateFormat.SHORT, resources.getConfiguration().locale).format(date);
	}

	public static String getStringTimeAgo(Context context, Date date) {
		return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
	}

	// streams

	/**
	 * The whole stream as UTF-8 text, line breaks kept. Every caller passes false for the flag.
	 */
	public static String readString(InputStream in, boolean flag) throws IOException {
		return readStream(in).toString("UTF-8");
	}

	public static ByteArrayOutputStream readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out;
	}

	/**
	 * Leaves both streams open.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// 8 KiB are read and written per step until read returns -1 at the end of the stream.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	public static byte[] getFileBytes(String directory, String name) throws IOException {
		try (InputStream in = new FileInputStream(new File(directory, name))) {
			return readStream(in).toByteArray();
		}
	}

	/**
	 * A zip holding the content as its one entry.
	 */
	public static byte[] zip(byte[] content, String entryName) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(entryName));
		zip.write(content);
		// Closing writes the end of the entry and the zip's central directory; the bytes are read
		// only after that.
		zip.close();
		return bytes.toByteArray();
	}

	// server requests and device

	/**
	 * Marks the request with a new id in the REQUEST_ID header and returns that id.
	 */
	public static String addRequestId(HttpURLConnection connection, String path) {
		String id = UUID.randomUUID().toString();
		connection.setRequestProperty(REQUEST_ID, id);
		Log.d(TAG, String.format("Request %s to %s", id, path));
		return id;
	}

	/**
	 * Throws when the response carries a request id other than the one sent.
	 */
	public static void checkRequestResponseIds(HttpURLConnection connection, String id) throws IOException {
		String responseId = connection.getHeaderField(REQUEST_ID);
		// A response without the header passes; only a different id is rejected.
		if (responseId != null && !responseId.equals(id)) {
			throw new IOException(String.format("Response to request %s carries request id %s.", id, responseId));
		}
	}

	/**
	 * Created once and kept in the permanent Parameter row deviceId. It holds the database lock, which
	 * callers such as the upload may already hold, so that no two threads take the two in turn.
	 */
	public static String getDeviceId(Context context) {
		synchronized (DBHelper.lock) {
			String id = ParameterManager.getStringValue(context, ParameterManager.DEVICE_ID, null);
			if (isEmpty(id)) {
				id = UUID.randomUUID().toString();
				ParameterManager.setDBValue(context, ParameterManager.DEVICE_ID, id);
			}
			return id;
		}
	}

	public static int getConfiguration(Context context) {
		return TaskDataManager.getMasterConfiguration(context);
	}

	/**
	 * Always working time when the checkWorkingTime flow preference is off; otherwise between
	 * today's start of day and the end of day.
	 */
	public static boolean isWorkingTime(Context context) {
		if (!FlowPreferenceManager.getBooleanValue(context, FlowPreferenceManager.CHECK_WORKING_TIME, false)) {
			return true;
		}
		Date start = ParameterManager.getDateTimeValue(context, ParameterManager.START_OF_DAY_DATE, null);
		Date end = ParameterManager.getDateTimeValue(context, ParameterManager.END_OF_DAY_DATE, null);
		// Working time means the day was started today and has not been ended since: either there
		// is no end, or the end is older than the start.
		return sameDay(start, new Date()) && (end == null || end.before(start));
	}

	/**
	 * Minutes after which mobile data are refreshed, for working or spare time.
	 */
	public static int getMaxRefreshGap(Context context) {
		return FlowPreferenceManager.getIntValue(context, isWorkingTime(context)
				? FlowPreferenceManager.LAST_UPDATE_WORKING_TIME_MAXIMUM_GAP
				: FlowPreferenceManager.LAST_UPDATE_SPARE_TIME_MAXIMUM_GAP, DEFAULT_REFRESH_GAP);
	}

	/**
	 * Metres between the two geocodes.
	 */
	public static int getGreatCircleDistance(Geocode from, Geocode to) {
		return Math.round(from.getLocation().distanceTo(to.getLocation()));
	}

	@SafeVarargs
	public static <P> void asyncExecute(AsyncTask<P, ?, ?> task, P... params) {
		// The pool runs tasks side by side; plain execute() would queue them behind each other on
		// one thread.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	// logging and feedback

	/**
	 * Logs to logcat and to the database log that support-info uploads.
	 */
	public static void log(Context context, Level level, String tag, String message) {
		// java.util.logging levels map to Android priorities: SEVERE gives ERROR, WARNING gives
		// WARN, INFO gives INFO, and CONFIG and lower give DEBUG.
		int priority = level.intValue() >= Level.SEVERE.intValue() ? Log.ERROR
				: level.intValue() >= Level.WARNING.intValue() ? Log.WARN
				: level.intValue() >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
		Log.println(priority, tag, message);
		DBHelper.log(context, tag + ": " + message);
	}

	public static void log(Context context, Level level, String tag, String message, Throwable t) {
		log(context, level, tag, message + "\n" + getStackTrace(t));
	}

	public static void alert(Context context, int message, Throwable t) {
		alert(context, context.getString(message), t);
	}

	/**
	 * May be called from any thread: shows a dialog on the main thread, or a toast when the
	 * context is no activity.
	 */
	public static void alert(final Context context, final String message, final Throwable t) {
		Log.e(TAG, message, t);
		// Built outside the runnable so the posted code only shows text and does not touch the
		// throwable.
		final String text = t == null ? message : message + "\n" + t.getMessage();
		// Dialogs and toasts have to be created on the main thread, whatever thread calls alert.
		new Handler(Looper.getMainLooper()).post(() -> {
			// A finishing activity can no longer show a dialog, so a toast is shown instead.
			if (context instanceof Activity && !((Activity) context).isFinishing()) {
				new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(text)
						.setPositiveButton(android.R.string.ok, null).show();
			} else {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static Toast createToast(Context context, Toast previous, String text, int duration) {
		if (previous != null) {
			// Cancelling the old toast keeps quick repeats from queueing up behind each other.
			previous.cancel();
		}
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
		return toast;
	}

	public static void vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(100);
		}
	}

	/**
	 * Plays the raw sound of that name; unknown names play hardware_fail.
	 */
	public static void playSound(Context context, String name) {
		// getIdentifier returns 0 for an unknown name.
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		MediaPlayer player = MediaPlayer.create(context, id != 0 ? id : R.raw.hardware_fail);
		if (player != null) {
			// Each player releases itself when the sound ends, since nothing else keeps a
			// reference to it.
			player.setOnCompletionListener(MediaPlayer::release);
			player.start();
		}
	}

	/**
	 * A short fade-in of the tapped view.
	 */
	public static void setVisualResponse(View view) {
		AlphaAnimation animation = new AlphaAnimation(0.3f, 1f);
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	/**
	 * The activity behind the view's context, or null.
	 */
	public static Activity getActivity(View view) {
		Context context = view.getContext();
		// Views can hold a wrapper, such as a theme wrapper, around the activity, so base contexts
		// are unwrapped until an activity turns up.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * Icon size in pixels: a quarter of the shorter screen side.
	 */
	public static int getButtonSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A 1080 x 2340 screen gives 270.
		return Math.min(metrics.widthPixels, metrics.heightPixels) / 4;
	}

	public static View createIconButton(Context context, int drawable, String label, OnClickListener listener,
			int maxSize) {
		return createIconButton(context, context.getResources().getDrawable(drawable), label, listener, maxSize);
	}

	public static View createIconButton(Context context, Bitmap bitmap, String label, OnClickListener listener,
			int maxSize) {
		return createIconButton(context, new BitmapDrawable(context.getResources(), bitmap), label, listener, maxSize);
	}

	/**
	 * A button with the label under the icon, the icon scaled down to fit maxSize.
	 */
	private static View createIconButton(Context context, Drawable icon, String label, OnClickListener listener,
			int maxSize) {
		// A 512-pixel icon with maxSize 270 scales by about 0.53 to 270 pixels. Small icons keep
		// scale 1 and are never enlarged. Math.max(1, …) keeps a drawable without an intrinsic
		// size from dividing by zero or less.
		float scale = Math.min(1f, maxSize / (float) Math.max(1, Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight())));
		icon.setBounds(0, 0, Math.round(icon.getIntrinsicWidth() * scale), Math.round(icon.getIntrinsicHeight() * scale));
		Button button = new Button(context);
		// setCompoundDrawables draws with the bounds set above, so those bounds decide the icon's
		// size.
		button.setCompoundDrawables(null, icon, null, null);
		button.setText(label);
		button.setOnClickListener(listener);
		return button;
	}

	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The JAXP factory is not namespace-aware unless told to be.
		factory.setNamespaceAware(true);
		return factory;
	}

	private static Object select(Document doc, String xpath, QName type) throws XPathExpressionException {
		if (doc == null) {
			throw new XPathExpressionException("No document to select " + xpath + " from.");
		}
		// A new XPath is made per call because XPath objects are not thread-safe.
		return XPathFactory.newInstance().newXPath().evaluate(xpath, doc, type);
	}

	private static Transformer newTransformer(String xsl) {
		if (isEmpty(xsl)) {
			return null;
		}
		try {
			return TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsl)));
		} catch (Exception e) {
			Log.w(TAG, getStackTrace(e));
			return null;
		}
	}

	private static String runTransformer(Source source, Transformer transformer) throws TransformerException {
		StringWriter out = new StringWriter();
		synchronized (transformer) {
			transformer.transform(source, new StreamResult(out));
		}
		return out.toString();
	}
}
