package omd.android.ui.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import omd.android.databinding.ActivityCounterScanBinding;
import omd.android.util.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Scans the codes of one Counter widget on the scan page of RfidScanActivity, route
 * #/counter-scan. The result holds all codes of the counter, because ChangeQuantities replaces
 * the stored ones with them.
 */
public class CounterScanActivity extends Activity {

    private static final String TAG = CounterScanActivity.class.getName();

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityCounterScanBinding binding = ActivityCounterScanBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setTitle(getIntent().getStringExtra("title"));
        binding.csProductDescription.setText(getIntent().getStringExtra("productDescription"));
        binding.csReference.setText(getIntent().getStringExtra("reference"));

        webView = binding.counterScanWebView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // The page calls the bridge as window.Android. Only its @JavascriptInterface methods are
        // reachable.
        webView.addJavascriptInterface(new CounterScanJSBridge(), "Android");
        webView.loadUrl("file:///android_asset/www/index.html#/counter-scan");
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // As in RfidScanActivity: the page's handler answers "true" when it took the back press.
        webView.evaluateJavascript("(function() { return window.handleBackPress ? window.handleBackPress() : false; })()",
            value -> {
                if (!"true".equals(value)) {
                    // Refers to the activity's own onBackPressed.
                    super.onBackPressed();
                }
            });
    }

    /**
     * JavaScript bridge of the counter scan page. Codes travel as JSON arrays of strings.
     */
    public class CounterScanJSBridge {

        /**
         * The codes stored for the counter in the attachment's localExtra, under
         * /Data/Details[@name=counterName]/Scan (see TaskAttachmentEntry.replaceScannedCodesInLocalExtra).
         */
        @JavascriptInterface
        public String getExistingCodes() {
            JSONArray codes = new JSONArray();
            // With no localExtra in the intent, the page gets "[]".
            String localExtra = getIntent().getStringExtra("localExtra");
            try {
                if (Common.isNotEmpty(localExtra)) {
                    NodeList scans = Common.selectNodes(Common.parseXML(localExtra),
                            "/Data/Details[@name='" + getIntent().getStringExtra("counterName") + "']/Scan");
                    for (int i = 0; i < scans.getLength(); i++) {
                        codes.put(((Element) scans.item(i)).getAttribute("code"));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reading existing codes", e);
            }
            return codes.toString();
        }

        /**
         * 0 means no limit.
         */
        @JavascriptInterface
        public int getMaxQuantity() {
            // A missing extra gives 0, no limit.
            return getIntent().getIntExtra("maxQuantity", 0);
        }

        /**
         * Returns the codes with the counter name to the caller. More codes than the maximum
         * quantity are refused: false, and the activity stays open.
         */
        @JavascriptInterface
        public boolean finishActivity(String scannedCodesJson) {
            try {
                JSONArray codes = new JSONArray(scannedCodesJson);
                int max = getMaxQuantity();
                // With a maximum of 5, six codes are refused and five pass.
                if (max > 0 && codes.length() > max) {
                    return false;
                }
                String[] scannedCodes = new String[codes.length()];
                for (int i = 0; i < scannedCodes.length; i++) {
                    // getString turns non-string elements into text: 12 becomes "12".
                    scannedCodes[i] = codes.getString(i);
                }
                Intent result = new Intent();
                result.putExtra("scannedCodes", scannedCodes);
                // The counter name goes back with the codes so the caller knows which counter they
                // replace.
                result.putExtra("counterName", getIntent().getStringExtra("counterName"));
                setResult(RESULT_OK, result);
                finish();
                return true;
            } catch (JSONException e) {
                // Malformed JSON returns false, sets no result and leaves the activity open.
                Log.e(TAG, "Error parsing scanned codes", e);
                return false;
            }
        }

        @JavascriptInterface
        public void cancelActivity() {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
