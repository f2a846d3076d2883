/*
 * Activity that lets the user type barcodes or pick one from the products attached to the current
 * and other tasks, and hands the result back with setResult. onCreate reads the request code from
 * the launching intent. The selectProduct button opens a dialog listing products built by
 * createProductList. In BARCODE_REQUEST_MAIN_CODE mode, picking a product appends its scan code to
 * the text field. In any other mode, picking returns code, scanCode and productCode at once. The
 * OK menu item returns the typed text, and the finished flag together with the Debouncer stop a
 * second submission.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import omd.android.R;
import omd.android.db.material.ProductDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.scan.BarcodeActivity;
import omd.android.ui.Debouncer;
import omd.android.util.Common;

public class BarcodeDialogActivity extends Activity {

    static final String TAG = BarcodeDialogActivity.class.getName();

    public final static int BARCODE_DIALOG_REQUEST_CODE = 59137;
    /**
     * Default request code, used when the launching intent has no "requestCode" extra.
     */
    public final static int EMPTY_BARCODE_DIALOG = 59393;

    /**
     * Request code of the caller. It chooses between appending and returning in the list click
     * handler and is echoed back as the "code" extra.
     */
    public int code;

    /**
     * Set while an OK submission is in progress. It is reset when the text is empty or when
     * another menu item is chosen.
     */
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_text);
        this.code = getRequestCode(getIntent());
        // Add a listener to select the origin of barcode.
        Button selectProduct = findViewById(R.id.selectProduct);
        selectProduct.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeDialogActivity.this) ;
                // The current task is added after the others. A null result is replaced by an
                // empty vector so the current task can still be queried.
                TaskEntry current = TaskDataManager.getCurrentTask(BarcodeDialogActivity.this);
                List<TaskEntry> tasks = TaskDataManager.getOtherTaskEntries(BarcodeDialogActivity.this, current);
                if(tasks == null)
                    tasks = new Vector<TaskEntry>(1);
                tasks.add(current);
                final ListView listView = createProductList(tasks);

                // attach the list view to a custom alert dialog
                builder.setView(listView);

                final Dialog dialog = builder.create();

                dialog.show();

                // The click listener is attached only when products exist. Otherwise the dialog is
                // closed right after showing, and a toast reports that there is no product.
                if(listView.getAdapter().getCount() > 0) {
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Looked up on the activity, not on the dialog, because the text field
                            // belongs to the activity layout.
                            TextView barcodeText = (TextView)findViewById(R.id.barcodeText);
                            // Each row is one of the HashMaps that getItemList filled, with keys
                            // such as "scanCode" and "code".
                            Map item = (Map) listView.getAdapter().getItem(position);
                            String scanCode = (String) item.get("scanCode");

                            // request code of the adhoc form item dialog
                            if (BarcodeDialogActivity.this.code == BarcodeActivity.BARCODE_REQUEST_MAIN_CODE) {

                                // case add an item to adhocForm, add scanCode to text, if exists.
                                if (Common.isNotEmpty(scanCode)) {
                                    // With text "A1" and scan code "B2", the field becomes "A1", a
                                    // line separator, then "B2". With empty text it becomes just
                                    // "B2".
                                    String text = barcodeText.getText().toString();
                                    // Existing text gets a line break before the new code. The
                                    // text and code are joined as they are.
                                    barcodeText.setText(text + (!Common.isEmpty(text) ? System.getProperty("line.separator") + scanCode : scanCode));
                                }
                                else {
                                    Toast.makeText(
                                            BarcodeDialogActivity.this,
                                            BarcodeDialogActivity.this.getResources().getString(R.string.barcodeNoScancodeProduct),
                                            Toast.LENGTH_SHORT).show();
                                }

                                // The dialog is closed whether or not a scan code was appended,
                                // leaving the user on the text screen.
                                dialog.dismiss();
                            } else {
                                // case search product table for product code
                                String code = (String) item.get("code");
                                // Returns straight from the list without the OK step. The caller
                                // gets its own request code back plus the product's scan code and
                                // product code.
                                Intent data = new Intent();
                                data.putExtra("code", BarcodeDialogActivity.this.code);
                                data.putExtra("scanCode", scanCode);
                                data.putExtra("productCode", code);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }
                    });
                }
                else {
                    dialog.dismiss();
                    Toast.makeText(BarcodeDialogActivity.this, getResources().getString(R.string.barcodeNoProduct), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only one item is added. onOptionsItemSelected recognizes it by its title text, not by an
        // id.
        MenuItem okItem = menu.add(getResources().getString(R.string.okButton));
        okItem.setIcon(R.drawable.check36);
        okItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps are ignored unless the shared Debouncer's start() returns true.
        if(Debouncer.getSingleDebouncer().start()) {
            if (!finished) {
                // Set before any work, so a second tap while the activity is finishing does
                // nothing.
                finished = true;
                String textOK = getResources().getString(R.string.okButton);
                EditText barcodeText = (EditText) findViewById(R.id.barcodeText);
                if (textOK.equals(item.getTitle().toString())) {
                    String barcode = barcodeText.getText().toString();
                    // An empty field vibrates and clears the flag so the user can retry. Unlike a
                    // list pick, this result has no productCode extra.
                    if (!Common.isEmpty(barcode)) {
                        Intent data = new Intent();
                        data.putExtra("code", code);
                        data.putExtra("scanCode", barcode);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        Common.vibrate(this);
                        finished = false;
                    }
                } else
                    finished = false;
            }
        }
        return true;
    }

    /**
     *
     * @param tasks to use for query of products
     * @return list view with the products of the given tasks
     */
    protected ListView createProductList(List<TaskEntry> tasks) {
        // Builds a filter on product code: codes referenced by TaskAttachment rows of type
        // itemsPlanned or material for the given tasks. There is one "?" per task, so three tasks
        // give "?, ?, ?", with param holding the three task ids in the same order.
        StringBuilder query = new StringBuilder();
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        String params = "";
        String[] param = new String[tasks.size()];
        for(int i = 0; i < tasks.size(); i++) {
            if(i == 0) params = "?";
            else params += ", ?";
            param[i] = tasks.get(i).getId();
        }
        query.append("p.code in (select ta.reference from ");
        query.append("TaskAttachment ta ");
        query.append("where ta.task in (" + params + ") and ta.subType in ('");
        query.append("itemsPlanned");
        query.append("', '" + "material");
        query.append("')" + ")");

        // Fills items in place with one map per matching product.
        ProductDataManager.getItemList(
                BarcodeDialogActivity.this,
                items,
                query.toString(),
                param
        );

        // create the adapter using the product items
        //as well as the layout information
        SimpleAdapter dataAdapter = new SimpleAdapter(
                BarcodeDialogActivity.this,
                items,
                R.layout.product_row,
                new String[] {"description", "scanCode", "price" },
                new int[] {R.id.productDescription, R.id.productScanCode, R.id.productPrice} );


        final ListView listView = new ListView(this);

        listView.setAdapter(dataAdapter);
        return listView;
    }

    /**
     * Returns the "requestCode" extra when present, otherwise EMPTY_BARCODE_DIALOG.
     */
    protected int getRequestCode(Intent intent) {
        int resultCode = EMPTY_BARCODE_DIALOG;
        if(intent.getExtras().containsKey("requestCode"))
            resultCode = intent.getExtras().getInt("requestCode");

        return resultCode;
    }
}
