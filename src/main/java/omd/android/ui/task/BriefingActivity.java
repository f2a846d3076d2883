/*
 * Shows a briefing for the current task. The task's extra data is transformed with the XSL
 * template named by the "briefingTemplate" preference, and the resulting HTML is loaded into a
 * WebView. When started with "confirmation" true, an OK menu item is offered. OK returns the
 * "saveMilage" and "rebookDate" extras to the caller unchanged. The screen is built in both
 * onCreate and onResume, each time after a 300 ms delay on the main looper.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import javax.xml.transform.Transformer;

import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.ui.Debouncer;
import omd.android.ui.ViewBinder;
import omd.android.util.Common;

public class BriefingActivity extends Activity {

    public final static int BRIEFING_REQUEST_CODE = 0xf005;

    static final String TAG = "omd.android.ui.task.BriefingActivity";

    private WebView extraWebView;
    private TaskEntry entry;
    private MenuItem menuItem;
    private boolean confirmation;
    private String saveMilage;
    private long rebookDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.briefing);
        confirmation = getIntent().getBooleanExtra("confirmation", false);
        saveMilage = getIntent().getStringExtra("saveMilage");
        // Defaults to 0 when the caller passes no date. The value is only passed back on OK.
        rebookDate = getIntent().getLongExtra("rebookDate", 0);

        // Read once here, so each rebuild in onResume shows the same task.
        entry = TaskDataManager.getCurrentTask(BriefingActivity.this);

        buildScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(confirmation) {
            MenuItem okItem = menu.add(getResources().getString(R.string.okButton));
            okItem.setIcon(R.drawable.check36);
            okItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            menuItem = menu.getItem(0);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(Debouncer.getSingleDebouncer().start()) {
            String textOK = getResources().getString(R.string.okButton);
            // Without confirmation no OK item exists, so this never sets a result.
            if (textOK.equals(item.getTitle().toString())) {
                Intent intent = new Intent();
                intent.putExtra("saveMilage", saveMilage);
                intent.putExtra("rebookDate", rebookDate);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        buildScreen();
    }

    protected void buildScreen(){
        // Posted to the main looper because displayExtra touches views. Since onCreate is followed
        // by onResume, two builds are queued on first start.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                displayExtra(BriefingActivity.this);
            }
        }, 300);
    }

    private void displayExtra(Context ctx) {
        // The view lookup is cached after the first display.
        if(extraWebView == null) {
            extraWebView = (WebView) findViewById(R.id.briefingExtra);
        }
        Transformer transformer = Common.getXSL(ctx, FlowPreferenceManager.getStringValue(ctx, "briefingTemplate", ""));

        String result = Common.getTransformationResult(entry.getExtra(ctx), transformer);

        // An empty transformation result hides the WebView.
        ViewBinder.setHTMLContent(extraWebView, result);
    }
}
