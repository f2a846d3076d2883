/*
 * Shows a list of email address strings in a RecyclerView, one inflated custom_email_row per
 * entry, bound to its customerEmail text view. The adapter holds the caller's list itself, so
 * edits to it appear only after the caller notifies the adapter.
 */
package omd.android.ui.task;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import omd.android.R;

/**
 * One custom_email_row per address of the caller's list; the caller changes the list and calls
 * notifyDataSetChanged.
 */
public class CustomerEmailAdapter extends RecyclerView.Adapter<CustomerEmailAdapter.ViewHolder> {

	/**
	 * This is the caller's own list, not a copy; position indexes into it directly.
	 */
	private final List<String> emails;

	public CustomerEmailAdapter(List<String> emails) {
		this.emails = emails;
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView email;

		ViewHolder(View view) {
			super(view);
			email = view.findViewById(R.id.customerEmail);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing false leaves attaching to the RecyclerView, while the parent still supplies the
		// row's layout parameters.
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_email_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.email.setText(emails.get(position));
	}

	@Override
	public int getItemCount() {
		return emails.size();
	}
}
