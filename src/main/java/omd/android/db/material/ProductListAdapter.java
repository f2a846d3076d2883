/*
 * Supplies product rows for a list view from a database cursor, filling a description, scan code
 * and price into each row. getView inflates a row layout when no recycled view is given, then
 * binds it by moving the shared cursor to the requested position. The row count follows the
 * cursor's count.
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

import java.text.DecimalFormat;

import omd.android.R;
import omd.android.util.Common;

public class ProductListAdapter extends BaseAdapter implements Filterable{
	
	private LayoutInflater inflater;
	private Cursor cursor;
	
	public ProductListAdapter(Context context, Cursor cursor) {
		this.inflater = LayoutInflater.from(context);
		this.cursor = cursor;
	}
	
	private void bindView(View view, int position){
		// The cursor is shared by every row, so it must be repositioned before each read. Column 0
		// is read as the description; the other columns are looked up by name.
		cursor.moveToPosition(position);
		
		TextView description = (TextView) view.findViewById(R.id.productDescription);
		TextView scanCode = (TextView) view.findViewById(R.id.productScanCode);
		TextView price = (TextView) view.findViewById(R.id.productPrice);
		
		String text;
		// Each field is set only when the row layout contains that view, so layouts lacking one
		// still bind.
		if(description != null){
			String d = cursor.getString(0);
			text = Common.isEmpty(d) ? cursor.getString(0) : d;
			description.setText(text);
		}
		
		if(scanCode != null){
			text = cursor.getString(cursor.getColumnIndex("scanCode"));
			scanCode.setText(text);
		}
		
		if(price != null){
			text = cursor.getString(cursor.getColumnIndex("price"));
			// Shown as a euro amount when numeric, otherwise as the raw text
			try{
				float f = Float.parseFloat(text);
				// In an English locale, "1234.5" becomes "€ 1,234.50" and "0.5" becomes "€ .50",
				// because this pattern gives no leading zero.
				DecimalFormat df = new DecimalFormat("#,###.00");
				text = "\u20AC " + df.format(f);
			} catch(Exception e) {
				
			}
			price.setText(text);
		}		
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Filter getFilter() {
		return null;
	}

	@Override
	public Object getItem(int position) {
		// Both the item and its id are the row position itself, not a value read from the cursor.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View curView = convertView;
		
		// A recycled view is rebound in place; only a missing view is inflated from the product
		// row layout.
		if(curView == null){
			curView = inflater.inflate(R.layout.product_row, null);
			bindView(curView, position);
		}
		else{
			bindView(convertView, position);
		}
		
		return curView;
	}
	
	

}
