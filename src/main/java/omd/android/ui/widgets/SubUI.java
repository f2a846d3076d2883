/*
 * Renders a repeatable group of sub-widgets. Each group, or element, is built from the widget
 * entries of the mobile UI whose name is this widget's default value, and the groups are kept in
 * step with the attachment's local extra XML. The constructor reads the inline option first. It
 * then builds either one element or one element per matching /Data/<name> node, giving each
 * element a cloned attachment entry with that node's attributes applied. Each element's widgets
 * sit in widgetList at the index carried by the layout tag "elementLayoutN". addElement and
 * removeElement keep that list, the tags, the count and the stored data aligned, and sub-widget
 * value changes pass through setValue to the outer ValueUpdater.
 */
package omd.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import omd.android.R;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.db.widgets.WidgetFactory;
import omd.android.util.Common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SubUI extends LinearLayout implements Widget, ValueUpdater {
	public static final String TAG = SubUI.class.getName();
	String id;
	String name;
	String defaultValue;
	/**
	 * Holds one inner vector of sub-widgets per element, indexed like the elementLayout tags;
	 * getAttributeValue reads it by element index.
	 */
	Vector<Vector<Widget>> widgetList = new Vector<Vector<Widget>>();
	private Context mContext;
	ValueUpdater valueUpdater;
	WidgetEntry widgetEntry;
	TaskAttachmentEntry taskAttachmentEntry;
	boolean inline = false;
	/**
	 * Number of element layouts shown when not inline. addElement raises it and removeElement
	 * lowers it, and it is also the index the next added element receives.
	 */
	int elements = 0;
	/**
	 * Sub-widget names, filled only while building an element that finds the list empty, so later
	 * elements do not append duplicate names.
	 */
	List<String> attributeNames = new Vector<String>();
	private boolean remove;
	
	public SubUI(Context context) {
		super(context);
		mContext = context;
	}

	public SubUI(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.spinner, this);
		processAttributes(attrs);
	}

	public SubUI(final Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.spinner, this);
		processAttributes(attrs);
	}

	public SubUI(final Context context, final WidgetEntry widgetEntry, final TaskAttachmentEntry taskAttachmentEntry, NameDescriptionAdapter options) {
		super(context);
		mContext = context;
		setName(widgetEntry.getName());
		setWidgetId(widgetEntry.getId());
		this.widgetEntry = widgetEntry;
		this.taskAttachmentEntry = taskAttachmentEntry;
		// Must run before the branches below, because the add button and the number of elements
		// built both depend on inline.
		processOptions(options);
		LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		inflater.inflate(R.layout.subui, this);
		((TextView)findViewWithTag("prompt")).setText(widgetEntry.getPrompt());
		// The add button is wired only for a non-inline, editable widget; in every other case it
		// is hidden.
		if (!inline && widgetEntry.isEditable()) {
			View b = findViewWithTag("subUIadd");
			b.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					addElement();
				};
			});
		}
		else {
			View b = findViewWithTag("subUIadd");
			b.setVisibility(View.GONE);
		}
		LinearLayout layout = (LinearLayout)findViewWithTag("subView");
		// Inline mode builds exactly one element, index 0, from the attachment entry itself and
		// gives it no removal control.
		if (inline) {
			layout.addView(createElementLayout(context, widgetEntry, taskAttachmentEntry, 0));
		}
		else {
			// Counts the /Data/<name> nodes; for example three nodes give elements 0, 1 and 2,
			// each with its own cloned entry. Zero nodes or unparsable XML give no elements.
			elements = getElementCount(taskAttachmentEntry);
			for (int element = 0; element < elements; element++) {
				layout.addView(createElementLayout(context, widgetEntry, adjustLocalExtra(taskAttachmentEntry, element), element));
			}
		}
	}

	/**
	 * Builds one element's vertical layout, adds the sub-widgets loaded through the parent's
	 * default value, and appends their list to the end of widgetList, so elements must be created
	 * in index order to keep indexes matching.
	 */
	public LinearLayout createElementLayout(final Context context, final WidgetEntry widgetEntry, final TaskAttachmentEntry taskAttachmentEntry, final int element) {
		final LinearLayout elementLayout = new LinearLayout(context);
		elementLayout.setOrientation(LinearLayout.VERTICAL);
		elementLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.backgroundColor));
		if (!inline) {
			// The tag carries the element index. The minus handler parses it back at click time
			// instead of capturing element, so it stays correct after removeElement renumbers the
			// tags.
			elementLayout.setTag("elementLayout"+element);
			LinearLayout minusLayout = (LinearLayout)((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.minus_layout, elementLayout);
			ImageButton b = (ImageButton) minusLayout.findViewWithTag("minus");
			// Removal is offered only when the entry is not confirmed (confirmed != 1) and
			// TaskDataManager reports the task as editable.
			if (taskAttachmentEntry.getConfirmed() != 1 && TaskDataManager.isEditable(getContext())) {
				b.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						String tag = (String)elementLayout.getTag();
						int element = Integer.parseInt(tag.substring("elementLayout".length()));
						removeElement(element);
					}
				});
			}
			else
				b.setVisibility(View.GONE);
		}
		List<WidgetEntry> widgetEntries = getSubWidgets(context, widgetEntry.getDefaultValue());
		Vector<Widget> widgets = new Vector<Widget>();
		boolean doAttributeNames = attributeNames.size() == 0;
		for(WidgetEntry subWidgetEntry : widgetEntries) {
			// Material sub-widgets get their name plus the element index as tag, so a sub-widget
			// named X in element 2 is tagged X2 and stays distinct across elements.
			if (subWidgetEntry.getWidgetType().equals("material"))
				subWidgetEntry.setTag(subWidgetEntry.getName()+element);
			Widget widget = WidgetFactory.createWidget(context, subWidgetEntry, taskAttachmentEntry, this, true);
			// A read-only parent makes every sub-widget read-only; otherwise each sub-widget keeps
			// its own editable flag.
			if (this.widgetEntry.isEditable() == false)
				widget.setEditable(false);
			else if(!subWidgetEntry.isEditable())
				widget.setEditable(false);
			widgets.add(widget);
			if (doAttributeNames)
				attributeNames.add(widget.getName());
			// Each sub-widget remembers its element layout and passes it back in value updates,
			// which ties the change to this element.
			widget.setLinearLayout(elementLayout);
			elementLayout.addView(widget.getView());
		}
		widgetList.add(widgets);
		return elementLayout;
	}

	@Override
	public boolean isInline() {
		return inline;
	}
	
	public void setInline(boolean inline) {
		this.inline = inline;
	}
	
	/**
	 * Loads the widgets of the mobile UI with the given name in the base configuration, ordered by
	 * sortValue, with name and configuration bound as query parameters.
	 */
	public List<WidgetEntry> getSubWidgets(Context context, String subUIName) {
		return WidgetDataManager.loadWidgetEntries(context, "select "+WidgetDataManager.getFieldNames("w") + " from Widget w, MobileUI mui where w.mobileUI = mui.id and mui.name = ? and mui.configuration = ? order by w.sortValue", new String[] {subUIName, Integer.toString(TaskDataManager.getBaseConfiguration(context))});
	}
	
	/**
	 * Used only by the XML-inflation constructors. It sets the prompt from the ListOfValues
	 * styleable, falls back to a fixed text when the attribute is absent, and recycles the
	 * TypedArray.
	 */
	protected void processAttributes(AttributeSet attrs) {
		if (attrs != null) {
	        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ListOfValues, 0, 0);
	        final String prompt = Common.isNull(a.getString(R.styleable.ListOfValues_prompt), "Undefined Prompt");
	        getPrompt().setText(prompt);
	        a.recycle();
		}
	}

	public TextView getPrompt() {
		return (TextView) findViewWithTag("prompt");
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getWidgetId() {
		return id;
	}

	public void setWidgetId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setValue(String value) {
		throw new RuntimeException("Method not implemented!");
	}

	@Override
	public void setEditable(boolean editable) {
		// Only disabling is handled; passing true leaves the view unchanged.
		if (!editable) {
			ViewGroup subUIWidget = (ViewGroup) getView();
			// Reaches the subUIWidget container through a fixed child path, so this depends on the
			// structure of the inflated layout.
			LinearLayout elementLayout = (LinearLayout) subUIWidget.getChildAt(0);
			LinearLayout layout0 = (LinearLayout) elementLayout.getChildAt(2);
			subUIWidget = (LinearLayout) layout0.findViewWithTag("subUIWidget");
			if (subUIWidget != null) {
				View b = subUIWidget.findViewWithTag("minus");
				b.setVisibility(View.GONE);
			}
			// Disables every sub-widget in every element in turn.
			Iterator<Vector<Widget>> iter = widgetList.iterator();
			while(iter.hasNext()) {
				Vector<Widget> widgets = iter.next();
				Iterator<Widget> iter2 = widgets.iterator();
				while(iter2.hasNext()) {
					Widget w = iter2.next();
					w.setEditable(editable);
				}
			}
			View b = findViewWithTag("subUIadd");
			b.setVisibility(View.GONE);
			View view = elementLayout.findViewWithTag("subUIWidget");
			if (view != null)
				view.setVisibility(View.GONE);
		}
	}

	@Override
	public void clearValue() {
	}

	@Override
	public void setValueUpdater(ValueUpdater valueUpdater) {
		this.valueUpdater = valueUpdater;
	}

	@Override
	public String getValue() {
		return null;
	}

	@Override
	public void setValue(LinearLayout elementLayout, String widgetName,
			String widgetId, String value, boolean checkVisibility,
			boolean extractExtraValues) throws Exception {
		// Inline mode reports the change to the outer updater through an AsyncSetValue task;
		// otherwise it forwards the call directly. Either way the element layout is kept, so the
		// receiver knows which element changed.
		if (inline)
			new AsyncSetValue(mContext, elementLayout, valueUpdater, widgetName, widgetId, value, checkVisibility, extractExtraValues).execute();
		else
			valueUpdater.setValue(elementLayout, widgetName, widgetId, value, checkVisibility, extractExtraValues);
	}

	@Override
	public Widget findWidget(String name) {
		// Searches under this view's first child first and falls back to the outer updater;
		// returns null when neither finds the name.
		LinearLayout parent = (LinearLayout)((ViewGroup) getView()).getChildAt(0);
		Widget widget = MobileUIHelper.findWidget(parent, name);
		if (widget != null)
			return widget;
		if (valueUpdater != null)
			return valueUpdater.findWidget(name);
		return null;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setLinearLayout(LinearLayout elementLayout) {
	}

	@Override
	public List<String> getAttributeNames() {
		return attributeNames;
	}

	@Override
	public String getAttributeValue(int element, String attributeName) {
		// Returns the value of the first sub-widget with this name in the given element. An
		// element index outside widgetList throws, and an unknown name gives null.
		Iterator<Widget> iter = widgetList.get(element).iterator();
		while(iter.hasNext()) {
			Widget widget = iter.next();
			if (widget.getName().equals(attributeName))
				return widget.getValue();
		}
		return null;
	}
	
	/**
	 * Returns a clone of the entry whose local extra values are overwritten with the attributes of
	 * the element-th /Data/<name> node. XPath positions start at 1, so element 0 selects
	 * position() = 1. On any parse or selection failure the clone is returned unchanged.
	 */
	protected TaskAttachmentEntry adjustLocalExtra(TaskAttachmentEntry taskAttachmentEntry, int element) {
		TaskAttachmentEntry entry = taskAttachmentEntry.clone();
		try {
			Document doc = Common.parseXML(taskAttachmentEntry.getLocalExtra());
			NodeList nodes = Common.selectNodes(doc, "/Data/"+getName()+"[position() = "+(element+1)+"]");
			if (nodes != null && nodes.getLength() > 0) {
				Element attrElement = (Element)nodes.item(0);
				NamedNodeMap map = attrElement.getAttributes();
				for(int i = 0; i < map.getLength(); i++) {
					String attrName = map.item(i).getNodeName();
					String attrValue = attrElement.getAttribute(attrName);
					entry.setLocalExtraValue(mContext, attrName, attrValue);
				}
				entry.prePersistOrUpdate();
			}
		}
		catch (Exception ex) {
			// ignore
		}
		return entry;
	}
	
	/**
	 * Counts the /Data/<name> nodes in the local extra; no nodes or any exception yield 0.
	 */
	protected int getElementCount(TaskAttachmentEntry taskAttachmentEntry) {
		int result = 0;
		try {
			Document doc = Common.parseXML(taskAttachmentEntry.getLocalExtra());
			NodeList nodes = Common.selectNodes(doc, "/Data/"+getName());
			if (nodes != null && nodes.getLength() > 0) 
				result = nodes.getLength();
		}
		catch (Exception ex) {
			// ignore
		}
		return result;
	}
	
	protected void processOptions(NameDescriptionAdapter options) {
		// Only an "inline" option changes the flag, and Boolean.parseBoolean gives false for
		// anything other than "true" in any letter case.
		int index = options.findValuePosition("inline");
		if (index >= 0) {
			String val = options.getDescription(index);
			try {
				inline = Boolean.parseBoolean(val);
			} catch (Exception ex) {
				Log.w(TAG, "inline parameter not readable");
			}
		}
	}
	
	/**
	 * The order matters. First the new node is created in the stored entry so that
	 * adjustLocalExtra finds it at index elements. Next the layout is built and tagged with that
	 * index, and only then is the count raised. With two existing elements, the new one is read
	 * from position 3 and tagged elementLayout2.
	 */
	protected void addElement() {
		taskAttachmentEntry.createLocalElement(getContext(), getName());
		LinearLayout layout = (LinearLayout)findViewWithTag("subView");
		TaskAttachmentEntry taskAttachmentEntry = adjustLocalExtra(this.taskAttachmentEntry, elements);
		final LinearLayout elementLayout = createElementLayout(getContext(), widgetEntry, taskAttachmentEntry, elements);
		elementLayout.setTag("elementLayout"+elements);
		layout.addView(elementLayout);
		elements++;
		try {
			//get first element
			List<WidgetEntry> widgetEntries = getSubWidgets(mContext, widgetEntry.getDefaultValue());
			// Sends a set-value for the first sub-widget with null name and value, with visibility
			// check and extra-value extraction on, so the outer updater can react to the new
			// element; failures are only logged.
			if (widgetEntries.size() > 0)
				setValue(elementLayout, null, widgetEntries.get(0).getId(), null, true, true);
		}
		catch(Exception ex) {
			Log.w(TAG, ex.getMessage());
		}
	}
	
	@Override
	public int getElementCount() {
		return elements;
	}
	
	/**
	 * Removes the element's layout, widget list and stored data, then shifts later tags down by
	 * one. For example, removing element 1 of 4 retags elementLayout2 to elementLayout1 and
	 * elementLayout3 to elementLayout2, which keeps tags equal to widgetList indexes.
	 */
	public void removeElement(int element) {
		LinearLayout layout = (LinearLayout)findViewWithTag("subView");
		layout.removeView(layout.findViewWithTag("elementLayout"+element));
		widgetList.remove(element);
		taskAttachmentEntry.removeElement(getContext(), getName(), element);
		elements--;
		for (int i = element; i < elements; i++) {
			layout.findViewWithTag("elementLayout"+(i+1)).setTag("elementLayout"+i);
		}
	}

	@Override
	public void setRemoveFlag(boolean removeFlag) {
		remove = removeFlag;
	}

	@Override
	public boolean isRemovable() {
		return remove;
	}

	public Vector<Vector<Widget>> getWidgetList() {
		return widgetList;
	}
}
