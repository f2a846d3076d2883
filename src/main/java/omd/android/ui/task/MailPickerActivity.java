/*
 * Lets the user build the list of e-mail recipients and returns it to the caller. When the
 * "addCustomerRecipient" extra is true, the list starts with the current task's
 * semicolon-separated addresses. Otherwise it starts empty. The user adds addresses through the
 * text field and removes them by swiping a row. OK validates every address and returns the list in
 * the "emails" extra with RESULT_OK, while Back returns RESULT_CANCELED. The emails list and
 * adapter are created in populateList at the end of onCreate, and the add and swipe handlers
 * modify that same list.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import omd.android.R;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;

public class MailPickerActivity extends Activity {

    private static final String TAG = "omd.android.ui.task.MailPickerActivity";
    /**
     * Request codes other screens can use when starting activities for a result; this class does
     * not read them itself.
     */
    public static final int SIGNATURE_REQUEST_CODE = 0xE001;
    public static final int SERVICE_REPORT_REQUEST_CODE = 0xD311;
    public static final int CUSTOMER_EMAIL_REQUEST_CODE = 0xF311;

    RecyclerView customerEmailList;
    Button addEmailButton;
    EditText addEmailEditText;
    CustomerEmailAdapter adapter;
    ArrayList<String> emails;
    TaskEntry entry = null;
    boolean addCustomerRecipients = false;


    /**
     * Accepts any text with at least one character, then "@", then at least one character. For
     * example, "a@b" matches and "ab" does not.
     */
    private final static String regex = "^(.+)@(.+)$";


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are told apart later by their titles, so this literal must match the check in
        // onOptionsItemSelected.
        MenuItem backMenuItem = menu.add("Back");
        {
            backMenuItem.setIcon(R.drawable.delete);
            backMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        MenuItem okMenuItem = menu.add(getResources().getString(R.string.okButton));
        {
            okMenuItem.setIcon(R.drawable.check36);
            okMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_email);
        Bundle b = getIntent().getExtras();
        String title = b.getString("title");
        setTitle(title);
        // The title and flag come from the launching intent's extras, which must be present.
        addCustomerRecipients = b.getBoolean("addCustomerRecipient");
        entry = TaskDataManager.getCurrentTask(this);
        customerEmailList = findViewById(R.id.customer_email_list);
        customerEmailList.setLayoutManager(new GridLayoutManager(this, 1));
        // Swiping left or right deletes the swiped row; dragging to reorder is disabled because
        // onMove always refuses.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                // Removes by the row's adapter position, which lines up with the list index
                // because the adapter is built directly on emails.
                emails.remove(position);
                adapter.notifyDataSetChanged();
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(customerEmailList);

        addEmailEditText = findViewById(R.id.add_email_edit_text);
        addEmailButton = findViewById(R.id.add_email_button);
        addEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = addEmailEditText.getText().toString();
                // Empty input is silently ignored. Duplicates are found by exact string equality,
                // so a copy that differs only in case or spacing is still added. The address
                // format is checked only when OK is pressed.
                if (!email.isEmpty()) {
                    if (!emails.contains(email)) {
                        emails.add(email);
                        adapter.notifyDataSetChanged();
                        addEmailEditText.setText("");
                    } else {
                        String errorMessage = getResources().getString(R.string.emailAlreadyAdded);
                        Toast.makeText(MailPickerActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        populateList();
    }

    @Override
    public void onBackPressed() {
        // The hardware back key is swallowed, so the screen can only be left through the Back or
        // OK menu items.
        return; //Do nothing.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The OK item is recognised by comparing its title with the same string resource used when
        // it was created.
        if (getResources().getString(R.string.okButton).contentEquals(item.getTitle())) {
            if (validateEmails()) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("emails", emails);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else if ("Back".contentEquals(item.getTitle())) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return true;
    }

    private void populateList() {
        if (addCustomerRecipients) {
            String customerEmails = entry.getEmail();
            emails = new ArrayList<>(Arrays.asList(customerEmails.split("\\s*;\\s*")));
        } else {
            emails = new ArrayList<>();
        }

        emails.removeAll(Arrays.asList("", null));
        adapter = new CustomerEmailAdapter(emails);
        customerEmailList.setAdapter(adapter);
    }


    /**
     * An empty list counts as valid. Checking stops at the first address that fails, which shows a
     * single toast, and the result is then false.
     */
    private boolean validateEmails() {
        boolean isValid = true;
        if (!emails.isEmpty()) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher;
            for (int i = 0; i < emails.size(); i++) {
                matcher = pattern.matcher(emails.get(i));
                isValid = matcher.matches();
                if (!isValid) {
                    Toast.makeText(
                            this,
                            R.string.invalidEmailAddress,
                            Toast.LENGTH_LONG
                    ).show();
                    break;
                }
            }
        }

        return isValid;
    }
}
