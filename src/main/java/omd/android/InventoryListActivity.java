/*
 * Shows the device's inventory as a list that can be searched and switched between a short and a
 * full column set. onCreate loads all product and inventory rows once into itemsList, then
 * createView wires up the search field, checkbox and list. displayList builds a new SimpleAdapter
 * from the shared itemsList each time the search text or checkbox changes and on every resume,
 * then filters it by the current search text.
 */
package omd.android;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import omd.android.db.DBHelper;

public class InventoryListActivity extends Activity 
{
	static final String TAG = InventoryListActivity.class.getName();
	/**
	 * Loaded once in onCreate; each adapter displayList creates shares it.
	 */
	ArrayList<HashMap<String, String>> itemsList;
	EditText inventorySearch;
	CheckBox inventoryCheck;
	ListView inventoryListView;
	String searchValue;
	/**
	 * Chooses between the full row layout and the limited one; set to false in createView before
	 * any displayList call.
	 */
	Boolean showLevels;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// load the inventory items
		itemsList = loadInventoryItems();
		this.createView();
	}

	@Override
	protected void onResume() 
	{
		super.onResume(); // call the "super" onResume()
		displayList();
	}

	public void createView() 
	{
		setContentView(R.layout.inventory);
		// A null search value leaves the list unfiltered.
		searchValue = null;
		inventorySearch = (EditText) findViewById(R.id.inventory_search);
		inventorySearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) 
			{
				// Every text change rebuilds and refilters the adapter.
				searchValue = s.toString();
				displayList();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});
		showLevels = false;
		inventoryCheck = (CheckBox) findViewById(R.id.inventory_check);
		inventoryCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				CheckBox box = (CheckBox) v;
				showLevels = box.isChecked();
				displayList();
			}
		});
		inventoryListView = (ListView) findViewById(R.id.inventory_list);

	}

	protected void displayList() 
	{
		SimpleAdapter adapter ;
		// showLevels must be set before this runs, which createView ensures.
		if (showLevels) 
		{
			adapter = new SimpleAdapter(this, itemsList, R.layout.inventory_row,
				new String[] { "productId", "quantity", "reorderLevel", "reorderQuantity" },
				new int[] { R.id.inventoryMaterialId, R.id.inventoryQuantity, R.id.inventoryReorderLevel, R.id.inventoryReorderQuantity } );
		} else
		{
			adapter = new SimpleAdapter(this, itemsList, R.layout.inventory_row_limited,
				new String[] { "productId", "quantity" },
				new int[] { R.id.inventoryMaterialId, R.id.inventoryQuantity  } );
			
		}
		// SimpleAdapter's filter only looks at the columns listed in its from array, so with
		// levels hidden only product and quantity are searched.
		adapter.getFilter().filter(searchValue);
		inventoryListView.setAdapter(adapter);
	}
	
	public ArrayList<HashMap<String, String>> loadInventoryItems()
	{
		ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
		DBHelper dbHelper = null;
		Cursor c = null;
		synchronized(DBHelper.lock) {
		try 
		{
			dbHelper = DBHelper.getInstance(this);
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// The product title is exposed as productId, and rows are ordered by it because it is
			// column 1.
			String statement = "select p.title as productId, i.quantity, i.reorderLevel, i.reorderQuantity from Product p, InventoryItem i where i.product = p.id order by 1"; 
			c = db.rawQuery(statement, null);
			if (c.moveToFirst()) 
			{
				for (int i = 0; i < c.getCount(); i++)
				{
					// Items with no title or no quantity are left out.
					if (c.getString(0) != null && c.getString(1) != null)
					{
						HashMap<String, String> map = new HashMap<String, String>();  

						map.put("productId", c.getString(0));  
						map.put("quantity", c.getString(1));
						map.put("reorderLevel", c.getString(2));
						map.put("reorderQuantity", c.getString(3));
						
						itemsList.add(map);
					}
					c.moveToNext();
				}

			}

		} catch (Exception e) 
		{
			Log.e(TAG, e.getMessage());

		} finally
		{
			if (c != null) 
				c.close();
			if (dbHelper != null) 
				dbHelper.close();
		}
		// Returns the rows read so far, or an empty list if the query failed.
		return itemsList;
		}
	}




}
