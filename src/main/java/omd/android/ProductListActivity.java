/*
 * Lists products in a plain ListView: onCreate hands itemsList to ProductDataManager.getItemList,
 * and onResume, which runs after onCreate and on each return, builds a SimpleAdapter over that
 * list.
 */
package omd.android;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import omd.android.db.material.ProductDataManager;

public class ProductListActivity extends ListActivity implements AdapterView.OnItemClickListener {

	static final String TAG = ProductListActivity.class.getName();
    
	ArrayList<HashMap<String, String>> itemsList = new ArrayList<>();
	
	String taskId;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	
		ListView listView = getListView();
		listView.setOnItemClickListener(this);
		ProductDataManager.getItemList(this, itemsList, null, null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
	}
	
	protected void displayList() {

		// Each row map's description, scanCode, price and instockavailable values go to the four
		// TextViews in the same array order; a missing key leaves its view blank.
		SimpleAdapter adapter = new SimpleAdapter(this,
				itemsList,
				R.layout.product_row,
				new String[] {"description", "scanCode", "price", "instockavailable"}, 
				new int[] {R.id.productDescription ,R.id.productScanCode, R.id.productPrice, R.id.inStockAvailableTextMaterial});
		setListAdapter(adapter);
	}
	
	protected void onResume() {
		super.onResume();
		
		// Rebuilt on every resume, so the rows show itemsList as it stands at that moment.
		displayList();
	}

}
