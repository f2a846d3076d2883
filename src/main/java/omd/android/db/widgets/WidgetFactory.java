/*
 * Builds the UI widget for a WidgetEntry by switching on its type string, and attaches the
 * supplied ValueUpdater to the result. Option and radio widgets go through setListProperties. It
 * reads per-widget "property:" rows from WidgetOption (searchable, sql, searchableFillAll) to pick
 * the query and parameters. It then either gives the widget a NameDescriptionAdapter or lets the
 * widget run a searchable query itself. Text, slider, remote, sub-UI and date-time widgets get a
 * plain adapter over all their WidgetOption rows from getOptions.
 */
package omd.android.db.widgets;

import android.content.Context;

import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.ui.widgets.Checkbox;
import omd.android.ui.widgets.Counter;
import omd.android.ui.widgets.DateTime;
import omd.android.ui.widgets.Image;
import omd.android.ui.widgets.ListOfValues;
import omd.android.ui.widgets.ListWidget;
import omd.android.ui.widgets.Material;
import omd.android.ui.widgets.Pad;
import omd.android.ui.widgets.Radio;
import omd.android.ui.widgets.Remote;
import omd.android.ui.widgets.Slider;
import omd.android.ui.widgets.SubUI;
import omd.android.ui.widgets.Text;
import omd.android.ui.widgets.ValueUpdater;
import omd.android.ui.widgets.Widget;
import omd.android.util.Common;

public class WidgetFactory {

	/**
	 * Types are matched case-sensitively, and integer, float and real all produce a Counter. Any
	 * other type string returns null, so callers must handle a null widget.
	 */
	public static Widget createWidget(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry, ValueUpdater valueUpdater, boolean isTablet) {
		Widget widget = null;

		if ("slider".equals(entry.getWidgetType()))
			widget = createSlider(context, entry, taskEntry);
		else if ("integer".equals(entry.getWidgetType())
				|| "float".equals(entry.getWidgetType())
				|| "real".equals(entry.getWidgetType()))
			widget = createCounter(context, entry, taskEntry);
		else if ("boolean".equals(entry.getWidgetType()))
			widget = createCheckbox(context, entry, taskEntry);
		else if ("option".equals(entry.getWidgetType()))
			widget = createListOfValues(context, entry, taskEntry, isTablet);
		else if ("string".equals(entry.getWidgetType()))
			widget = createText(context, entry, taskEntry);
		else if ("subUI".equals(entry.getWidgetType()))
			widget = createSubUI(context, entry, taskEntry);
		else if ("datetime".equals(entry.getWidgetType()))
			widget = createDateTime(context, entry, taskEntry);
		else if ("radio".equals(entry.getWidgetType()))
			widget = createRadio(context, entry, taskEntry);
		else if ("material".equals(entry.getWidgetType()))
			widget = createMaterial(context, entry, taskEntry);
		else if ("pad".equals(entry.getWidgetType()))
			widget = createPad(context, entry, taskEntry);
		else if ("remote".equals(entry.getWidgetType()))
			widget = createRemote(context, entry, taskEntry);
		else if ("image".equals(entry.getWidgetType()))
			widget = createImage(context, entry, taskEntry);

		if (widget != null)
			widget.setValueUpdater(valueUpdater);

		return widget;
	}

	/**
	 * The list's initial selection comes from the task entry's local extra value stored under the
	 * widget's name.
	 */
	protected static Widget createListOfValues(Context context,
			WidgetEntry entry, TaskAttachmentEntry taskEntry, boolean isTablet) {
        ListOfValues widget = new ListOfValues(context, entry, taskEntry, isTablet, true);
		return setListProperties(context, entry, widget, taskEntry.getLocalExtraValue(entry.getName()));
	}

	/**
	 * searchable is true when a "property:searchable" option row exists. A "property:sql" row's
	 * description, when present, replaces the built-in query. fillAll is forced true for
	 * non-searchable lists, so those always load every option.
	 */
	public static Widget setListProperties(final Context context, final WidgetEntry entry, final ListWidget widget, final String defaultValue) {
		final String queryProperty = "select 1 from WidgetOption wo where wo.widget = ? and wo.value = 'property:searchable'";
		boolean searchable = WidgetDataManager.getBooleanWidgetProperty(context, queryProperty,
				new String[] {entry.getId()});

		final String queryPropertySql = "select wo.description as description from WidgetOption wo where wo.widget = ? and wo.value = 'property:sql'";
		String propertySql = WidgetDataManager.getSqlPropertyQuery(context, queryPropertySql,
				new String[] {entry.getId()});

		final String queryPropertyFillAll = "select wo.description as description from WidgetOption wo where wo.widget = ? and wo.value = 'property:searchableFillAll'";
		final boolean fillAll = WidgetDataManager.getSearchableFillAllValue(context, queryPropertyFillAll,
				new String[] {entry.getId()}) || !searchable;

		String lang = Common.getLanguage();

		String query = propertySql;
		String[] params = null;
		if (propertySql != null) {
			// A custom SQL query is bound with three parameters in this order: the current task
			// id, then two LIKE patterns.
			params = !fillAll ? new String[] {
							TaskDataManager.getCurrentTaskId(context),
							"%123456789abcdefghijklmnopqrstuvwxyz%",
							"%123456789abcdefghijklmnopqrstuvwxyz%"
					} :
					new String[] {
							TaskDataManager.getCurrentTaskId(context),
							"%%",
							"%%",
					};
		} else {
			// Built-in query: id, code, and the translation for the current language, falling back
			// to the raw description. Property rows are excluded, code or description are filtered
			// by the two LIKE parameters, and rows are ordered by description (column 3) then code
			// (column 2). With three columns, no row has an image URL.
			query = "select wo.id, wo.value as code, ifnull(tra.text, wo.description) as description from WidgetOption wo "
					+ "left outer join WidgetOptionTranslation tra on tra.widgetOption = wo.id and tra.locale = '"
					+ lang
					+ "' "
					+ "where wo.widget = ? and wo.value NOT LIKE 'property:%' and (code like ? or description like ?) order by 3, 2";
			params = !fillAll ? new String[]{
					entry.getId(),
					"%123456789abcdefghijklmnopqrstuvwxyz%",
					"%123456789abcdefghijklmnopqrstuvwxyz%"
			} :
					new String[] {
							entry.getId(),
							"%%",
							"%%",
					};
		}
		NameDescriptionAdapter adapter = new NameDescriptionAdapter(context,
				query, params);

		// The entry's default is applied only when the widget has none, so a default the widget
		// already holds wins.
		if (Common.isNotEmpty(entry.getDefaultValue()) && Common.isEmpty(widget.getDefaultValue())) {
			widget.setDefaultValue(entry.getDefaultValue());
		}
		// Searchable widgets receive the query text and run their own lookups; the others receive
		// the prepared adapter and the initial value.
		if (searchable) {
			widget.clearFocus(false);
			widget.setSearchable(query, entry, defaultValue, fillAll);
		} else
			widget.setAdapter(adapter, defaultValue);
		// Every ListWidget passed here must also be a Widget, or this cast throws.
		return (Widget) widget;
	}

	protected static Widget createCheckbox(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry) {
		return new Checkbox(context, entry, taskEntry);
	}

	protected static Widget createText(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry) {
		NameDescriptionAdapter options = getOptions(context, entry);
		return new Text(context, entry, taskEntry, options);
	}

	protected static Widget createCounter(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry) {
		return new Counter(context, entry, taskEntry);
	}

	protected static Widget createSlider(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry) {
		NameDescriptionAdapter options = getOptions(context, entry);
		return new Slider(context, entry, taskEntry, options);
	}
	protected static Widget createRemote(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry) {
		NameDescriptionAdapter options = getOptions(context, entry);
		return new Remote(context, entry, taskEntry, options);
	}

	protected static Widget createImage(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry) {
		return new Image(context, entry, taskEntry);
	}
	
	/**
	 * Returns every WidgetOption row of the widget, including any "property:" rows, untranslated
	 * and unordered, with three columns (id, value, description).
	 */
	public static NameDescriptionAdapter getOptions(Context context, WidgetEntry entry) {
		String query = "select o.id, o.value, o.description as description from WidgetOption o where o.widget = ?";
		return new NameDescriptionAdapter(context, query , new String[]{entry.getId()});
	}

	protected static Widget createSubUI(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry){
		NameDescriptionAdapter options = getOptions(context, entry);
		return new SubUI(context, entry, taskEntry, options);
	}

	protected static Widget createDateTime(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry) {
		NameDescriptionAdapter options = getOptions(context, entry);
		return new DateTime(context, entry, taskEntry, options);
	}

	/**
	 * Radio buttons share the option-list path with ListOfValues, including the searchable and
	 * custom-SQL properties.
	 */
	protected static Widget createRadio(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry) {
		Radio widget = new Radio(context, entry, taskEntry);
		return setListProperties(context, entry, widget, taskEntry.getLocalExtraValue(entry.getName()));
	}

	protected static Widget createMaterial(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry) {
		return new Material(context, entry, taskEntry);
	}

	protected static Widget createPad(Context context, WidgetEntry entry,
			TaskAttachmentEntry taskEntry) {
		return new Pad(context, entry, taskEntry);
	}

}
