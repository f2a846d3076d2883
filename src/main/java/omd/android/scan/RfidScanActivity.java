/*
 * Shows a bundled web page in a WebView for RFID scanning and gives it a JavaScript bridge named
 * "Android". Through the bridge the page reads the scan category, task id, current geocode and a
 * maximum quantity, loads and saves scanned codes, and closes the activity with or without a
 * result. The task id comes from the intent extras or, failing that, from the current task, and
 * every storage call on the bridge uses it. Scanned codes are stored as an XML string in the
 * "extra" column of a TaskAttachment row with subType "scancode" and are turned into a JSON array
 * for the page. Back presses go to the page first.
 */
package omd.android.scan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import omd.android.db.DBHelper;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.location.LocationUpdateManager;
import omd.android.util.Common;
import omd.mobile.map.Geocode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The caller gets RESULT_OK only through finishActivity with a non-empty, parseable JSON array.
 * Cancel, back navigation and bad input all end as RESULT_CANCELED.
 */
public class RfidScanActivity extends Activity {
    
    private static final String TAG = RfidScanActivity.class.getName();
    /**
     * Intent extra key for the scan category. Its value is handed to the page unchanged by
     * getScanCategoryValue.
     */
    public static final String SCAN_CATEGORY_VALUE = "RFIDScanCategoryValue";
    
    private WebView webView;
    private String scanCategoryValue;
    /**
     * Shared with the bridge. It stays null when there are no extras and no current task. The page
     * then sees "", and the attachment lookups run with a null task.
     */
    private String taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Lock orientation to portrait for consistent UI
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(omd.android.R.layout.activity_rfid_scan);
        
        // Get passed parameters
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getString with a default gives "" when a key is missing. With no extras at all, both
            // fields stay null.
            scanCategoryValue = extras.getString(SCAN_CATEGORY_VALUE, "");
            taskId = extras.getString("taskId", "");
        }
        
        // If no task ID passed, try to get the current task
        if (taskId == null || taskId.isEmpty()) {
            // Reached when the extra is missing or empty.
            TaskEntry currentTask = TaskDataManager.getCurrentTask(this);
            if (currentTask != null) {
                taskId = currentTask.getId();
                Log.d(TAG, "Using current task ID: " + taskId);
            } else {
                Log.e(TAG, "No task ID available - cannot save scan codes!");
            }
        }
        
        // Hide the action bar for full screen experience
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        
        webView = findViewById(omd.android.R.id.rfidScanWebView);
        
        // Enable remote debugging in debuggable builds only
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        
        // Make WebView fit to screen properly
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // The bundled page and its scripts are read fresh on each load instead of from the WebView
        // cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        // Set text zoom to ensure proper scaling
        webSettings.setTextZoom(100);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        
        // Set user agent to identify the app
        String userAgent = webSettings.getUserAgentString();
        // The " AndroidApp" suffix lets the page detect this host from navigator.userAgent.
        webSettings.setUserAgentString(userAgent + " AndroidApp");
        
        // Block mixed content
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        
        // Add JavaScript interface
        webView.addJavascriptInterface(new RfidScanJSBridge(this), "Android");
        
        // Set WebViewClient to handle page loading
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "WebView loading: " + url);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                
                // Ensure viewport is properly configured
                String viewportScript = 
                    "(function() {" +
                    "  var meta = document.querySelector('meta[name=viewport]');" +
                    "  if (meta) {" +
                    "    var content = meta.getAttribute('content') || '';" +
                    "    if (content.indexOf('user-scalable') === -1) content += (content ? ', ' : '') + 'user-scalable=no';" +
                    "    if (content.indexOf('maximum-scale') === -1) content += (content ? ', ' : '') + 'maximum-scale=1.0';" +
                    "    if (content.indexOf('initial-scale') === -1) content += (content ? ', ' : '') + 'initial-scale=1.0';" +
                    "    if (content.indexOf('width=') === -1) content = 'width=device-width, ' + content;" +
                    "    meta.setAttribute('content', content);" +
                    "  }" +
                    "})()";
                // Changes an existing viewport meta tag only, adding whatever settings are
                // missing. With empty content the result is "width=device-width, user-scalable=no,
                // maximum-scale=1.0, initial-scale=1.0". With "width=320" it becomes "width=320,
                // user-scalable=no, maximum-scale=1.0, initial-scale=1.0". A page with no viewport
                // tag is left as it is.
                view.evaluateJavascript(viewportScript, null);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "WebView error: " + errorCode + " - " + description + " for URL: " + failingUrl);
            }
        });
        
        // Set WebChromeClient to handle console messages
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String message = consoleMessage.message();
                String source = consoleMessage.sourceId();
                int lineNumber = consoleMessage.lineNumber();
                String level = consoleMessage.messageLevel().name();
                
                Log.d(TAG, "[WebView " + level + "] " + message + " -- From line " + lineNumber + " of " + source);
                // Returning true marks the message as handled, so it appears in the log only
                // through the line above.
                return true;
            }
            
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d(TAG, "WebView loading progress: " + newProgress + "%");
            }
        });
        
        // Load the RFID scan page
        webView.loadUrl("file:///android_asset/www/index.html#/rfid-scan");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }
    
    @Override
    protected void onPause() {
        if (webView != null) {
            // Pauses page timers and processing before the activity itself pauses.
            webView.onPause();
        }
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Releases the WebView and its bridge before the activity is torn down.
            webView.destroy();
        }
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // Pass back press to WebView if it can handle it
        webView.evaluateJavascript(
            "(function() { " +
            "  if (window.handleBackPress) { " +
            "    return window.handleBackPress(); " +
            "  } " +
            "  return false; " +
            "})()", 
            value -> {
                // evaluateJavascript hands back the script's value JSON-encoded, so only a
                // JavaScript true arrives as "true". A false or missing handleBackPress falls back
                // to the default back behaviour.
                if (value == null || !value.equals("true")) {
                    // If WebView didn't handle the back press, call super
                    super.onBackPressed();
                } else {
                    Log.d(TAG, "WebView handled back press");
                }
            }
        );
    }
    
    /**
     * JavaScript bridge for the RFID scan activity
     */
    public class RfidScanJSBridge {
        /**
         * Used for the activity result, finishing and the application context. The other state is
         * read from the enclosing activity.
         */
        private Activity activity;
        
        public RfidScanJSBridge(Activity activity) {
            this.activity = activity;
        }
        
        @JavascriptInterface
        public String getScanCategoryValue() {
            // Never null, so the page always gets a string.
            return scanCategoryValue != null ? scanCategoryValue : "";
        }
        
        @JavascriptInterface
        public String getCurrentGeocode() {
            try {
                Geocode geocode = LocationUpdateManager.getGeocode(activity.getApplicationContext());
                // On a null geocode or any exception the page gets "0_0_0_0", the same fallback
                // buildXmlFromCodes writes.
                return geocode != null ? geocode.toString(true, false, true) : "0_0_0_0";
            } catch (Exception e) {
                Log.e(TAG, "Error getting current geocode", e);
                return "0_0_0_0";
            }
        }
        
        @JavascriptInterface
        public String getTaskId() {
            return taskId != null ? taskId : "";
        }
        
        @JavascriptInterface
        public void finishActivity(String scannedCodesJson) {
            // Get scanned codes from WebView and return them
            Intent resultIntent = new Intent();
            
            // A null or empty argument means the page sent no codes, so the result is a cancel.
            if (scannedCodesJson != null && !scannedCodesJson.isEmpty()) {
                try {
                    // The array is parsed only to count it. The original JSON text is passed on
                    // unchanged, so '["A","B"]' gives scannedCodes '["A","B"]' and scanCount 2.
                    JSONArray codes = new JSONArray(scannedCodesJson);
                    resultIntent.putExtra("scannedCodes", scannedCodesJson);
                    resultIntent.putExtra("scanCount", codes.length());
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing scanned codes", e);
                    // Malformed JSON cancels the activity instead of returning a partial list.
                    activity.setResult(Activity.RESULT_CANCELED);
                }
            } else {
                activity.setResult(Activity.RESULT_CANCELED);
            }
            
            // Runs in every branch, so the page cannot stay open after this call.
            activity.finish();
        }
        
        @JavascriptInterface
        public void cancelActivity() {
            Log.d(TAG, "cancelActivity called");
            // Gives the same cancel result as an empty finishActivity call.
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
        
        @JavascriptInterface
        public int getMaxQuantity() {
            // The total comes from the current task and its collection, not from the taskId field.
            // Any exception gives 0.
            try {
                Context appContext = activity.getApplicationContext();
                TaskEntry currentTask = TaskDataManager.getCurrentTask(appContext);
                if (currentTask == null) {
                    Log.w(TAG, "No current task found");
                    return 0;
                }
                
                // Get task IDs for this collection
                List<String> taskIds = new ArrayList<>();
                // When the task belongs to a collection, planned attachments of all its tasks
                // count toward the total.
                String collectionId = TaskDataManager.getCollectionId(appContext, currentTask);
                if (Common.isNotEmpty(collectionId)) {
                    Vector<String> collectionTaskIds = TaskDataManager.getCollectionTaskIds(appContext, collectionId);
                    if (collectionTaskIds != null && !collectionTaskIds.isEmpty()) {
                        taskIds.addAll(collectionTaskIds);
                    }
                }
                if (taskIds.isEmpty()) {
                    // With no collection, or an empty one, only the current task is used.
                    taskIds.add(currentTask.getId());
                }
                
                // Get planned attachments
                List<TaskAttachmentEntry> attachments = AttachmentDataManager.getItemsPlanned(
                    appContext, taskIds, false, false, null, false, null);
                
                // No planned attachments means there is nothing to scan, so the maximum is 0.
                if (attachments == null || attachments.isEmpty()) {
                    return 0;
                }
                
                // Sum up quantities from attachments that have scanCount widget
                int totalQuantity = 0;
                int attachmentIndex = 0;
                // Only attachments whose processFlow names a MobileUI with a 'scanCount' widget
                // option add to the total. Example: planned quantity 5.0, Q1 "planned", Q2 "2" and
                // no Q3 gives 5 + 2 = 7 for that attachment.
                for (TaskAttachmentEntry attachment : attachments) {
                    attachmentIndex++;
                    String processFlow = attachment.getProcessFlow();
                    float quantity = attachment.getQuantity();
                    String content = attachment.getContent();
                    String originalExtra = attachment.getExtra();
                    
                    Log.d(TAG, "Attachment " + attachmentIndex + ": processFlow=" + processFlow 
                          + ", quantity=" + quantity + ", content=" + content);
                    
                    // Check if this processFlow has a widget with option 'scanCount'
                    boolean hasScanCount = Common.isNotEmpty(processFlow) 
                        ? hasScanCountWidget(appContext, processFlow) 
                        : false;
                    
                    if (hasScanCount) {
                        // Read Q1, Q2, Q3 widgets and sum their evaluated values
                        int qTotal = 0;
                        Cursor cursor = null;
                        try {
                            // Looks up the default values of the Q1 to Q3 widgets in the MobileUI
                            // named by this attachment's processFlow. Each value is evaluated
                            // against this attachment's quantity and extra.
                            cursor = DBHelper.getInstance(appContext).getReadableDatabase()
                                .rawQuery("select w.name, w.defaultValue from Widget w " +
                                         "join MobileUI m on w.mobileUI = m.id " +
                                         "where m.name = ? and w.name in ('Q1', 'Q2', 'Q3') " +
                                         "order by w.sortValue", 
                                         new String[]{processFlow});
                            
                            while (cursor.moveToNext()) {
                                String qWidgetName = cursor.getString(0);
                                String qWidgetDefaultValue = cursor.getString(1);
                                int qValue = evaluateStandardValue(qWidgetDefaultValue, quantity, originalExtra);
                                qTotal += qValue;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error reading Q widgets", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        
                        // The exception is caught inside the loop, so if reading fails partway,
                        // the Q values summed so far still count.
                        totalQuantity += qTotal;
                    }
                }
                
                return totalQuantity;
            } catch (Exception e) {
                Log.e(TAG, "Error getting max quantity", e);
                return 0;
            }
        }
        
        @JavascriptInterface
        public String getExistingCodes() {
            try {
                // Get the scan code attachment for this task
                TaskAttachmentEntry scanAttachment = getScanCodeAttachment(RfidScanActivity.this, taskId);
                
                if (scanAttachment == null) {
                    // No attachment exists yet, return empty array
                    return "[]";
                }
                
                String xmlContent = scanAttachment.getExtra();
                if (xmlContent == null || xmlContent.isEmpty()) {
                    return "[]";
                }
                
                // Parse the XML and convert to JSON array
                JSONArray codesArray = new JSONArray();
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // The stored extra is parsed as UTF-8 XML, as written by buildXmlFromCodes.
                Document doc = dBuilder.parse(new ByteArrayInputStream(xmlContent.getBytes("UTF-8")));
                
                // Parse Scan elements from XML: <Scan code="..." createdOn="..." geocode="..." type="RFID"/>
                NodeList scanList = doc.getElementsByTagName("Scan");
                // getElementsByTagName finds Scan elements at any depth, in document order. A Scan
                // element without a code is skipped, and any other missing attribute comes through
                // as an empty string.
                for (int i = 0; i < scanList.getLength(); i++) {
                    Element scanElement = (Element) scanList.item(i);
                    String code = scanElement.getAttribute("code");
                    if (code != null && !code.isEmpty()) {
                        JSONObject codeObj = new JSONObject();
                        codeObj.put("code", code);
                        codeObj.put("scannedAt", scanElement.getAttribute("createdOn"));
                        codeObj.put("geocode", scanElement.getAttribute("geocode"));
                        codesArray.put(codeObj);
                    }
                }
                
                // Each entry has the keys code, scannedAt and geocode, the same keys
                // buildXmlFromCodes reads back on save.
                return codesArray.toString();
            } catch (Exception e) {
                Log.e(TAG, "Error getting existing codes", e);
                return "[]";
            }
        }
        
        @JavascriptInterface
        public boolean saveAllScannedCodes(String codesJson) {
            try {
                // The page sends its full list, and the stored XML is replaced, not appended to.
                // Invalid JSON throws here, returns false and leaves the stored codes unchanged.
                JSONArray codesArray = new JSONArray(codesJson);
                
                // Get or create the TaskAttachment with subType "scancode"
                TaskAttachmentEntry scanAttachment = getScanCodeAttachment(RfidScanActivity.this, taskId);
                if (scanAttachment == null) {
                    // If creation fails this stays null. The getId call below then throws, and the
                    // save reports false.
                    scanAttachment = createScanCodeAttachment(RfidScanActivity.this, taskId);
                }
                
                // Build XML from the scanned codes array
                // Format: <Data><Scan code="..." createdOn="..." geocode="..." type="RFID"/></Data>
                String xml = buildXmlFromCodes(RfidScanActivity.this, codesArray);
                
                // Update the TaskAttachment with all codes at once
                ContentValues values = new ContentValues();
                values.put("extra", xml);
                // Only the extra column is updated, in a single write for all codes.
                AttachmentDataManager.updateAttachment(RfidScanActivity.this, scanAttachment.getId(), values);
                
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Error saving scanned codes", e);
                return false;
            }
        }
        
        // ====================================
        // Helper Methods
        // ====================================
        
        /**
         * Get the scan code attachment for a task, if it exists
         */
        private TaskAttachmentEntry getScanCodeAttachment(Context context, String taskId) {
            try {
                String sql = "select * from TaskAttachment ta where ta.task = ? and ta.subType = ?";
                // Matches on task and subType only. If several rows match, the first one returned
                // is used.
                List<TaskAttachmentEntry> attachments = AttachmentDataManager.loadEntries(context, sql, 
                    new String[] { taskId, "scancode" });
                
                if (attachments != null && !attachments.isEmpty()) {
                    return attachments.get(0);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting scan code attachment", e);
            }
            return null;
        }
        
        /**
         * Create a new scan code attachment for a task
         */
        private TaskAttachmentEntry createScanCodeAttachment(Context context, String taskId) {
            try {
                ContentValues values = new ContentValues();
                values.put("task", taskId);
                values.put("attachmentType", 1);
                values.put("subType", "scancode");
                // Starts with an empty Data root, so a read before the first save parses to an
                // empty list rather than failing.
                values.put("extra", "<Data></Data>");
                
                String id = AttachmentDataManager.createAttachment(context, values, false);
                // The row is read back through the same query to get a full entry, including its
                // id for the update.
                if (id != null && !id.isEmpty()) {
                    // Reload the created attachment
                    return getScanCodeAttachment(context, taskId);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error creating scan code attachment", e);
            }
            return null;
        }
        
        /**
         * Build XML from the scanned codes array
         */
        private String buildXmlFromCodes(Context context, JSONArray codesArray) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.newDocument();
                
                // Data is the root and each code becomes one Scan child. getExistingCodes reads
                // this same layout.
                Element rootElement = doc.createElement("Data");
                doc.appendChild(rootElement);
                
                // Get current geocode and timestamp
                Geocode geocode = LocationUpdateManager.getGeocode(context);
                String geocodeStr = geocode != null ? geocode.toString(true, false, true) : "0_0_0_0";
                // Read once per save, so every code without its own scannedAt or geocode gets the
                // same save-time value and location.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                
                for (int i = 0; i < codesArray.length(); i++) {
                    String code;
                    String scannedAt = timestamp;
                    String scanGeocode = geocodeStr;
                    
                    // Handle both JSONObject and plain String elements
                    Object item = codesArray.get(i);
                    if (item instanceof JSONObject) {
                        // Object with code, scannedAt, and geocode properties
                        JSONObject codeObj = (JSONObject) item;
                        code = codeObj.getString("code");
                        // An empty or missing scannedAt or geocode falls back to the save-time
                        // value. A missing code throws, and the whole save fails without
                        // changing the stored codes.
                        scannedAt = codeObj.optString("scannedAt", "");
                        if (scannedAt.isEmpty()) scannedAt = timestamp;
                        scanGeocode = codeObj.optString("geocode", "");
                        if (scanGeocode.isEmpty()) scanGeocode = geocodeStr;
                    } else {
                        // It's a plain string
                        code = item.toString();
                    }
                    
                    Element codeElement = doc.createElement("Scan");
                    codeElement.setAttribute("code", code);
                    codeElement.setAttribute("createdOn", scannedAt);
                    codeElement.setAttribute("geocode", scanGeocode);
                    // Every stored scan is tagged as RFID, whatever type the page sent.
                    codeElement.setAttribute("type", "RFID");
                    rootElement.appendChild(codeElement);
                }
                
                // documentToString gives "" if serialising fails. That empty value is still
                // stored, and getExistingCodes then reads it as no codes.
                return documentToString(doc);
            } catch (Exception e) {
                Log.e(TAG, "Error building XML from codes", e);
                // On any failure nothing is stored. The caller catches this and reports the save
                // as failed.
                throw new RuntimeException(e);
            }
        }
        
        /**
         * Convert XML document to string
         */
        private String documentToString(Document doc) {
            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                // Without the declaration the stored string starts directly with <Data>.
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
                return writer.getBuffer().toString();
            } catch (Exception e) {
                Log.e(TAG, "Error converting document to string", e);
                return "";
            }
        }
        
        /**
         * Check if a processFlow has a 'scanCount' widget option
         */
        private boolean hasScanCountWidget(Context context, String processFlow) {
            try {
                String sql = "select 1 from Widget w " +
                             "join MobileUI m on w.mobileUI = m.id " +
                             "join WidgetOption wo on wo.widget = w.id " +
                             "where m.name = ? and wo.value = 'scanCount' " +
                             "limit 1";
                // Looks for at least one widget in the processFlow's MobileUI with an option
                // valued 'scanCount'. An error counts as no such widget, so the attachment is left
                // out of the maximum.
                return WidgetDataManager.getBooleanWidgetProperty(context, sql, new String[]{processFlow});
            } catch (Exception e) {
                Log.e(TAG, "Error checking scanCount widget for processFlow: " + processFlow, e);
                return false;
            }
        }
        
        /**
         * Evaluate a widget value (can be 'planned', a literal number, or an XPath expression)
         */
        private int evaluateStandardValue(String widgetValue, float plannedQuantity, String originalCode) {
            // Checks are tried in order: empty, the keyword "planned", an integer literal, and
            // finally an XPath expression against the attachment's extra XML. Each dead end gives
            // 0.
            if (widgetValue == null || widgetValue.isEmpty()) {
                return 0;
            }
            
            // If value is 'planned', return the planned quantity
            if ("planned".equalsIgnoreCase(widgetValue)) {
                // The cast truncates, so a planned quantity of 5.9 counts as 5.
                return (int) plannedQuantity;
            }
            
            // Try as a literal number first
            try {
                // Signed literals parse too, so "-2" lowers the total by 2.
                return Integer.parseInt(widgetValue);
            } catch (NumberFormatException e) {
                // Not a number, try as XPath expression
                if (originalCode != null && !originalCode.isEmpty()) {
                    try {
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        Document xmlDoc = dBuilder.parse(
                            new ByteArrayInputStream(originalCode.getBytes("UTF-8")));
                        
                        XPathFactory xpathFactory = XPathFactory.newInstance();
                        XPath xpath = xpathFactory.newXPath();
                        // Gives the string value of the expression. For example, "count(//Item)"
                        // on an extra with three Item elements gives "3", which becomes 3. Results
                        // such as "2.5" are not integers and count as 0.
                        String resultStr = xpath.evaluate(widgetValue, xmlDoc);
                        
                        if (resultStr != null && !resultStr.isEmpty()) {
                            try {
                                return Integer.parseInt(resultStr);
                            } catch (NumberFormatException e2) {
                                Log.w(TAG, "XPath result is not a number: " + resultStr);
                                return 0;
                            }
                        }
                    } catch (Exception e2) {
                        Log.w(TAG, "Error evaluating XPath '" + widgetValue + "'", e2);
                    }
                }
            }
            
            // Also reached when the extra is missing, the XPath result is empty, or evaluation
            // throws.
            return 0;
        }
    }
}
