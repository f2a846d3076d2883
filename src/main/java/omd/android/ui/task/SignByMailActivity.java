package omd.android.ui.task;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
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
import java.util.regex.Pattern;

import omd.android.R;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;

public class SignByMailActivity extends Activity {

	private static final String TAG = SignByMailActivity.class.getCanonicalName();

	private RecyclerView recyclerView;

	EditText emailEditText;
	private Button addEmailButton;
	ArrayList<String> emails;

	private TaskEntry task;

	CustomerEmailAdapter emailAdapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.customer_email);

		// Retrieve the current task
		task = TaskDataManager.getCurrentTask(this);

		// Get a handle to the RecyclerView.
		recyclerView = findViewById(R.id.customer_email_list);

		// Set layout manager to position the items
		recyclerView.setLayoutManager(new GridLayoutManager());

		// support removing rows when they are swiped
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				// remove swiped email from the list and refresh the adapter
				int position = viewHolder.getAdapterPosition();
				// The adapter position indexes the same list the adapter was built from, so
				// removing here and then refreshing keeps rows and data in step.
				emails.remove(position);
				emailAdapter.notifyDataSetChanged();
			}
		}).attachToRecyclerView(recyclerView);		// attach to recycler view

		// find handle to email edit (typing a new entry)
		emailEditText = findViewById(R.id.add_email_edit_text);

		// set click listener for add button
		addEmailButton = findViewById(R.id.add_email_button);
		addEmailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String newEmail = emailEditText.getText().toString();
				// Blank input is ignored, but the text is not trimmed or checked here; format is
				// only validated when OK is pressed.
				if (!newEmail.isEmpty()) {
					emails.add(newEmail);
					emailAdapter.notifyDataSetChanged();
					emailEditText.setText("");
				}
			}
		});

		String emailsString = task.getCustomerEmails();
		// The list is wrapped in a new ArrayList because Arrays.asList is fixed size, and the
		// swipe and add handlers must be able to remove and add entries.
		emails = new ArrayList<String>(Arrays.asList(emailsString.split("\\s*;\\s*")));
		String[] blankStrings = {"", null};
		// split on ";" with surrounding whitespace trimmed can yield empty entries (e.g. "a@x;
		// ;b@y" gives "a@x", "", "b@y"); these are dropped so they never show as rows or fail the
		// address check on save.
		emails.removeAll(Arrays.asList(blankStrings));

		emailAdapter = new CustomerEmailAdapter(emails);
		recyclerView.setAdapter(emailAdapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(this.getResources().getString(R.string.okButton));
		item.setIcon(R.drawable.check36);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	} // end onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu item is matched by its title, so this must stay the same string resource used
		// in onCreateOptionsMenu.
		if (this.getResources().getString(R.string.okButton).equals(item.getTitle())) {
			boolean okToSave = true;

			Toast message;

			// does the list have some values
			if (emails.size() > 0) {
				// check all emails are in the form xxx@xxx
				Pattern pattern = Pattern.compile("^(.+)@(.+)$");
				for (int i = 0; i < emails.size(); i++) {
					if (!pattern.matcher(emails.get(i)).matches()) {
						message = Toast.makeText(this, R.string.invalidEmailAddress, Toast.LENGTH_LONG);
						message.show();
						okToSave = false;
						break;
					}
				}
			} else {
				message = Toast.makeText(this, R.string.emailNotFound, Toast.LENGTH_SHORT);
				message.show();
				okToSave = false;
			}

			// at this point we know we have one or more emails and they appear formatted correctly
			// merge all emails into a ; delimited string and add a task attachment
			if (okToSave) {
				ContentValues attachmentValues = new ContentValues();
				attachmentValues.put("attachmentType", 4);
				attachmentValues.put("subType", "signByMail");
				// Emails are stored joined by ";" with no spaces, the same delimiter parsed in
				// onCreate.
				attachmentValues.put("format", String.join(";", emails));
				attachmentValues.put("task", task.getTaskId());
				try {
					// On failure the error is only shown and logged; the activity still finishes
					// with RESULT_OK below.
					AttachmentDataManager.createAttachment(this, attachmentValues, false, 0L, true);
				} catch (Exception e) {
					Log.d(TAG, "Could not create signByMail attachment!", e);
					message = Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT);
					message.show();
				}

				// finalise activity work
				setResult(RESULT_OK);
				finish();

			}

		}
		return true;
	}

}
