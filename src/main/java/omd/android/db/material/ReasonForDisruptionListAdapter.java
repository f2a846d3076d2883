/*
 * Shows rows of a database cursor in a list, one inflated layout per row with name, value and
 * description text, hiding any text view whose column is empty. getView reuses a recycled view or
 * inflates a new one, then bindView moves the shared cursor to the row and fills the views.
 * getItem also moves the cursor, so the cursor's position is whatever the last call left. The
 * cursor is held but never closed here, so its owner must close it.
 */
package omd.android.db.material;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.Properties;

import omd.android.R;
import omd.android.util.Common;

public class ReasonForDisruptionListAdapter extends BaseAdapter implements Filterable {
	
	Cursor cursor;
	int layoutId;
	int descriptionColumnIndex;
	int nameColumnIndex;
	int valueColumnIndex;
	private LayoutInflater inflater;
	 
	public ReasonForDisruptionListAdapter(Context context, Cursor cursor, int layoutId) {
		inflater = LayoutInflater.from(context);
		this.cursor = cursor;
		this.layoutId = layoutId;
		// Column indices are looked up once, so the cursor passed in must keep these three columns
		// for the adapter's whole lifetime.
		descriptionColumnIndex = cursor.getColumnIndex("description");
		nameColumnIndex = cursor.getColumnIndex("name");
		valueColumnIndex = cursor.getColumnIndex("value");
	}
	
	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		cursor.moveToPosition(position);
		
		// Only non-empty columns become keys, so a row with a blank name yields Properties with no
		// "name" key rather than an empty string.
		Properties properties = new Properties();
		if (Common.isNotEmpty(cursor.getString(descriptionColumnIndex))) 
			properties.put("description", cursor.getString(descriptionColumnIndex));
		if (Common.isNotEmpty(cursor.getString(nameColumnIndex))) 
			properties.put("name", cursor.getString(nameColumnIndex));
		if (Common.isNotEmpty(cursor.getString(valueColumnIndex))) 
			properties.put("value", cursor.getString(valueColumnIndex));
		return properties;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id; no database key is used.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView!=null) {
			bindView(convertView, position);
			return convertView;
		} else {
			View view = inflater.inflate(layoutId, null);
			bindView(view, position);
			return view;
		}

	}

	public void bindView(View convertView, int position) {

		cursor.moveToPosition(position);
		TextView nameView = (TextView)convertView.findViewById(R.id.reasonForDisruptionName);
		TextView valueView = (TextView)convertView.findViewById(R.id.reasonForDisruptionValue);
		TextView descriptionView = (TextView)convertView.findViewById(R.id.reasonForDisruptionDescription);

		setTextOrMakeInvisible(nameView, cursor.getString(nameColumnIndex));
		setTextOrMakeInvisible(valueView, cursor.getString(valueColumnIndex));
		setTextOrMakeInvisible(descriptionView, cursor.getString(descriptionColumnIndex));

	}

	protected void setTextOrMakeInvisible(TextView textView, String text) {
		// A layout lacking one of the three view ids just leaves that field out instead of
		// failing.
		if (textView==null) return;
		if (Common.isEmpty(text))
			textView.setVisibility(View.GONE);
		else {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Filter getFilter() {
		return null;
	}

}
