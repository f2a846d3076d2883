/*
 * Static helpers that read product data from the app's SQLite database through DBHelper, with most
 * lookups filtered by the base configuration that TaskDataManager supplies. Each lookup method
 * takes DBHelper.lock, gets the helper, runs its query, and closes both cursor and helper in
 * finally. A failure is caught and logged, and the caller gets the method's null, false or default
 * value instead of an exception. getProductSubQuery and getCategoryQuery only build SQL text; the
 * caller runs it and must bind the arguments in the order the placeholders appear. getItemList
 * fills a list the caller passes in and runs a second stock query for each product row.
 */
package omd.android.db.material;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import omd.android.db.DBHelper;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.util.Common;

public class ProductDataManager { 

	/**
	 * The KEY_ constants reuse the TaskAttachmentEntry.Defaults enum names, so the ContentValues
	 * built in getProductValuesByScanCodePortion use the same keys as those names.
	 */
	public static final String 
	SPARE_PARTS 			= "spareParts", 
	ADDITIONAL_REPAIR 		= "additionalRepair", 
	MATERIAL_REQUEST 		= "materialRequest",
	USAGE_REQUEST 			= "usageRequest", 
	SALES_BY_SERVICE 		= "salesByService", 
	MATERIAL_WIDGET_SELECTION = "materialWidgetSelection",
	KEY_PRODUCT_CATEGORY 	= TaskAttachmentEntry.Defaults.productCategory.name(), 
	KEY_PRODUCT_CODE 		= TaskAttachmentEntry.Defaults.productCode.name(), 
	KEY_PRODUCT_DESCRIPTION = TaskAttachmentEntry.Defaults.productDescription.name();
	
	static final String TAG = ProductDataManager.class.getName();
	
	/**
	 * Returns a correlated "select 1" sub-query that refers to the alias pc, so it only works
	 * inside an outer query over ProductCategory pc. The number of placeholders depends on the
	 * branch: sales-by-service and the default take one (configuration), additional repair takes
	 * two (task type, then configuration), and spare parts takes one per task. A null or unknown
	 * materialConfig falls through to the default branch, and tasks is read only in the spare
	 * parts branch.
	 */
	public static String getProductSubQuery(String materialConfig, List<String> tasks) {
		String subQuery;
		
		if (SALES_BY_SERVICE.equals(materialConfig)) {
			
			subQuery = 
				"select 1 from Product p where p.category = pc.id and p.salesByService = 'true' and p.configuration = ?";
			
		}else if (ADDITIONAL_REPAIR.equals(materialConfig)) {
			
			subQuery = 
				"select 1 from Product p, ProductTaskType ptt where p.category = pc.id and ptt.product = p.id and ptt.taskType = ? and p.configuration = ?";
			
		}else if(SPARE_PARTS.equals(materialConfig)) {
			// Builds one placeholder per task, for example three tasks give "?, ?, ?"; an empty
			// list leaves the parentheses empty.
			String params = "";
			
			for (int i = 0; i < tasks.size(); i++) {
				if (i == 0) {
					params += "?";
				} else {
					params += ", ?";
				}
			}
			// Matches categories holding a product that is a spare part of a product referenced by
			// an itemsPlanned or material attachment of the given tasks; this branch has no
			// configuration placeholder.
			subQuery = "select 1 from Product p, SparePart sp where p.category = pc.id and sp.part = p.id and "
					+ " sp.product in (select p2.id from Product p2, TaskAttachment ta where ta.subType in ('itemsPlanned', 'material') and ta.task in ("+params+") and ta.reference = p2.code)";
		
		// all products in configuration
		} else {
			
			subQuery = 
				"select 1 from Product p where p.category = pc.id and p.configuration = ?";
		}
		
		return subQuery;
	}
	
	/**
	 * The taskType argument is passed on as the material configuration. The bind order is the
	 * outer configuration first, then the sub-query's placeholders. The language goes into the SQL
	 * as a literal. Rows are sorted by description and then by name, and the description falls
	 * back to pc.description when no translation exists for the locale.
	 */
	public static String getCategoryQuery(SharedPreferences prefs, String taskType, List<String> tasks) {
		
		String subQuery = getProductSubQuery(taskType, tasks);
		
		String query ="select pc.id, pc.name, ifnull(tra.text, pc.description) as description from ProductCategory pc "
					+"left outer join ProductCategoryTranslation tra "
					+"on tra.category = pc.id and tra.locale = '"+Common.getLanguage()+"' "
					+"where configuration = ? "
					+"and exists ("+subQuery+") "
					+"order by 3, 2";
		
		return query;
	}

	
	/**
	 * Returns the unit name of the product with this code in the base configuration, or null when
	 * nothing matches or the query fails.
	 */
	public static String getUnitOfMeasure(Context context, String code) {
		Cursor 		cursor 	= null;
		String 		uom 	= null;
		DBHelper 	dbHelper= null;
		
		// Holding the lock from getInstance through close serializes this call with every other
		// caller that takes the same lock.
		synchronized (DBHelper.lock) {
			try {
				dbHelper 	= DBHelper.getInstance(context);
				cursor 		= dbHelper.getReadableDatabase().rawQuery(
						"select u.name from Product p, ProductUnit u where p.code = ? and p.unit = u.id and p.configuration = ?", 
						new String [] {code, Integer.toString(TaskDataManager.getBaseConfiguration(context))});
				
				if (cursor.moveToFirst()) {
					uom = cursor.getString(0);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
				
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		
		return uom;
	}

	/**
	 * Although the join is a left outer join, the condition on p.configuration drops task-type
	 * rows that have no matching product, so the result is true only when a linked product exists
	 * in the base configuration.
	 */
	public static boolean hasProduct(Context context, String taskType) {
		Cursor 		cursor 	= null;
		boolean 	has 	= false;
		DBHelper 	dbHelper= null;
		
		synchronized (DBHelper.lock) {
			try {
				dbHelper 	= DBHelper.getInstance(context);
				cursor 		= dbHelper.getReadableDatabase().rawQuery(
						"select 1 from ProductTaskType ptt left outer join " +
						"Product p on ptt.product = p.id where ptt.taskType = ? and p.configuration = ?", 
						new String [] {taskType, Integer.toString(TaskDataManager.getBaseConfiguration(context))});
				
				has = cursor.moveToFirst();
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
				
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		
		return has;
	}
	
	/**
	 * Returns the id of the first product whose scanCode matches in the base configuration, or
	 * null. Without an order by, the row chosen among several matches is not fixed.
	 */
	public static Integer getProductByScanCode(Context context, String code) {
		Cursor 		cursor 		= null;
		Integer 	productId 	= null;
		DBHelper 	dbHelper	= null;
		
		synchronized (DBHelper.lock) {
			try {
				Log.d(TAG, "Querying product with scancode " + code);
				
				dbHelper 	= DBHelper.getInstance(context);
				cursor 		= dbHelper.getReadableDatabase().query(
						"Product", new String [] {"id"}, "scanCode = ? and configuration = ?", 
						new String[] {code, Integer.toString(TaskDataManager.getBaseConfiguration(context))}, 
						null, null, null);
				
				if (cursor.moveToNext()) {
					productId = cursor.getInt(0);
					
					Log.d(TAG, "Product found: " + productId);
				}
				
			} catch (Exception e) {
				Log.w(TAG, Common.getStackTrace(e));
	
			} finally {
				if (cursor != null)
					cursor.close();
				
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		
		return productId;
	}
	
	/**
	 * Same lookup as getProductByScanCode, but matched on the product code.
	 */
	public static Integer getProductByCode(Context context, String productCode) {
		Cursor 		cursor 		= null;
		Integer 	productId 	= null;
		DBHelper 	dbHelper	= null;
		
		synchronized (DBHelper.lock) {
			try {
				Log.d(TAG, "Querying product with product code " + productCode);
				
				dbHelper 	= DBHelper.getInstance(context);
				cursor 		= dbHelper.getReadableDatabase().query(
						"Product", new String [] {"id"}, "code = ? and configuration = ?", 
						new String[] {productCode, Integer.toString(TaskDataManager.getBaseConfiguration(context))}, 
						null, null, null);
				
				if (cursor.moveToNext()) {
					productId = cursor.getInt(0);
					
					Log.d(TAG, "Product found: " + productId);
					
				}
				
			} catch (Exception e) {
				Log.w(TAG, Common.getStackTrace(e));
	
			} finally {
				if (cursor != null)
					cursor.close();
				
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		
		return productId;
	}
	
	/**
	 * True only when a product with this code exists in the base configuration and its
	 * scanRequired column holds the text 'true'. An unknown code gives false.
	 */
	public static boolean requiresScan(Context context, String code) {
		Cursor 		cursor 		= null;
		boolean 	has 		= false;
		DBHelper 	dbHelper	= null;
		
		synchronized (DBHelper.lock) {
			try {
				Log.d(TAG, "Querying product with product code " + code);
				
				dbHelper 	= DBHelper.getInstance(context);
				cursor 		= dbHelper.getReadableDatabase().query(
						"Product", new String [] {"id"}, "code = ? and configuration = ? and scanRequired = 'true'", 
						new String[] {code, Integer.toString(TaskDataManager.getBaseConfiguration(context))}, 
						null, null, null);
				
				has = cursor.moveToNext();
				
			} catch (Exception e) {
				Log.w(TAG, Common.getStackTrace(e));
	
			} finally {
				if (cursor != null)
					cursor.close();
				
				if (dbHelper != null) {
					dbHelper.close();
				}
			}	
		}
		
		return has;
	}
	
	/**
	 * Invalid input returns null before the database is touched: a null scanCode, a negative
	 * index, a length below 1, or a range that runs past the end.
	 */
	public static String getProductCodeByScanCode(Context context, String scanCode, int index, int lentgh) {
		Cursor 		cursor 		= null;
		String 		productCode	= null;
		DBHelper 	dbHelper	= null;
		
		if (scanCode == null || (index+lentgh) > scanCode.length() || index < 0 || lentgh < 1)
			return null;
		
		// For example, scanCode "ABC12345" with index 3 and length 4 gives "1234", which must
		// equal a stored scanCode exactly.
		String code = scanCode.substring(index, index+lentgh);
		
		synchronized (DBHelper.lock) {
			try {
				dbHelper 	= DBHelper.getInstance(context);
				cursor 		= dbHelper.getReadableDatabase().query(
						"Product", new String [] {"code"}, "scanCode = ? and configuration = ?", 
						new String[] {code, Integer.toString(TaskDataManager.getBaseConfiguration(context))}, 
						null, null, null);
				
				if (cursor.moveToNext()) {
					productCode = cursor.getString(0);
					
					Log.d(TAG, "Product found: " + productCode);
				}
				
			} catch (Exception e) {
				Log.w(TAG, Common.getStackTrace(e));
	
			} finally {
				if (cursor != null)
					cursor.close();
				
				if (dbHelper != null) {
					dbHelper.close();
				}
			}	
		}
		
		return productCode;
	}
	
	/**
	 * Appends one map per product to items and leaves entries already in the list in place.
	 * whereClause is added after "where" and args bind its placeholders. An empty whereClause
	 * lists every product, with no configuration filter. Both description and title take the
	 * translation text when one exists. If an error occurs partway, the maps added so far stay in
	 * the list.
	 */
	public static void getItemList(Context ctx, List<HashMap<String, String>> items, String whereClause, String [] args) {
		
		Cursor cursor 	= null;
		Cursor instock	= null;
		DBHelper dbHelper = null;
		String instockQuery = "";
		synchronized (DBHelper.lock) {
			try {				
				dbHelper = DBHelper.getInstance(ctx);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				
				String lang = Common.getLanguage();
				String query = "select p.id, ifnull(tra.text, p.description) as description, ifnull(tra.text, p.title) as title, p.scanCode, p.price, p.code, p.available  " +
							   "from Product p left outer join ProductTranslation tra " +
							   "on tra.product = p.id and tra.locale = '"+lang+"' " + (Common.isEmpty(whereClause)? "" : " where " + whereClause) + " order by 2";
								
				cursor = db.rawQuery(query, args);

				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						// Rows with a null id or description are skipped, but the loop still
						// advances past them.
						if ((cursor.getString(0) != null) && (cursor.getString(1) != null)) {
							HashMap<String, String> itemMap = new HashMap<String, String>();
							itemMap.put("id", cursor.getString(0));
							itemMap.put("description", cursor.getString(1));
							itemMap.put("title", cursor.getString(2));
							itemMap.put("scanCode", cursor.getString(3));
							itemMap.put("price", cursor.getString(4));
							itemMap.put("code", cursor.getString(5));
							Boolean available = Boolean.parseBoolean(cursor.getString(6));

							// Runs once per product row. The left join still returns a row when
							// the product has no inventory entry, with a null quantity.
							instockQuery = "select ii.quantity from Product p left outer join InventoryItem ii on p.id = ii.product where p.id = '" + cursor.getString(0) + "'";
							instock = db.rawQuery(instockQuery, null);
							
							String instockAvailable = null;

							// Only the first inventory row is checked. For example, quantity 5
							// with available 'true' gives "In Stock - Available", and quantity 0
							// with available 'false' gives an empty string.
							if(instock.moveToNext() && instock.getFloat(0) > 0) {
								instockAvailable = "In Stock";
							}
							
							if(available) {
								if(instockAvailable == null) {
									instockAvailable = "Available";
								} else {
									instockAvailable += " - Available";
								}
							}
							
							if(instockAvailable != null) {
								itemMap.put("instockavailable", instockAvailable);
							} else {
								itemMap.put("instockavailable", "");
							}
							
							items.add(itemMap);
							// Closed on each iteration; the finally block closes the last one
							// again if an exception interrupts the loop.
							instock.close();
						}
						cursor.moveToNext();	
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (instock != null) {
					instock.close();
				}
				if (dbHelper != null) {
					dbHelper.close();					
				}
			}
		}
	}
	
	/**
	 * The argument is matched against InventoryItem.product. The first quantity is truncated
	 * toward zero, for example 2.7 becomes 2. The result is 0 when there is no row or the query
	 * fails.
	 */
	public static int getInStockValue(Context ctx, String docNumber) {
		
		Cursor cursor 	= null;
		int instock = 0;
		DBHelper dbHelper = null;
		
		String [] arguments = {docNumber};
		
		String query = "select ii.quantity as inStock from InventoryItem ii where ii.product = ?";

		synchronized (DBHelper.lock) {
			try {				
				dbHelper = DBHelper.getInstance(ctx);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
							
				cursor = db.rawQuery(query, arguments);
				
				if(cursor.moveToNext()) {
					instock = (int) cursor.getFloat(0);					
				}

			} catch (Exception e) {
				
				// Logs the full stack trace when the exception has no message, and only the
				// message otherwise.
				if(Common.isEmpty(e.getMessage())) {
					Log.e(TAG, Common.getStackTrace(e));
				} else {
					Log.e(TAG, e.getMessage());
				}
				
			} finally {
				
				if (cursor != null) {
					cursor.close();
				}
				
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		
		return instock;
	}
	
	/**
	 * The argument is compared with the product id, not the code. The result is true only when the
	 * stored text parses as "true" ignoring case.
	 */
	public static boolean getAvailableValue(Context ctx, String code) {
		
		Cursor cursor 	= null;
		boolean available = false;
		DBHelper dbHelper = null;
		
		String [] arguments = {code};
		
		String query = "select p.available as available from Product p where p.id = ?";

		synchronized (DBHelper.lock) {
			try {				
				dbHelper = DBHelper.getInstance(ctx);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
							
				cursor = db.rawQuery(query, arguments);
				
				if(cursor.moveToNext()) {
					available = Boolean.parseBoolean(cursor.getString(0));					
				}

			} catch (Exception e) {
				
				if(Common.isEmpty(e.getMessage())) {
					Log.e(TAG, Common.getStackTrace(e));
				} else {
					Log.e(TAG, e.getMessage());
				}
				
			} finally {
				
				if (cursor != null) {
					cursor.close();
				}
				
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		
		return available;
	}
	
	/**
	 * Applies the same input guard as getProductCodeByScanCode, but uses the portion as a LIKE
	 * prefix on the product code and returns the match that sorts first by code. Here the product
	 * description is preferred over the translation text. The result is null when nothing matches.
	 */
	public static ContentValues getProductValuesByScanCodePortion(Context context, String scanCode, int index, int lentgh) {
		Cursor 			cursor 		= null;
		ContentValues 	values		= null;
		DBHelper 		dbHelper	= null;
		
		if (scanCode == null || (index+lentgh) > scanCode.length() || index < 0 || lentgh < 1)
			return null;
		
		// For example, "XY9876543" with index 2 and length 4 gives the pattern "9876%", which
		// matches a code such as "98761".
		String code = scanCode.substring(index, lentgh+index)+"%";
		
		synchronized (DBHelper.lock) {
			try {
				dbHelper 	= DBHelper.getInstance(context);
				// The bind order is language, code pattern, then configuration, matching the three
				// placeholders.
				cursor 		= dbHelper.getReadableDatabase().rawQuery(
						"select p.code, pc.name, IFNULL(p.description , pt.text) from Product p " +
						"inner join ProductCategory pc on pc.id = p.category left outer join ProductTranslation pt " +
						"on pt.product = p.id and pt.locale = ? " +
						"where p.code like ? and p.configuration = ? " +
						"order by p.code", 
						new String[] {Common.getLanguage(), code, Integer.toString(TaskDataManager.getBaseConfiguration(context))});
				
				if (cursor.moveToNext()) {
					values = new ContentValues();
					values.put(ProductDataManager.KEY_PRODUCT_CODE, cursor.getString(0));
					values.put(ProductDataManager.KEY_PRODUCT_CATEGORY, cursor.getString(1));
					values.put(ProductDataManager.KEY_PRODUCT_DESCRIPTION, cursor.getString(2));
				}
				
			} catch (Exception e) {
				Log.w(TAG, Common.getStackTrace(e));
	
			} finally {
				if (cursor != null)
					cursor.close();
				
				if (dbHelper != null) {
					dbHelper.close();
				}
			}	
		}
		
		return values;
	}
	
	/**
	 * Not filtered by configuration. The result stays 1 when no product matches, and also when the
	 * stored text is null or not a number, because Float.parseFloat throws and the exception is
	 * caught.
	 */
	public static float getMinStep(Context ctx, String code) {
		
		Cursor cursor 	= null;
		float minStep = 1;
		DBHelper dbHelper = null;
		
		String [] arguments = {code};
		
		String query = "select p.minStep as minStep from Product p where p.code = ?";

		synchronized (DBHelper.lock) {
			try {				
				dbHelper = DBHelper.getInstance(ctx);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
							
				cursor = db.rawQuery(query, arguments);
				
				if(cursor.moveToNext()) {
					minStep = Float.parseFloat(cursor.getString(0));					
				}

			} catch (Exception e) {
				
				if(Common.isEmpty(e.getMessage())) {
					Log.e(TAG, Common.getStackTrace(e));
				} else {
					Log.e(TAG, e.getMessage());
				}
				
			} finally {
				
				if (cursor != null) {
					cursor.close();
				}
				
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		
		return minStep;
	}
	
	/**
	 * Not filtered by configuration. The result stays 0 when no product matches or the stored text
	 * is not a plain integer: for example, "2.0" makes Integer.parseInt throw, and the exception
	 * is caught.
	 */
	public static int getPrecision(Context ctx, String code) {
		
		Cursor cursor 	= null;
		int precision = 0;
		DBHelper dbHelper = null;
		
		String [] arguments = {code};
		
		String query = "select p.precision as precision from Product p where p.code = ?";

		synchronized (DBHelper.lock) {
			try {				
				dbHelper = DBHelper.getInstance(ctx);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
							
				cursor = db.rawQuery(query, arguments);
				
				if(cursor.moveToNext()) {
					precision = Integer.parseInt(cursor.getString(0));					
				}

			} catch (Exception e) {
				
				if(Common.isEmpty(e.getMessage())) {
					Log.e(TAG, Common.getStackTrace(e));
				} else {
					Log.e(TAG, e.getMessage());
				}
				
			} finally {
				
				if (cursor != null) {
					cursor.close();
				}
				
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		
		return precision;
	}
}
