/*
 * Reads rule, widget and mobile UI definitions from the local SQLite database and decides which
 * rules apply to a task attachment. Rules are loaded for a MobileUI name and the base
 * configuration, and each rule's expression is evaluated against the attachment. A failing rule is
 * removed by nulling its own value and the values of the widgets in its list query, and then the
 * attachment's local extra is saved. Query methods hand back plain vectors or values, never open
 * cursors. Other helpers walk a LinearLayout for Widget children and build the widget select list
 * from widgetColumns.
 */
package omd.android.db.widgets;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Collection;
import java.util.Vector;

import javax.xml.transform.Transformer;

import omd.android.db.DBHelper;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.ui.widgets.SubUI;
import omd.android.ui.widgets.Widget;
import omd.android.util.Common;
import omd.common.parser.SimpleParser;
import omd.common.parser.VariableResolver;

/**
 * Every member is static; the only shared data is widgetColumns and the DBHelper lock, so callers
 * need no instance and no setup order.
 */
public class WidgetDataManager {

	/**
	 * Clears a rule that no longer holds. prePersistOrUpdate runs before setLocalExtra writes the
	 * attachment. A failed write is logged as a warning and not rethrown, so the calling rule loop
	 * goes on with the next rule.
	 */
	public static void removeRule(TaskAttachmentEntry attachmentData,
			omd.android.db.widgets.RuleEntry re, Context context) {

		// Remove all widget values for this rule
		if (Common.isNotEmpty(re.listQuery)) { // if
																// isNotEmpty listquery
			String sql = "select "
					+ getFieldNames("w")
					+ " from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? and m.configuration = ? order by w.sortValue";
			// The list query is bound as a MobileUI name, so the widgets cleared are those of the
			// UI it names in the base configuration; sortValue only sets the order they are
			// cleared in.
			String[] selectionArgs = { re.listQuery,
					Integer.toString(TaskDataManager.getBaseConfiguration(context)) };
			Vector<WidgetEntry> widgets = loadWidgetEntries(context, sql, selectionArgs);
			for (WidgetEntry we : widgets) {
				Log.d("omd.android.db.widgets.WidgetDataManager", "clearing " + we.name);
				attachmentData.setLocalExtraValue(context, we.name, null);
			}
		}

		// The rule's own value is cleared whether or not it has a list query.
		attachmentData.setLocalExtraValue(context, re.name, null);
		attachmentData.prePersistOrUpdate();
		try {
			AttachmentDataManager.setLocalExtra(attachmentData, context);
		} catch (Throwable any) {
				// if update to task fails, then do not throw
			Log.w("omd.android.db.widgets.WidgetDataManager", Common.getStackTrace(any));
		}
	}

	/**
	 * Picks the MobileUI name from the sub type. The sod and eod UIs come from flow preferences,
	 * and the note UI comes from looking up the process flow as a MobileUI id. Any other sub type
	 * uses the process flow, or the default attachment flow when that is empty. The rules of that
	 * UI are then filtered, and each failing rule is removed as soon as it is found, so the
	 * attachment is written once per invalid rule.
	 */
	public static Vector<RuleEntry> getActiveRules(TaskAttachmentEntry attachmentData,
			VariableResolver filter, Context activity) {

		String configuration = Integer.toString(TaskDataManager.getBaseConfiguration(activity));
		String[] arguments;
		if ("sodMobileUI".equals(attachmentData.getSubType())) {
			arguments = new String[] {
					FlowPreferenceManager.getStringValue(activity, "sodMobileUI", ""),
					configuration };
		} else if ("eodMobileUI".equals(attachmentData.getSubType())) {
			arguments = new String[] {
					FlowPreferenceManager.getStringValue(activity, "eodMobileUI", ""),
					configuration };
		} else if ("noteMobileUI".equals(attachmentData.getSubType())) {
			// the process flow holds the id of the note MobileUI; look up its name
			String mobileUIName;
			Cursor c = null;
			DBHelper dbHelper = null;
			// Every database access in this class runs under DBHelper.lock and opens and closes
			// its own DBHelper, so no cursor or helper outlives the lock.
			synchronized (DBHelper.lock) {
				try {
					dbHelper = DBHelper.getInstance(activity);
					c = dbHelper
							.getReadableDatabase()
							.rawQuery(
									"select name from MobileUI where id= ? and configuration = ?",
									new String[] {
											attachmentData.getProcessFlow(),
											Integer.toString(TaskDataManager.getBaseConfiguration(activity)) });
					// An id with no MobileUI row gives an empty name, while a failed query gives
					// null; either value is bound as the name in loadRules.
					if (c.moveToFirst()) {
						mobileUIName = c.getString(0);
					} else {
						mobileUIName = "";
					}
				} catch (Exception e) {
					mobileUIName = null;
				} finally {
					if (c != null) {
						c.close();
					}
					if (dbHelper != null) {
						dbHelper.close();
					}
				}
			}
			arguments = new String[] { mobileUIName, configuration };
		} else {
			String defaultFlow = FlowPreferenceManager.getStringValue(activity,
					"defaultAttachmentProcessFlow", "");
			Log.d("omd.android.db.widgets.WidgetDataManager",
					"defaultAttachmentProcessFlow = " + defaultFlow + " entry.processFlow " + attachmentData.getProcessFlow());
			// Example: with an empty process flow and defaultAttachmentProcessFlow set to X, the
			// arguments are {X, configuration}; a non-empty process flow always wins over the
			// preference.
			arguments = new String[] {
					!Common.isEmpty(attachmentData.getProcessFlow()) ? attachmentData.getProcessFlow()
							: defaultFlow, configuration };
		}

		Vector<RuleEntry> rules = loadRules(activity, arguments);
		Vector<RuleEntry> activeRules = new Vector<RuleEntry>();

		// keep rules whose expression holds, clear the others
		for (RuleEntry rule : rules) {
			String expression = rule.expression;
			Log.d("omd.android.db.widgets.WidgetDataManager", "Validating " + rule.name + ": "
					+ expression);

			boolean valid;
			if (Common.isNotEmpty(expression) && expression.startsWith("xsl:")) {
				// expression names an XSL template whose output must contain "true"
				String template = expression.substring(4);
				try {
					Transformer transformer = AttachmentDataManager.getXSL(activity,
							template, null);
					if (transformer != null) {
						// contains, not equals, is used, so output with surrounding whitespace or
						// other text still counts as long as true appears in it.
						valid = Common.getTransformationResult(attachmentData.getEnrichedLocalExtra(activity), transformer)
								.contains("true");
					} else {
						Log.w("omd.android.db.widgets.WidgetDataManager",
								"Couldn't load template '" + template + "' from flow preferences.");
						valid = false;
					}
				} catch (Exception e) {
					// A template that throws while loading or transforming makes the rule invalid
					// without a log entry, so it is removed below.
					valid = false;
				}
			} else {
				// Any other expression, including null or empty, goes to SimpleParser. Only the
				// first result decides validity.
				SimpleParser expr = new SimpleParser(expression, filter);
				try {
					valid = expr.evaluate()[0];
				} catch (Exception e) {
					Log.w("omd.android.db.widgets.WidgetDataManager", e.getClass().getName()
							+ " (" + e.getMessage() + ") occurred while getting active rules.");
					valid = false;
				}
			}

			if (valid) {
				activeRules.add(rule);
			} else {
				removeRule(attachmentData, rule, activity);
			}
		}
		return activeRules;
	}

	/**
	 * Returns true when the query yields at least one row; the row's content is never read. A
	 * query error is logged and gives false, the same as an empty result.
	 */
	public static boolean getBooleanWidgetProperty(Context context, String sql,
			String[] selectionArgs) {

		Cursor c = null;
		DBHelper dbHelper = null;
		boolean hasNext = false;

		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				c = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);

				hasNext = c.moveToNext();
			} catch (Exception e) {
				Log.e("omd.android.db.widgets.WidgetDataManager", e.getMessage());
			} finally {
				if (c != null) {
					c.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
					dbHelper = null;
				}
			}
			return hasNext;
		}
	}

	/**
	 * Unlike getActiveRules, it ignores the sub type and always uses the process flow or the
	 * default flow, and every expression goes through SimpleParser with scope, with no xsl:
	 * branch. Every rule is evaluated and invalid ones removed even after a valid one is found.
	 */
	public static RuleEntry getFirstValidRule(TaskAttachmentEntry attachmentData,
			VariableResolver scope, Context context) {

		// load all rules for the process flow
		String defaultFlow = FlowPreferenceManager.getStringValue(context,
				"defaultAttachmentProcessFlow", "");
		Log.d("omd.android.db.widgets.WidgetDataManager",
				"defaultAttachmentProcessFlow = " + defaultFlow + " entry.processFlow " + attachmentData.getProcessFlow());
		// Rules are returned in query order, so the first valid rule depends on that order.
		Vector<RuleEntry> rules = loadRules(
				context,
				new String[] {
						!Common.isEmpty(attachmentData.getProcessFlow()) ? attachmentData.getProcessFlow()
								: defaultFlow,
						Integer.toString(TaskDataManager.getBaseConfiguration(context)) });
		Vector<RuleEntry> activeRules = new Vector<RuleEntry>();

		// keep rules whose expression holds, clear the others
		for (RuleEntry rule : rules) {
			Log.d("omd.android.db.widgets.WidgetDataManager", "Validating " + rule.name + ": "
					+ rule.expression);

			SimpleParser expr = new SimpleParser(rule.expression, scope);
			boolean valid = false;
			try {
				// An exception leaves valid false, so the rule is cleared below.
				valid = expr.evaluate()[0];
			} catch (Exception e) {
				Log.w("omd.android.db.widgets.WidgetDataManager", e.getMessage());
			}

			if (valid) {
				activeRules.add(rule);
			} else {
				removeRule(attachmentData, rule, context);
			}
		}
		// Example: with rules A invalid, B valid and C valid in load order, A is cleared and B is
		// returned; C stays as it is.
		if (activeRules.size() > 0) {
			return activeRules.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Searches only the direct children of the pane, not widgets nested inside a SubUI, and
	 * returns the first Widget whose name equals name, or null when none does.
	 */
	public static Widget getWidget(LinearLayout widgetPane,
			String name) {
		for (int i = 0; i < widgetPane.getChildCount(); i++) {
			View v = widgetPane.getChildAt(i);
			if (v instanceof Widget) {
				Widget w = (Widget) v;
				if (w.getName().equals(name)) {
					return w;
				}
			}
		}
		return null;
	}

	/**
	 * Collects Widget children in layout order and skips other views. With recursive set, each
	 * SubUI is followed by the widgets in the first entry of its widget list; those are added as
	 * they are and not expanded further, so the walk goes one level deep.
	 */
	public static Vector<Widget> getWidgets(LinearLayout parent,
			boolean recursive) {
		Vector<Widget> widgetList = new Vector<Widget>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if (v instanceof Widget) {
				Widget w = (Widget) v;
				widgetList.add(w);
				if (recursive && w instanceof SubUI) {
					SubUI sub = (SubUI) w;
					if (sub.getWidgetList().size() > 0) {
						widgetList.addAll((Collection<? extends Widget>) sub.getWidgetList().get(0));
					}
				}
			}
		}
		return widgetList;
	}

	/**
	 * Same walk without stepping into SubUI children.
	 */
	public static Vector<Widget> getWidgets(LinearLayout parent) {
		return getWidgets(parent, false);
	}

	/**
	 * The widgets of one sub UI layout of the nesting walk; the caller has already stepped into it.
	 */
	public static Vector<Widget> getSubWidgets(LinearLayout subUI, int level) {
		return getWidgets(subUI, false);
	}

	/**
	 * arguments must hold the MobileUI name and then the configuration, matching the two
	 * placeholders. Any exception is printed and the rules read so far are returned, so a failure
	 * gives a partial or empty vector rather than an error.
	 */
	public static Vector<RuleEntry> loadRules(Context context, String[] arguments) {

		Cursor c = null;
		DBHelper dbHelper = null;
		Vector<RuleEntry> entries = new Vector<RuleEntry>();

		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				SQLiteDatabase attachment = dbHelper.getReadableDatabase();

				// The joined text is used only in the debug log; the query binds the array itself.
				StringBuffer bufferArgs = new StringBuffer();
				for (String s : arguments) {
					bufferArgs.append(s + " ");
				}

				String sqlString = "select r.id, r.name, r.prompt, r.expression, r.listQuery from Rule r, MobileUI m where r.mobileUI = m.id and m.name = ? and m.configuration = ?";
				Log.d("omd.android.db.widgets.WidgetDataManager",
						"Loading rule entries with query " + sqlString
								+ " - Arguments: " + bufferArgs);

				c = attachment.rawQuery(sqlString, arguments);

				// Indices are looked up once by column name before the loop, not per row.
				int i_id = c.getColumnIndex("id");
				int i_name = c.getColumnIndex("name");
				int i_prompt = c.getColumnIndex("prompt");
				int i_expression = c.getColumnIndex("expression");
				int i_listQuery = c.getColumnIndex("listQuery");

				while (c.moveToNext()) {
					RuleEntry entry = new RuleEntry();
					if (i_id != -1) {
						entry.id = c.getInt(i_id);
					}
					if (i_name != -1) {
						entry.name = c.getString(i_name);
					}
					if (i_prompt != -1) {
						entry.prompt = c.getString(i_prompt);
					}
					if (i_expression != -1) {
						entry.expression = c.getString(i_expression);
					}
					if (i_listQuery != -1) {
						entry.listQuery = c.getString(i_listQuery);
					}
					entries.add(entry);
				}

				// check for rule prompt translations
				String locale = Common.getLanguage();
				// With n rules this runs n more queries, each keyed by the rule's integer id and
				// the current language.
				for (RuleEntry entry : entries) {
					// The previous cursor is closed before c is reassigned. The last cursor
					// is closed in finally.
					c.close();
					c = attachment.query("RuleTranslation",
							new String[] { "text" }, "rule = ? and locale = ?",
							new String[] { Integer.toString(entry.id),
									locale }, null, null, null);
					// A translation for the current locale replaces the prompt. isNull
					// keeps the original prompt when the translated text is missing.
					if (c.moveToFirst()) {
						entry.prompt = Common.isNull(c.getString(0),
								entry.prompt);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
			Log.d("omd.android.db.widgets.WidgetDataManager", entries.size() + " rules found");
			Log.d("omd.android.db.widgets.WidgetDataManager", entries.toString());
			return entries;
		}
	}

	/**
	 * Runs a caller-supplied widget query, normally built from getFieldNames, and maps each row to
	 * a WidgetEntry by column name, then applies WidgetTranslation prompts the same way loadRules
	 * does. Errors are printed and the entries read so far are returned.
	 */
	public static Vector<WidgetEntry> loadWidgetEntries(Context context, String sql,
			String[] selectionArgs) {

		Cursor c = null;
		DBHelper dbHelper = null;
		Vector<WidgetEntry> entries = new Vector<WidgetEntry>();

		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				SQLiteDatabase attachment = dbHelper.getReadableDatabase();

				StringBuffer bufferArgs = new StringBuffer();
				for (String s : selectionArgs) {
					bufferArgs.append(s + " ");
				}
				Log.d("omd.android.db.widgets.WidgetDataManager",
						"Loading widget entries with query " + sql
								+ " - Arguments: " + bufferArgs);

				c = attachment.rawQuery(sql, selectionArgs);

				int i_id = c.getColumnIndex("id");
				int i_name = c.getColumnIndex("name");
				int i_defaultValue = c.getColumnIndex("defaultValue");
				int i_editable = c.getColumnIndex("editable");
				int i_prompt = c.getColumnIndex("prompt");
				int i_width = c.getColumnIndex("width");
				int i_widgetType = c.getColumnIndex("widgetType");
				int i_mobileUI = c.getColumnIndex("mobileUI");
				int i_visible = c.getColumnIndex("visible");
				int i_scanCount = c.getColumnIndex("scanCount");

				while (c.moveToNext()) {
					WidgetEntry entry = new WidgetEntry();
					if (i_id != -1) {
						// The widget id is read as a string, unlike the integer rule id, and is
						// bound as-is in the translation lookup below.
						entry.id = c.getString(i_id);
					}
					if (i_name != -1) {
						entry.name = c.getString(i_name);
					}
					if (i_defaultValue != -1) {
						entry.defaultValue = c.getString(i_defaultValue);
					}
					if (i_editable != -1) {
						// Boolean.parseBoolean gives true only for the text true in any letter
						// case; a stored 1 or yes gives false.
						entry.editable = Boolean.parseBoolean(c.getString(i_editable));
					}
					if (i_prompt != -1) {
						entry.prompt = c.getString(i_prompt);
					}
					if (i_width != -1) {
						c.getInt(i_width);
					}
					if (i_widgetType != -1) {
						entry.widgetType = c.getString(i_widgetType);
					}
					if (i_mobileUI != -1) {
						c.getInt(i_mobileUI);
					}
					if (i_visible != -1) {
						entry.visible = c.getString(i_visible);
					}
					if (i_scanCount != -1) {
						// The isNull check keeps a NULL scanCount from reaching getInt, so the
						// field stays at its default.
						if (!c.isNull(i_scanCount)) {
							entry.scanCount = c.getInt(i_scanCount);
						}
					}
					entries.add(entry);
				}

				// check for widget prompt translations
				String locale = Common.getLanguage();
				for (WidgetEntry entry : entries) {
					// The previous cursor is closed before c is reassigned. The last cursor
					// is closed in finally.
					c.close();
					c = attachment.query("WidgetTranslation",
							new String[] { "text" }, "widget = ? and locale = ?",
							new String[] { entry.id, locale }, null, null, null);
					if (c.moveToFirst()) {
						entry.prompt = Common.isNull(c.getString(0),
								entry.prompt);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}

			Log.d("omd.android.db.widgets.WidgetDataManager", entries.size() + " widgets found");
			Log.d("omd.android.db.widgets.WidgetDataManager", entries.toString());
			return entries;
		}
	}


	/**
	 * Returns the description of the MobileUI named rule, with ifnull preferring a translation's
	 * text over mui.description. The where clause keeps rows with no translation or one in the
	 * current language, and only the first returned row is used. No row or any error gives back
	 * rule itself.
	 */
	public static String getMobileUIDescription(Context context, String rule) {

		Cursor c = null;
		DBHelper dbHelper = null;
		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				String sql = "select ifnull(tra.text, mui.description) as description from MobileUI mui left outer join MobileUITranslation tra "
						+ " on tra.mobileUI = mui.id where (tra.locale is null or tra.locale = ?) and mui.name = ? and mui.configuration = ?";
				c = db.rawQuery(sql, new String[] {
						Common.getLanguage(), rule,
						Integer.toString(TaskDataManager.getBaseConfiguration(context)) });
				if (c.moveToFirst())
					return c.getString(0);
				else
					return rule;
			} catch (Exception e) {
				return rule;
			} finally {
				if (c != null)
					c.close();
				if (dbHelper != null)
					dbHelper.close();
			}
		}
	}

	/**
	 * True only when the MobileUI named -OMD- in the base configuration has a widget with this
	 * name; a query error counts as absent.
	 */
	public static boolean internalOMDWidgetExists(Context context, String widgetName) {
		Cursor c = null;
		DBHelper dbHelper = null;
		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				c = dbHelper
						.getReadableDatabase()
						.rawQuery(
								"select * from Widget w, MobileUI mui where mui.NAME='-OMD-' and w.MOBILEUI = mui.ID and w.NAME = ? and mui.configuration = ?",
								new String[] {
										widgetName,
										Integer.toString(TaskDataManager.getBaseConfiguration(context)) });
				return c.moveToFirst();
			} catch (Exception e) {
				return false;
			} finally {
				if (c != null) {
					c.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
	}

	/**
	 * Column 0 of the first row, or null.
	 */
	public static String getSqlPropertyQuery(Context context, String sql, String[] selectionArgs) {
		Cursor c = null;
		DBHelper dbHelper = null;
		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				c = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
				// Null covers both an empty result and a failed query, so callers cannot tell the
				// two apart.
				return c.moveToNext() ? c.getString(0) : null;
			} catch (Exception e) {
				Log.e("omd.android.db.widgets.WidgetDataManager", e.getMessage());
				return null;
			} finally {
				if (c != null) {
					c.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
	}

	public static boolean getSearchableFillAllValue(Context context, String sql, String[] selectionArgs) {
		// Only the text true in any letter case gives true; the null from an empty or failed query
		// gives false.
		return Boolean.parseBoolean(getSqlPropertyQuery(context, sql, selectionArgs));
	}

	/**
	 * Whether the counter takes a decimal point: the real and float widget types.
	 */
	public static boolean isDecimal(WidgetEntry entry) {
		// The comparison is case-sensitive, so REAL or Float do not count as decimal.
		return "real".equals(entry.getWidgetType()) || "float".equals(entry.getWidgetType());
	}

	/**
	 * Unlike the other loaders, columns are found with getColumnIndexOrThrow, so a query lacking
	 * name, description or imageURL throws on the first row; the error is logged and an empty
	 * vector is returned.
	 */
	public static Vector<MobileUIEntry> loadMobileUIEntries(Context context, String sql, String[] selectionArgs) {
		Cursor c = null;
		DBHelper dbHelper = null;
		Vector<MobileUIEntry> entries = new Vector<MobileUIEntry>();
		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				c = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
				while (c.moveToNext()) {
					MobileUIEntry entry = new MobileUIEntry();
					entry.name = c.getString(c.getColumnIndexOrThrow("name"));
					entry.description = c.getString(c.getColumnIndexOrThrow("description"));
					entry.imageURL = c.getString(c.getColumnIndexOrThrow("imageURL"));
					entries.add(entry);
				}
			} catch (Exception e) {
				Log.e("omd.android.db.widgets.WidgetDataManager", Common.getStackTrace(e));
			} finally {
				if (c != null) {
					c.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		return entries;
	}

	/**
	 * The order here sets the order of the select list, but loadWidgetEntries finds columns by name, so
	 * reordering is harmless. A name that is left out gives -1 from getColumnIndex, and that field
	 * stays at its default.
	 */
	public static final String widgetColumns[] = { "id", "name",
			"defaultValue", "sortValue", "editable", "prompt", "width",
			"widgetType", "mobileUI", "visible", "scanCount" };

	/**
	 * Joins widgetColumns in array order, adding alias and a dot before each name when alias is
	 * not empty. Example: getFieldNames("") gives "id, name, defaultValue, sortValue" and so on up
	 * to scanCount.
	 */
	public static String getFieldNames(String alias) {
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < widgetColumns.length; i++) {
			String columnName = widgetColumns[i];
			// The separator goes before every name but the first, so the list has no trailing
			// comma.
			if (sql.length() > 0)
				sql.append(", ");
			// Every caller passes "w", so the result begins "w.id, w.name, w.defaultValue".
			if (!Common.isEmpty(alias)) {
				sql.append(alias);
				sql.append(".");
			}
			sql.append(columnName);
		}
		return sql.toString();

	}

}
