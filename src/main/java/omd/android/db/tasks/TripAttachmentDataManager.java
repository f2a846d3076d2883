/*
 * Reads trip attachment rows from the app's SQLite database, either into TripAttachmentEntry
 * objects (loadEntries) or into an XML text of one self-closing element per row
 * (serializeEntries). Both methods run the caller's SQL and map only the columns that query
 * actually returns. Both hold DBHelper.lock for the whole query and close the cursor and helper
 * before returning. getFieldNames builds a select list from fieldNames. printTripAttachmentElement
 * turns one row's ContentValues into XML attributes.
 */
package omd.android.db.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import omd.android.db.DBHelper;
import omd.android.util.Base64;
import omd.android.util.Common;

public class TripAttachmentDataManager {

	static final String TAG = TripAttachmentDataManager.class.getName();
	
	/**
	 * Integer codes stored in the attachmentType column; loadEntries reads that column with
	 * getInt.
	 */
	public static final int ATTACHMENT_TYPE_TEXT = 1;
	public static final int ATTACHMENT_TYPE_NUMBER = 2;
	public static final int ATTACHMENT_TYPE_IMAGE = 3;
	public static final int ATTACHMENT_TYPE_EVENT = 4;
	public static final int ATTACHMENT_TYPE_DOCUMENT = 5;
	public static final int ATTACHMENT_TYPE_DELIVERY = 6;
	
	public static final String ATTACHMENT_SUBTYPE_ITEMS_PACKED = "itemsPacked";

	public static final String ALL = "*";
	
	/**
	 * The order here sets the column order of the list built by getFieldNames.
	 */
	public static String[] fieldNames = { "id", "content", "createdOn",
		"createdBy", "subType", "device", "format", "version",
		"binaryContent", "trip", "attachmentType", "extra", "reference", "unitOfMeasure", "quantity", "externalId", "size", "processFlow", "geocode" };

	/**
	 * Load the requested List of TripAttachment objects
	 * 
	 * @param selectQuery SQL query for the requested entries
	 * @param args arguments of SQL query
	 */
	public static List<TripAttachmentEntry> loadEntries(Context context, String selectQuery,
			String[] args) {

		Vector<TripAttachmentEntry> entries = new Vector<TripAttachmentEntry>();
		DBHelper dbHelper = null;
		SQLiteDatabase db;
		Cursor cursor = null;
		// The lock is held across opening, querying, reading and closing, so this work is
		// serialized with other code that locks DBHelper.lock.
		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				db = dbHelper.getReadableDatabase();
				
				StringBuffer ds = new StringBuffer();
				// Args must be non-null. A null array throws here, inside the try, so the call
				// logs the stack trace and returns an empty list.
				for(String param : args) { ds.append(param + " "); }
				Log.d(TAG, "Loading trip attachment entries with query " + selectQuery + " and arguments " + ds);				
				
				cursor = db.rawQuery(selectQuery, args);
				
				// getColumnIndex gives -1 for columns the query did not select. Each field below
				// is only set when its column is present, so a narrow select yields entries with
				// the other fields left at their defaults.
				int indId = cursor.getColumnIndex("id");
				int indContent = cursor.getColumnIndex("content");
				int indCreatedOn = cursor.getColumnIndex("createdOn");
				int indCreatedBy = cursor.getColumnIndex("createdBy");
				int indSubType = cursor.getColumnIndex("subType");
				int indDevice = cursor.getColumnIndex("device");
				int indFormat = cursor.getColumnIndex("format");
				int indVersion = cursor.getColumnIndex("version");
				int indBinaryContent = cursor.getColumnIndex("binaryContent");
				int indTask = cursor.getColumnIndex("trip");
				int indType = cursor.getColumnIndex("attachmentType");
				int indExtra = cursor.getColumnIndex("extra");
				int indReference = cursor.getColumnIndex("reference");
				int indUnitOfMeasure = cursor.getColumnIndex("unitOfMeasure");
				int indQuantity = cursor.getColumnIndex("quantity");
				int indExternalId = cursor.getColumnIndex("externalId");
				int indSize = cursor.getColumnIndex("size");	
				int indProcessFlow = cursor.getColumnIndex("processFlow");
				
				TripAttachmentEntry entry;
				while (cursor.moveToNext()) {
					entry = new TripAttachmentEntry();
					if(indId != -1) {
						entry.setId(cursor.getString(indId));
					}
					if(indTask != -1) {
						entry.setTrip(cursor.getInt(indTask));
					}
					if (indContent != -1) {
						entry.setContent(cursor.getString(indContent));
					}
					if (indCreatedOn != -1) {
						// The stored text is converted by Common.getDateTime rather than kept as a
						// string.
						entry
								.setCreatedOn(Common.getDateTime(cursor
										.getString(indCreatedOn)));
					}
					if (indCreatedBy != -1) {
						entry.setCreatedBy(cursor.getString(indCreatedBy));
					}
					if (indSubType != -1) {
						entry.setSubType(cursor.getString(indSubType));
					}
					if (indDevice != -1) {
						entry.setDevice(cursor.getString(indDevice));
					}
					if (indFormat != -1) {
						entry.setFormat(cursor.getString(indFormat));
					}
					if (indVersion != -1) {
						entry.setVersion(cursor.getString(indVersion));
					}
					if (indBinaryContent != -1) {
						// The blob is assigned to the field directly rather than through a setter.
						entry.binaryContent = cursor.getBlob(indBinaryContent);
					}
					if(indType != -1) {
						entry.setAttachmentType(cursor.getInt(indType));
					}
					if(indExtra != -1) {
						entry.setExtra(cursor.getString(indExtra));
					}
					if(indReference != -1) {
						entry.setReference(cursor.getString(indReference));
					}
					if(indUnitOfMeasure != -1) {
						entry.setUnitOfMeasure(cursor.getString(indUnitOfMeasure));
					}
					if(indQuantity != -1) {
						entry.setQuantity(cursor.getString(indQuantity));
					}					
					if(indExternalId != -1) {
						entry.setExternalId(cursor.getString(indExternalId));
					}
					if(indSize != -1) {
						entry.setSize(cursor.getString(indSize));
					}
					if(indProcessFlow != -1) {
						entry.setProcessFlow(cursor.getString(indProcessFlow));
					}
					
					// Each row is added as it is read, so a failure partway through still returns
					// the rows read before it.
					entries.add(entry);
				}

				cursor.close();
			} catch (Exception e) {
				// Exceptions are printed, not rethrown; callers cannot tell a failed query from an
				// empty result.
				e.printStackTrace();
			} finally {
				// The finally block closes the cursor and helper on both the normal and the
				// exception path.
				if (cursor != null) {
					cursor.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}

		Log.d(TAG, entries.size() + " task attachments found");

		return entries;
	}

	/**
	 * Serialize the requested List of trip attachments
	 * 
	 * @param selectQuery SQL query for the requested entries
	 * @param args arguments of SQL query
	 */
	public static String serializeEntries(Context context, String selectQuery,
			String[] args) {

		// The XML is written into memory through a PrintStream and returned as one string at the
		// end.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream json = new PrintStream(baos);
		DBHelper dbHelper = null;
		SQLiteDatabase db;
		Cursor cursor = null;
		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				db = dbHelper.getReadableDatabase();
				
				StringBuffer ds = new StringBuffer();
				for(String param : args) { ds.append(param + " "); }
				Log.d(TAG, "Loading trip attachment entries with query " + selectQuery + " and arguments " + ds);
				cursor = db.rawQuery(selectQuery, args);
				
				int indId = cursor.getColumnIndex("id");
				int indContent = cursor.getColumnIndex("content");
				int indCreatedOn = cursor.getColumnIndex("createdOn");
				int indCreatedBy = cursor.getColumnIndex("createdBy");
				int indSubType = cursor.getColumnIndex("subType");
				int indDevice = cursor.getColumnIndex("device");
				int indFormat = cursor.getColumnIndex("format");
				int indVersion = cursor.getColumnIndex("version");
				int indBinaryContent = cursor.getColumnIndex("binaryContent");
				int indTask = cursor.getColumnIndex("trip");
				int indType = cursor.getColumnIndex("attachmentType");
				int indExtra = cursor.getColumnIndex("extra");
				int indReference = cursor.getColumnIndex("reference");
				int indUnitOfMeasure = cursor.getColumnIndex("unitOfMeasure");
				int indQuantity = cursor.getColumnIndex("quantity");
				int indExternalId = cursor.getColumnIndex("externalId");
				int indSize = cursor.getColumnIndex("size");				
				int indProcessFlow = cursor.getColumnIndex("processFlow");
				// "day" is not in fieldNames, but it is still serialized when the query selects
				// it, for example through a join.
				int indDay = cursor.getColumnIndex("day");
				
				ContentValues values;
				// With zero rows nothing is printed, not even the Data wrapper, so the result is
				// an empty string.
				if (cursor.getCount() > 0) {
					json.println("<Data>");

					while (cursor.moveToNext()) {

						values = new ContentValues();

						if (indId != -1) {
							values.put("id", cursor.getString(indId));
						}
						if (indTask != -1) {
							// Unlike loadEntries, every value except binaryContent is read as a
							// string, so the XML carries the database text as-is.
							values.put("trip", cursor.getString(indTask));
						}
						if (indContent != -1) {
							values.put("content", cursor.getString(indContent));
						}
						if (indCreatedOn != -1) {
							values.put("createdOn", cursor
									.getString(indCreatedOn));
						}						
						if (indCreatedBy != -1) {
							values.put("createdBy", cursor
									.getString(indCreatedBy));
						}
						if (indSubType != -1) {
							values.put("subType", cursor.getString(indSubType));
						}
						if (indDevice != -1) {
							values.put("device", cursor.getString(indDevice));
						}
						if (indFormat != -1) {
							values.put("format", cursor.getString(indFormat));
						}
						if (indVersion != -1) {
							values
									.put("version", cursor
											.getString(indVersion));
						}
						if (indBinaryContent != -1) {
							// The blob stays a byte[] in the ContentValues so
							// printTripAttachmentElement can Base64-encode it.
							values.put("binaryContent", cursor
									.getBlob(indBinaryContent));
						}
						if(indType != -1) {
							values.put("attachmentType", cursor
									.getString(indType));
						}
						if(indExtra != -1) {
							values.put("extra", cursor
									.getString(indExtra));
						}
						if(indReference != -1) {
							values.put("reference", cursor
									.getString(indReference));
						}
						if(indUnitOfMeasure != -1) {
							values.put("unitOfMeasure", cursor
									.getString(indUnitOfMeasure));
						}
						if(indQuantity != -1) {
							values.put("quantity", cursor
									.getString(indQuantity));
						}						
						if(indExternalId != -1) {
							values.put("externalId", cursor
									.getString(indExternalId));
						}
						if(indSize != -1) {
							values.put("size", cursor
									.getString(indSize));
						}
						if(indProcessFlow != -1) {
							values.put("processFlow", cursor
									.getString(indProcessFlow));
						}
						if(indDay != -1) {
							values.put("day", cursor
									.getString(indDay));
						}
						
						// Each row becomes one element, followed by a line break added here.
						printTripAttachmentElement(json, "UTF-8", values);
						json.println();
					}

					json.println("</Data>");
				}

				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}

		return baos.toString();

	}

	/**
	 * Returns a comma-separated column list for a SELECT. For example, alias "a" gives "a.id,
	 * a.content, a.createdOn, ..." through "a.geocode". When Common.isNotEmpty rejects the alias,
	 * the names are left bare.
	 */
	public static String getFieldNames(String tableAlias) {
		StringBuffer s = new StringBuffer();
		for (String field : fieldNames) {
			if (s.length() > 0) {
				s.append(", ");
			}
			if (Common.isNotEmpty(tableAlias)) {
				s.append(tableAlias + ".");
			}
			s.append(field);
		}
		return s.toString();
	}		
	

	/**
	 * Writes one TripAttachment element whose attributes are the ContentValues entries, in that
	 * map's iteration order. A null value omits the attribute entirely. binaryContent must hold a
	 * byte[]; anything else fails the cast, and serializeEntries catches and prints that failure.
	 */
	public static void printTripAttachmentElement(PrintStream json,
			String encoding, ContentValues values) {
		Iterator<Map.Entry<String, Object>> iter;
		Map.Entry<String, Object> item;
		String fieldName;
		Object fieldValue;

		json.print("<omd.domain.s4.TripAttachment");

		iter = values.valueSet().iterator();
		while (iter.hasNext()) {
			item = iter.next();

			fieldName = item.getKey();
			fieldValue = item.getValue();

			if (fieldValue == null) {
				Log.d(TAG, fieldName + " has empty value");
				continue;
			}
			if (fieldName.equals("binaryContent")) {
				json.print(" " + fieldName + "=\"");
				// Binary data is Base64-encoded so it fits inside a quoted attribute value.
				json.print(Base64.encode(((byte[]) fieldValue)));
				json.print("\"");
			} else {
				
                // Other values are passed through Common.quoteXMLCharacters with the given
                // encoding before being placed between quotes.
                json.print(" " + fieldName + "=\"" + Common.quoteXMLCharacters(fieldValue.toString(), encoding) + "\"");
			}
		}

		// The element is self-closing and no line break is written; serializeEntries adds the line
		// break after each element.
		json.print("/>");
	}	
}
