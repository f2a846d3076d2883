/*
 * Calls the JavaScript bridges of the RFID and counter scan screens directly and checks the page
 * route each screen's WebView loads. setUp binds a built CommunicationService, inserts task 7 and
 * makes it the current task. Each test then builds its activity and fetches the bridge object
 * registered under "Android". The counter test passes the scan screen's result back into
 * ChangeQuantities, where the returned codes set the counter and its stored count.
 */
package omd.android.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;


import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import omd.android.R;
import omd.android.communication.CommunicationService;
import omd.android.db.DBHelper;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.ui.task.ChangeQuantities;
import omd.android.ui.widgets.Counter;
import omd.android.ui.widgets.CounterScanActivity;

/**
 * The two scan screens load the scan page; Robolectric runs no page script, so each test calls
 * the bridge as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanPageBridgeTest {

    /**
     * The application serves as the context for the database, the preferences and every intent
     * here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // creating the database refreshes through the bound CommunicationService
        ServiceController<CommunicationService> service = Robolectric.buildService(CommunicationService.class);
        // Any bindService for CommunicationService from the application receives this service
        // instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommunicationService.class),
                service.get().onBind(null));
        // Runs the service's onCreate before the database is opened.
        service.create();
        SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
        // A row with only id and configuration is enough for getTaskEntry to build the current
        // task.
        db.execSQL("insert into Task (id, configuration) values (7, 1)");
        TaskDataManager.clearCurrentTask();
        TaskDataManager.setCurrentTask(app, TaskDataManager.getTaskEntry(app, "7"));
    }

    private static Object bridge(Activity activity, int webViewId) {
        // Returns the object the activity added under the name "Android"; callers cast it to that
        // screen's bridge class.
        return shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface("Android");
    }

    @Test
    public void rfidScanSavesCodesIntoTheTaskScanAttachment() throws Exception {
        RfidScanActivity activity = Robolectric.buildActivity(RfidScanActivity.class,
                new Intent(app, RfidScanActivity.class).putExtra("taskId", "7")).setup().get();
        // The route after "#" selects the RFID page within the shared index.html.
        assertEquals("file:///android_asset/www/index.html#/rfid-scan",
                shadowOf((WebView) activity.findViewById(R.id.rfidScanWebView)).getLastLoadedUrl());
        // open throws IOException when the asset is missing, which fails the test.
        app.getAssets().open("www/index.html").close();
        RfidScanActivity.RfidScanJSBridge bridge = (RfidScanActivity.RfidScanJSBridge) bridge(activity, R.id.rfidScanWebView);

        // One entry is an object with code, scannedAt and geocode, the other a bare string; both
        // are stored, and the bare string comes back as an object with a code field.
        String codes = "[{\"code\":\"E200-1\",\"scannedAt\":\"\",\"geocode\":\"\"},\"E200-2\"]";
        assertTrue(bridge.saveAllScannedCodes(codes));
        JSONArray stored = new JSONArray(bridge.getExistingCodes());
        assertEquals(2, stored.length());
        assertEquals("E200-2", stored.getJSONObject(1).getString("code"));

        // Finishing with the two codes sets scanCount to 2 in the result intent.
        bridge.finishActivity(codes);
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("scanCount", 0));
    }

    @Test
    public void counterScanCodesAreCountedIntoTheCounterByChangeQuantities() throws Exception {
        SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
        // The form 'PF' has an integer widget 'count' whose option is 'scan'; the attachment's
        // processFlow 'PF' ties it to this form.
        db.execSQL("insert into MobileUI (id, configuration, name) values (1, 1, 'PF')");
        db.execSQL("insert into Widget (id, mobileUI, name, widgetType, sortValue, prompt) values (1, 1, 'count', 'integer', 1, 'Count')");
        db.execSQL("insert into WidgetOption (id, widget, value) values (1, 1, 'scan')");
        // Quantity is 3, and localExtra already holds one Scan code "A" under the count widget.
        db.execSQL("insert into TaskAttachment (id, task, attachmentType, subType, processFlow, quantity, content, reference, localExtra)"
                + " values (1, 7, 6, 'itemsPlanned', 'PF', '3', 'Bolt', 'B-1', ?)",
                new Object[] {"<Data><Details name=\"count\"><Scan code=\"A\"/></Details></Data>"});
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("barcodeScanner", "keyboard").commit();
        ChangeQuantities quantities = Robolectric.buildActivity(ChangeQuantities.class,
                new Intent(app, ChangeQuantities.class).putExtra("taskAttachmentId", "1")).setup().get();
        Counter counter = (Counter) quantities.findWidget("count");

        // The counter's scanButton starts CounterScanActivity for a result with request code 1001.
        counter.findViewWithTag("scanButton").performClick();
        ShadowActivity.IntentForResult started = shadowOf(quantities).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        CounterScanActivity scan = Robolectric.buildActivity(CounterScanActivity.class, started.intent).setup().get();
        // The product description comes from the attachment's content "Bolt".
        assertEquals("Bolt", ((TextView) scan.findViewById(R.id.csProductDescription)).getText().toString());
        CounterScanActivity.CounterScanJSBridge bridge = (CounterScanActivity.CounterScanJSBridge) bridge(scan, R.id.counterScanWebView);
        // The codes already stored in localExtra are offered to the page.
        assertEquals("[\"A\"]", bridge.getExistingCodes());

        // Two codes are accepted here; the result is then handed back to ChangeQuantities as the
        // system would.
        assertTrue(bridge.finishActivity("[\"A\",\"B\"]"));
        shadowOf(quantities).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The counter takes the code count, 2, not the quantity 3, and the same count is stored in
        // localExtra.
        assertEquals("2", counter.getValue());
        assertEquals(2, AttachmentDataManager.loadEntries(app, "select * from TaskAttachment where id = 1", null)
                .get(0).getCurrentCountFromLocalExtra(app, "count"));
    }

    @Test
    public void counterScanBridgeRefusesCodesPastTheMaximumQuantity() {
        CounterScanActivity scan = Robolectric.buildActivity(CounterScanActivity.class,
                new Intent(app, CounterScanActivity.class).putExtra("maxQuantity", 1)).setup().get();
        assertEquals("file:///android_asset/www/index.html#/counter-scan",
                shadowOf((WebView) scan.findViewById(R.id.counterScanWebView)).getLastLoadedUrl());
        CounterScanActivity.CounterScanJSBridge bridge = (CounterScanActivity.CounterScanJSBridge) bridge(scan, R.id.counterScanWebView);

        // Two codes exceed the maximum, so finishActivity answers false and the screen stays open.
        assertFalse(bridge.finishActivity("[\"A\",\"B\"]"));
        assertFalse(scan.isFinishing());
    }
}
