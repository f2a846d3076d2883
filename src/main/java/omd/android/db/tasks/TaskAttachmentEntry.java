package omd.android.db.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import omd.android.db.FlowPreferenceManager;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.location.LocationUpdateManager;
import omd.android.util.Common;
import omd.mobile.map.Geocode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TaskAttachmentEntry implements Cloneable{
	public static enum Defaults {
		Q0, quantity, planned, content, reference, unitOfMeasure, processFlow, subType, size,
		prefix, scanCode,
		productCategory, productCode, productDescription,
		taskId, configId;

		/**
		 * match pattern used to see if a default value is set by the use of any of the below enumeration values
		 */
		static String matchPattern() {
			// Builds an alternation of all enum names, "(Q0|quantity|planned|...|configId)".
			// Callers use String.matches, so the whole value must equal one name.
			StringBuilder ret = new StringBuilder("(");

			boolean first = true;
			for (Defaults dv : Defaults.values()) {
				if (first) {
					first = false;
				} else {
					ret.append("|");
				}
				ret.append(dv.name());
			}
			ret.append(")");
			return ret.toString();
		}

		public static String getAttributeValue(TaskAttachmentEntry attachment, String purpose) {
			return getAttributeValue(null, attachment, purpose);
		}
		
		public static String getAttributeValue(Context context, TaskAttachmentEntry attachment, String purpose) {
			Defaults d;
			try {
				// A null or unknown purpose yields null instead of an exception.
				d = Defaults.valueOf(purpose);
			} catch (IllegalArgumentException e) {
				return null;
			} catch (NullPointerException e) {
				return null;
			}

			switch (d) {
			case Q0:
			case quantity:
			case planned:
				// Q0, quantity and planned all report the attachment quantity. For example, 3
				// becomes "3.0".
				return Float.toString(attachment.getQuantity());
			case content:
				return attachment.getContent();
			case processFlow:
				return attachment.getProcessFlow();
			case subType:
				return attachment.getSubType();
			case size:
				return attachment.getSize();
			case reference:
				return attachment.getReference();
			case unitOfMeasure:
				return attachment.getUnitOfMeasure();
			case taskId:
				// Task-based values need a context to load the task; without one they are null.
				if (context == null) {
					return null;
				} else {
					TaskEntry entry = TaskDataManager.getTaskEntry(context, attachment.getTask());
					if (entry == null) {
						return null;
					} else {
						return entry.getExternalId();
					}
				}
			case configId:
				if (context == null) {
					return null;
				} else {
					TaskEntry entry = TaskDataManager.getTaskEntry(context, attachment.getTask());
					if (entry == null) {
						return null;
					} else {
						return String.valueOf(entry.getConfiguration());
					}
					}
			}
			return null;
		}
	}
	
	String id;
	String screenType;
	String processFlow;
	float quantity;
	/**
	 * -1 is the initial value before a quantity is set.
	 */
	int actualQuantity = -1;
	int returnedQuantity = -1;
	
	public int getReturnedQuantity() {
		return returnedQuantity;
	}

	public void setReturnedQuantity(int returnedQuantity) {
		this.returnedQuantity = returnedQuantity;
	}

	String content;
	String subType;
	String device;
	String format;
	String version;
	byte[] binaryContent;
	String task;
	int attachmentType;
	int confirmed;
	String extra;
	String reference;
	String unitOfMeasure;
	String externalId;
	String sent;
	String geocode;

	public String getGeocode() {
		return geocode;
	}

	public void setGeocode(String geocode) {
		this.geocode = geocode;
	}

	String size;
	String sortingValue;
	String groupingValue;
	/**
	 * additional attachment information kept on the device
	 */
	private String localExtra;
	/**
	 * Cache of the parent task, not serialized and loaded on first use.
	 */
	private transient TaskEntry taskEntry;
	Date createdOn;
	String createdBy;

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Gets nativeContent, if not empty, content otherwise.
	 */
	public String getNativeContent() {
		return Common.isEmpty(nativeContent) ? content : nativeContent;
	}

	public void setNativeContent(String nativeContent) {
		this.nativeContent = nativeContent;
	}
	
	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}
	
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public byte[] getBinaryContent() {
		return binaryContent;
	}

	public void setBinaryContent(byte[] binaryContent) {
		this.binaryContent = binaryContent;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public int getAttachmentType() {
		return attachmentType;
	}

	public void setAttachmentType(int type) {
		this.attachmentType = type;
	}
	
	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getUnitOfMeasure() {
		return unitOfMeasure;
	}

	public void setUnitOfMeasure(String unitOfMeasure) {
		this.unitOfMeasure = unitOfMeasure;
	}

	public float getQuantity() {
		return quantity;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}
	
	public int getActualQuantity() {
		return actualQuantity;
	}

	public void setActualQuantity(int actualQuantity) {
		this.actualQuantity = actualQuantity;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getSent() {
		return sent;
	}

	public void setSent(String sent) {
		this.sent = sent;
	}

	public String getProcessFlow() {
		return processFlow;
	}

	public void setProcessFlow(String processFlow) {
		this.processFlow = processFlow;
	}

	public String getLocalExtra() {
		return localExtra;
	}

	public void setLocalExtra(String localExtra) {
		this.localExtra = localExtra;
	}
	
	public int getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(int confirmed) {
		this.confirmed = confirmed;
	}
	
	public String getScreenType() {
		return screenType;
	}

	public void setScreenType(String screenType) {
		this.screenType = screenType;
	}

	public String getSortingValue() {
		return sortingValue;
	}

	public void setSortingValue(String sortingValue) {
		this.sortingValue = sortingValue;
	}
	
	public String getGroupingValue() {
		return groupingValue;
	}

	public void setGroupingValue(String groupingValue) {
		this.groupingValue = groupingValue;
	}

	transient Document localExtraDoc;
	transient Document extraDoc;
	/** externally managed native format content, if present. */
	private transient String nativeContent;

	/**
	 * Parse the local extra values
	 */
	public void parseLocalExtraValues() {
		if (Common.isNotEmpty(getLocalExtra())) {
			try {
				localExtraDoc = Common.parseXML(getLocalExtra());
			} catch (Exception e) {
				Log.w(TAG,
						String.format(
								"Exception while XML-parsing extra: %s",
								getLocalExtra()), e);
			}
		}
	}
	
	/**
	 * parse the extra values
	 */
	public void parseExtraValues() {
		if (Common.isNotEmpty(getExtra())) {
			try {
				extraDoc = Common.parseXML(getExtra());
			} catch (Exception e) {
				Log.w(TAG,
						String.format(
								"Exception while XML-parsing extra: %s",
								getExtra()), e);
			}
		}
	}

	/**
	 * Serializes localExtraDoc back into localExtra. A null document, or a print failure, clears
	 * localExtra.
	 */
	public void prePersistOrUpdate() {
		if (localExtraDoc != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				Common.print(localExtraDoc, out, true);
				setLocalExtra(out.toString());
			} catch (Exception e) {
				
				Log.d(TAG, "Exception while printing localExtraDoc");
				setLocalExtra(null);
			}
		} else {
			setLocalExtra(null);
		}
	}
	
	/**
	 * Returns the serialized extraDoc, or the raw extra when it was never parsed or cannot be
	 * printed.
	 */
	public String getExtraFromDoc() {
		if (extraDoc != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				Common.print(extraDoc, out, true);
				return out.toString();
			} catch (Exception e) {
				Log.d(TAG, "Exception while printing extraDoc");
				return getExtra();
			}
		} else {
			return getExtra();
		}
	}
	
	/**
	 * set local extra documents values
	 * 
	 * @param name attribute name
	 * @param value attribute value
	 */
	public void setLocalExtraValue(Context context, String name, String value) {
		try {
			createLocalExtraDoc(context);
			
			NodeList nodes = Common.selectNodes(localExtraDoc, "/Data");
			if (nodes != null && nodes.getLength() > 0) {
				Element el = (Element) nodes.item(0);
				// A null value removes the attribute. Other values have characters that are
				// illegal in XML replaced first.
				if (value == null) {
					el.removeAttribute(name);
				} else {
					el.setAttribute(name, Common.replaceIllegalXmlCharacters(value));
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, Common.getStackTrace(ex));
		}
	}
	
	/**
	 * set local extra documents elements and values
	 * 
	 * @param elementName element name
	 * @param index position of the element among its siblings
	 * @param name attribute name
	 * @param value attribute value
	 */
	public void setLocalExtraValue(Context context, String elementName, int index, String name, String value) {
		try {
			createLocalExtraDoc(context);
			
			// The index is zero-based while XPath positions start at 1. For example, element
			// "Item" with index 0 gives /Data/Item[position() = 1]. An empty element name applies
			// the position to /Data itself.
			String xpath = "/Data" + (Common.isEmpty(elementName) ? "" : "/" + elementName) + "[position() = " + (index + 1) + "]";
			NodeList nodes = Common.selectNodes(localExtraDoc, xpath);
			if (nodes != null && nodes.getLength() > 0) {
				Element el = (Element) nodes.item(0);
				if (value == null) {
					el.removeAttribute(name);
				} else {
					el.setAttribute(name, Common.replaceIllegalXmlCharacters(value));
				}
			} else {
				// When no match exists, a new element is appended at the end whatever the index,
				// so index 3 with no siblings creates the first one.
				Element el = localExtraDoc.createElement(elementName);
				if (value != null) {
					el.setAttribute(name, Common.replaceIllegalXmlCharacters(value));
				}
				
				nodes = Common.selectNodes(localExtraDoc, "/Data");
				if (nodes != null && nodes.getLength() > 0) {
					Element dataEl = (Element) nodes.item(0);
					dataEl.appendChild(el);
				}
			}

		} catch (Exception ex) {
			Log.e(TAG, Common.getStackTrace(ex));
		}
	}
	
	/**
	 * method used to set extra document value, regardless of {@link #localExtra}
	 * should only be used on rare occasions. In most cases, using
	 * {@link #setLocalExtraValue(Context, String, String)} is more appropriate
	 * 
	 * @param name attribute name
	 * @param value attribute value
	 */
	public void setExtraValue(String name, String value) {
		if (!Common.isEmpty(getExtra())) {
			
			try {
				parseExtraValues();
				NodeList nodes = Common.selectNodes(extraDoc, "/Data");
				if (nodes != null) {
					Element el = (Element) nodes.item(0);
					if (el != null) {
						if (value == null) {
							el.removeAttribute(name);
						} else {
							el.setAttribute(name, Common.replaceIllegalXmlCharacters(value));
						}
					}
				} 
				
			} catch (Exception e) {
				Log.e(TAG, Common.getStackTrace(e));
			}
		}
	}
	
	/**
	 * The document is built once and then reused. Enrichment calls setLocalExtraValue, which
	 * re-enters here, but by then localExtraDoc is set, so it does not recurse.
	 */
	protected void createLocalExtraDoc(Context context) throws Exception {
		if (localExtraDoc == null) {
			if (Common.isEmpty(getLocalExtra())) {
				boolean showDetails = FlowPreferenceManager.getBooleanValue(
						context,
						"itemsDeliveredShowDetails",
						false);
				
				localExtraDoc = Common.createDocument();
				Element root = localExtraDoc.createElement("Data");
				localExtraDoc.appendChild(root);
				
				if (showDetails) {
					enrichLocalExtraDoc(context);
				}
			} else {
				// If the stored string cannot be parsed, localExtraDoc stays null and callers'
				// selections fail inside their own catch blocks.
				parseLocalExtraValues();
			}
		} 
	}
	
	/**
	 * Add prompts in case of showdetails
	 */
	protected void enrichLocalExtraDoc(Context context) throws Exception {
		
		try {
			String sql = "select " + WidgetDataManager.getFieldNames("w") + " from Widget w left outer join MobileUI m on w.mobileUI = m.id left outer join TaskAttachment ta on m.name = ta.processFlow where ta.id = ? and m.configuration = ?";
			List<WidgetEntry> widgetEntries = WidgetDataManager.loadWidgetEntries(context, sql, new String[]{getId(), Integer.toString(TaskDataManager.getBaseConfiguration(context))});
			for (WidgetEntry widgetEntry : widgetEntries) {
				setLocalExtraValue(context, widgetEntry.getName() + "Prompt", widgetEntry.getPrompt());
			}
		} catch (Exception ex) {
			Log.e(TAG, Common.getStackTrace(ex));
		}
	}

	/**
	 * return {@link #localExtra} nodes matching the supplied xpath expression
	 */
	public NodeList getLocalExtraNodes(String expr) {
		if (localExtraDoc == null)
			parseLocalExtraValues();

		try {
			return Common.selectNodes(localExtraDoc, expr);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * return {@link #extra} nodes matching the supplied xpath expression
	 */
	public NodeList getExtraNodes(String expr) {
		if (extraDoc == null)
			parseExtraValues();

		try {
			return Common.selectNodes(extraDoc, expr);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Get extraNodes from the enriched (able to retrieve task Information)
	 */
	private NodeList getEnrichedExtraNodes(Context context, String expr) {
		if (extraDoc == null)
			parseExtraValues();

		Document enrichedExtraDoc = getEnrichedExtraDoc(context);

		try {
			return Common.selectNodes(enrichedExtraDoc, expr);
		} catch (Exception e) {
			return null;
		}
	}

	public String getExtraString(String expr) {
		if (extraDoc == null)
			parseExtraValues();

		try {
			return Common.selectString(extraDoc, expr);
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getExtraValue(String name) {
		if (extraDoc == null)
			parseExtraValues();
		try {
			NodeList elements = Common.selectNodes(extraDoc, "/Data");
			if (elements != null && elements.getLength() > 0) {
				Element el = (Element) elements.item(0);
				if (el.hasAttribute(name)) {
					return el.getAttribute(name);
				}
			}

		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
		}
		return null;
	}

	/**
	 * get specific Data attribute value from localExtra
	 */
	public String getLocalExtraValue(String name) {
		// Unlike getExtraValue, this never parses the string. It returns null until the document
		// has been created or parsed.
		if (localExtraDoc == null)
			return null;
		
		try {
			NodeList elements = Common.selectNodes(localExtraDoc, "/Data");
			if (elements != null && elements.getLength() > 0) {
				Element el = (Element) elements.item(0);
				if (el.hasAttribute(name)) {
					return el.getAttribute(name);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
		}
		return null;
	}
	
	public NodeList getLocalElements(Context context, String xpath) {
		try {
			createLocalExtraDoc(context);
			
			return Common.selectNodes(localExtraDoc, xpath);
		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
		}
		return null;
	}
	
	public Element createLocalElement(Context context, String name) {
		try {
			createLocalExtraDoc(context);
			
			Element el = getLocalElement(context, name);
			// The first child is taken to be the Data root created or parsed above.
			localExtraDoc.getFirstChild().appendChild(el);
			
			return el;
		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
		}
		return null;
	}
	
	public Element getLocalElement(Context context, String name) {
		boolean showDetails = FlowPreferenceManager.getBooleanValue(
				context,
				"itemsDeliveredShowDetails",
				false);
		// Requires localExtraDoc to exist already; createLocalElement ensures that.
		Element el = localExtraDoc.createElement(name);
		
		if (showDetails) {
			String sql = "select " + WidgetDataManager.getFieldNames("w") + " from Widget w left outer join MobileUI m on w.mobileUI = m.id where m.name = ? and m.configuration = ?";
			List<WidgetEntry> widgetEntries = WidgetDataManager.loadWidgetEntries(context, sql, new String[]{name, Integer.toString(TaskDataManager.getBaseConfiguration(context))});
			for (WidgetEntry widgetEntry : widgetEntries) {
				if (Common.isNotEmpty(widgetEntry.getPrompt())) {
					el.setAttribute(widgetEntry.getName() + "Prompt", widgetEntry.getPrompt());
				}
			}
		}
		
		return el;
	}
	
	/**
	 * Removes the element, then lowers the Data attribute named by the element's name attribute by
	 * count (planned 5, count 2 gives 3), and stores the result. If the planned value is not
	 * numeric, the element is already gone when false is returned.
	 */
	public boolean remove(Context context, Element el, int count) {
		try {
			Node parent = el.getParentNode();
			parent.removeChild(el);
			
			String planned = getLocalExtraValue(el.getAttribute("name"));
			int intPlanned = Integer.parseInt(planned);
			intPlanned -= count;
			setLocalExtraValue(context, el.getAttribute("name"), Integer.toString(intPlanned));
			
			prePersistOrUpdate();
			AttachmentDataManager.setLocalExtra(this, context);
			return true;
		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
		}
		
		return false;
		
	}
	
	public int getPackageAmount(String code) {
		/* get package amount, if any */
		try {
			// The code is placed inside double quotes in the path. When no package matches, or its
			// amount is not numeric, the amount is 1.
			NodeList nodes = getExtraNodes("//Package[@code = \"" + code + "\"]");
			if (nodes != null && nodes.getLength() > 0) {
				return Integer.parseInt(((Element) nodes.item(0)).getAttribute("amount"));
				
			}
		} catch (NumberFormatException nfe) {
		}
		return 1;
	}
	
	/**
	 * get a string defaultValue from the widget or the extra data, or take an appropriate action
	 */
	
	public String getEvaluatedStringDefaultValue(Context context, WidgetEntry we) {
		String dv = we.getDefaultValue();

		if (Common.isNotEmpty(dv)) {
			return getEvaluatedStringDefaultValue(context, dv);
		} else {
			return getExtraValue("default" + we.getName());
		}
	}
	
	public String getEvaluatedStringDefaultValue(Context context, String dv) {
		String ret = null;

		if (Common.isNotEmpty(dv)) {
			// allow the defaultValue to hold an xpath
			// expression

			try {
				// This only checks syntax. A bare word such as "pending" also compiles as a
				// location path, so it goes through the lookups below and is returned as is when
				// none of them match.
				XPathFactory.newInstance().newXPath().compile(dv);
			} catch (XPathExpressionException xpe) {
				// most likely, this is a simple default value, such as
				// "pending", which should obviously be returned just as is
				return dv;
			}

			// we do have a valid xpath expression
			NodeList defaultNodes = getEnrichedExtraNodes(context, dv);
			// Lookups run in order: the enriched extra document (extra plus task data), then the
			// Defaults names, then a string evaluation on extra. A literal is returned last,
			// unless it starts with "/".
			if (defaultNodes != null && defaultNodes.getLength() > 0) {
				return defaultNodes.item(0).getNodeValue();
			} else if (dv.matches(Defaults.matchPattern())) {
				return getAttributeValue(context, dv);
			} else {
				ret = getExtraString(dv);

				if (Common.isNotEmpty(ret)) {
					return ret;
				} else if (dv.startsWith("/")) {
					// we *expected* a valid xpath expression but
					// for whatever reason, the evaluation is not returning
					// correct results.
					return null;
				} else {
					return dv;
				}
			}
		} else {
			return null;
		}
	}
	
	
	private String getAttributeValue(String k) {
		return Defaults.getAttributeValue(this, k);
	}

	private String getAttributeValue(Context context, String k) {
		return Defaults.getAttributeValue(context, this, k);
	}

	/**
	 * get a boolean defaultValue from the widget or the extra data, or take an
	 * appropriate action
	 */
	public String getEvaluatedBooleanDefaultValue(Context context, WidgetEntry we) {
		return getEvaluatedBooleanDefaultValue(context, we, this);
	}

	public static String getEvaluatedBooleanDefaultValue(Context context, WidgetEntry we,
			TaskAttachmentEntry tae) {
		return getEvaluatedBooleanDefaultValue(context, we.getDefaultValue(),
				tae.getExtraValue("default"
						+ we.getName()), tae);
	}

	/**
	 * {@link #getEvaluatedBooleanDefaultValue(Context, WidgetEntry)} delegates to here
	 * 
	 * @param defaultValue the widget's defaultValue
	 * @param extraDefaultValue the defaultValue found in extra
	 */
	public static String getEvaluatedBooleanDefaultValue(Context context,
			String defaultValue, String extraDefaultValue,
			TaskAttachmentEntry tae) {
		String ret = null;
		if (Common.isNotEmpty(defaultValue)) {
			if ("true".equalsIgnoreCase(defaultValue)
					|| "false".equalsIgnoreCase(defaultValue)) {
				ret = defaultValue.toLowerCase();
			} else if ((defaultValue.matches(Defaults.matchPattern()))) {
				ret = Boolean.valueOf(
						tae.getAttributeValue(context, defaultValue)).toString();
			} else {
				ret = Boolean.valueOf(
						Boolean.parseBoolean(tae.getEvaluatedStringDefaultValue(
								context, defaultValue))).toString();
			}
		} else if (Common.isNotEmpty(extraDefaultValue)) {
			ret = Boolean.valueOf(Boolean.parseBoolean(extraDefaultValue))
					.toString();
		} else {
			// we covered as much as we can for the extraction of a boolean
			// defaultValue,
			// if we did not find something in extra, we will just default to
			// false
			ret = Boolean.FALSE.toString();
		}

		return ret;
	}

	/**
	 * get an integer defaultValue from the widget or the extra data, or take an
	 * appropriate action
	 */
	public int getEvaluatedIntegerDefaultValue(WidgetEntry we) {
		int ret = 0;

		String dv = we.getDefaultValue();

		if (Common.isNotEmpty(dv)) {
			ret = getEvaluatedIntegerDefaultValue(dv);
		} else {
			String extraDefaultValue = getExtraValue("default"
					+ we.getName());
			try {
				ret = Integer.parseInt(extraDefaultValue);
			} catch (Exception e) {
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Here we can include some defaultValues that are dependent on the quantity
	 * of the attachment.
	 * 
	 * @param dv
	 *            the value withheld at WidgetEntry.defaultValue
	 * @return the integer representing the dv's actual value
	 */
	public int getEvaluatedIntegerDefaultValue(String dv) {
		try {
			// A plain integer literal is returned directly. Everything else, including an empty
			// value, falls back to 0 unless an extra lookup or a Defaults name resolves it.
			return Integer.parseInt(dv);
		} catch (Exception e) {
			try {
				if (!Common.isNotEmpty(dv)) {
					throw new Exception();
				} else { // here we save a defaultValue that is dependent on the quantity of the attachment
					// Writes the quantity into extra as the planned attribute so an xpath such as
					// /Data/@planned can resolve. This happens only when extra is non-empty.
					// Because setExtraValue reparses extra from its string, earlier unsaved
					// changes to extraDoc are replaced.
					setExtraValue("planned",
							Float.toString(getQuantity()));
					NodeList defaultNodes = getExtraNodes(dv);
					if (defaultNodes != null
							&& defaultNodes.getLength() > 0) {
						return Integer.parseInt(defaultNodes.item(0)
								.getNodeValue());
					} else if ((dv.matches(Defaults.matchPattern()))) {
						// The cast truncates; a quantity of 2.7 gives 2. Any parse failure ends in
						// 0.
						return (int) Float.parseFloat(getAttributeValue(dv));
					} else {
						throw new Exception();
					}
				}
			} catch (Exception ie) {
				return 0;
			}
		}
	}
	
	/**
	 * get a double defaultValue from the widget or the extra data, or take an
	 * appropriate action
	 */
	public double getEvaluatedRealDefaultValue(WidgetEntry we) {
		double ret = 0D;

		String dv = we.getDefaultValue();

		if (Common.isNotEmpty(dv)) {
			ret = getEvaluatedRealDefaultValue(dv);
		} else {
			String extraDefaultValue = getExtraValue("default"
					+ we.getName());
			try {
				ret = Double.parseDouble(extraDefaultValue);
			} catch (Exception e) {
				ret = 0D;
			}
		}
		return ret;
	}

	/**
	 * Here we can include some defaultValues that are dependent on the quantity
	 * of the attachment.
	 * 
	 * @param dv
	 *            the value withheld at WidgetEntry.defaultValue
	 * @return the real number representing the dv's actual value
	 */
	public double getEvaluatedRealDefaultValue(String dv) {
		try {
			return Double.parseDouble(dv);
		} catch (Exception e) {
			try {
				if (!Common.isNotEmpty(dv)) {
					throw new Exception();
				} else { // here we save a defaultValue that is dependent on the quantity of the attachment
					setExtraValue("planned",
							Float.toString(getQuantity()));
					NodeList defaultNodes = getExtraNodes(dv);
					if (defaultNodes != null
							&& defaultNodes.getLength() > 0) {
						return Double.parseDouble(defaultNodes.item(0)
								.getNodeValue());
					} else if ((dv.matches(Defaults.matchPattern()))) {
						return Double.valueOf(getAttributeValue(dv));
					} else {
						throw new Exception();
					}
				}
			} catch (Exception ie) {
				return 0D;
			}
		}
	}
	
	/**
	 * get a float defaultValue from the widget or the extra data, or take an
	 * appropriate action
	 */
	public float getEvaluatedFloatDefaultValue(WidgetEntry we) {
		float ret = 0F;

		String dv = we.getDefaultValue();

		if (Common.isNotEmpty(dv)) {
			ret = getEvaluatedFloatDefaultValue(dv);
		} else {
			String extraDefaultValue = getExtraValue("default"
					+ we.getName());
			try {
				ret = Float.parseFloat(extraDefaultValue);
			} catch (Exception e) {
				ret = 0F;
			}
		}
		return ret;
	}

	/**
	 * Here we can include some defaultValues that are dependent on the quantity
	 * of the attachment.
	 * 
	 * @param dv
	 *            the value withheld at WidgetEntry.defaultValue
	 * @return the real number representing the dv's actual value
	 */
	public float getEvaluatedFloatDefaultValue(String dv) {
		try {
			return Float.parseFloat(dv);
		} catch (Exception e) {
			try {
				if (!Common.isNotEmpty(dv)) {
					throw new Exception();
				} else { // here we save a defaultValue that is dependent on the quantity of the attachment
					setExtraValue("planned",
							Float.toString(getQuantity()));
					NodeList defaultNodes = getExtraNodes(dv);
					if (defaultNodes != null
							&& defaultNodes.getLength() > 0) {
						return Float.parseFloat(defaultNodes.item(0)
								.getNodeValue());
					} else if ((dv.matches(Defaults.matchPattern()))) {
						return Float.valueOf(getAttributeValue(dv));
					} else {
						throw new Exception();
					}
				}
			} catch (Exception ie) {
				return 0F;
			}
		}
	}
	
	public String getEnrichedLocalExtra(Context context) {
		Document doc = getEnrichedLocalExtraDoc(context);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// On failure, whatever was written before the error is returned, possibly an empty
			// string.
			Common.print(doc, out, false);
		} catch (Exception e) {
			Log.e(TAG, String.format("%s occurred while transforming local extra document into a String.", e.getClass().getName()), e);
		}
		return out.toString();
	}

	public Document getEnrichedLocalExtraDoc(Context context) {
		Document ret = null;
		try {
			// localExtra present
			if (Common.isNotEmpty(getLocalExtra())) {
				createLocalExtraDoc(context);
				
				// Works on a copy, so the added attributes never reach localExtraDoc or the stored
				// localExtra.
				ret = Common.copy(localExtraDoc);
			} else {
				ret = Common.createDocument();
				Element el = ret.createElement("Data");
				ret.appendChild(el);
			}
			
			NodeList nodes = Common.selectNodes(ret, "/Data");
			if (nodes != null && nodes.getLength() > 0) {
				Element el = (Element) nodes.item(0);
				el.setAttribute("planned", Float.toString(getQuantity()));
				if (Common.isNotEmpty(getFormat())) {
					el.setAttribute("format", getFormat());
				}
				if (Common.isNotEmpty(getContent())) {
					el.setAttribute("content", getContent());
				}
				if (Common.isNotEmpty(getReference())) {
					el.setAttribute("reference", getReference());
				}
				if (Common.isNotEmpty(getUnitOfMeasure())) {
					el.setAttribute("unitOfMeasure", getUnitOfMeasure());
				}
				if (Common.isNotEmpty(getProcessFlow())) {
					el.setAttribute("processFlow", getProcessFlow());
				}
				if (Common.isNotEmpty(getSubType())) {
					el.setAttribute("subType", getSubType());
				}
				// The language is always set, unlike the other attributes, which are added only
				// when non-empty.
				el.setAttribute("language", Common.getLanguage());
				if (Common.isNotEmpty(getSize())) {
					el.setAttribute("size", getSize());
				}
			}
			
			// The raw extra is embedded under an Extra element as parsed XML, or as a text node
			// when it is not well-formed.
			if (Common.isNotEmpty(extra)) {
				Element exElem = ret.createElement(EXTRA);
				ret.getFirstChild().appendChild(exElem);
				Document exDoc = getExtraDocument(extra);
				if (exDoc != null) {
					exElem.appendChild(ret.importNode(exDoc.getDocumentElement(), true));
				} else {
					exElem.appendChild(ret.createTextNode(extra));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
		}
		return ret;
	}

	/**
	 * enhanced {@link #extra} with relevant parent Task information.
	 */
	private Document getEnrichedExtraDoc(Context context) {
		Document ret = null;
		try {
			Element el;

			if (extraDoc == null) {
				ret = Common.createDocument();
				el = ret.createElement(DATA);
				ret.appendChild(el);
			} else {
				// Enrichment is applied to a copy, so extraDoc keeps only the attachment's own
				// extra.
				ret = Common.copy(extraDoc);
				el = ret.getDocumentElement();
			}

			el.setAttribute("language", Common.getLanguage());

			Element taskElem = ret.createElement(TASK);
			// The task entry is cached in the transient field after the first lookup.
			TaskEntry te = getTaskEntry(context);
			if (Common.isNotEmpty(te.getProcessFlow())) {
				taskElem.setAttribute("processFlow", te.getProcessFlow());
			}
			if (Common.isNotEmpty(te.getTaskType())) {
				taskElem.setAttribute("taskType", te.getTaskType());
			}
			if (Common.isNotEmpty(te.getContractType())) {
				taskElem.setAttribute("contractType", te
						.getContractType());
			}
			if (Common.isNotEmpty(te.getLocale())) {
				taskElem.setAttribute("locale", te.getLocale());
			}

			if (Common.isNotEmpty(te.getExtra(context))) {
				Element exElem = ret.createElement(EXTRA);
				taskElem.appendChild(exElem);
				Document exDoc = getExtraDocument(te.getExtra(context));
				if (exDoc != null) {
					exElem.appendChild(ret.importNode(exDoc
							.getDocumentElement(), true));
				} else {
					exElem.appendChild(ret.createTextNode(te.getExtra(context)));
				}
			}

			Element attachmentElem = ret.createElement(TASKATTACHMENT);
			taskElem.appendChild(attachmentElem);
			attachmentElem.setAttribute("planned", Float.toString(getQuantity()));
			if (Common.isNotEmpty(getFormat())) {
				attachmentElem.setAttribute("format", getFormat());
			}
			if (Common.isNotEmpty(getContent())) {
				attachmentElem.setAttribute("content", getContent());
			}
			if (Common.isNotEmpty(getReference())) {
				attachmentElem.setAttribute("reference", getReference());
			}
			if (Common.isNotEmpty(getUnitOfMeasure())) {
				attachmentElem.setAttribute("unitOfMeasure", getUnitOfMeasure());
			}
			if (Common.isNotEmpty(getProcessFlow())) {
				attachmentElem.setAttribute("processFlow", getProcessFlow());
			}
			if (Common.isNotEmpty(getSubType())) {
				attachmentElem.setAttribute("subType", getSubType());
			}
			if (Common.isNotEmpty(getSize())) {
				attachmentElem.setAttribute("size", getSize());
			}

			// The Task element, holding the task's extra and a TaskAttachment element, is appended
			// under the root so expressions can reach /Data/Task/... values.
			el.appendChild(taskElem);
		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
		}

		return ret;
	}

	/**
	 * returns the localExtra information of this entry together with the localExtras of
	 * the related task attachments
	 * 
	 * @param enriched if set to true localExtras will be enhanced with attachment information
	 *  (see {@link #getEnrichedLocalExtraDoc(Context)})
	 * @return String representation of the XML document
	 */
	public String getAggregatedLocalExtra(Context context, boolean enriched) {
		List<String> taskIds = TaskDataManager.getAllTaskIds(context, getTaskEntry(context));
		// When the related task ids cannot be determined, nothing is aggregated and null is
		// returned.
		if (taskIds == null) {
			Log.w(TAG,
					"Exiting getAggregatedLocalExtra() because taskIds could not be determined.",
					new RuntimeException());
			return null;
		}
		String sql = "select " + AttachmentDataManager.getFieldNames("ta") + " from TaskAttachment ta where " +
				"(" + AttachmentDataManager.getTaskIdClause(taskIds, "ta", null) + 
				") and ta.attachmentType = 6 ";
		List<String> sqlParams = new ArrayList<String>();
		sqlParams.addAll(taskIds);
		
		// The aggregation clause may append further bind values to sqlParams, so the list must be
		// converted to an array only after this call.
		String whereClause = AttachmentDataManager.getAggregationWhereClause(context, this, sqlParams);
		
		sql += whereClause;
		
		List<TaskAttachmentEntry> entries = new ArrayList<TaskAttachmentEntry>(AttachmentDataManager.loadEntries(context, sql, sqlParams.toArray(new String[sqlParams.size()])));
		if (entries.size() > 0) {
			try {
				Document differentialLocalExtraDoc = null;
				Element group = null;
				
				for (TaskAttachmentEntry entry : entries) {
					Document temp = null;
					if (enriched) {
						temp = entry.getEnrichedLocalExtraDoc(context);
					} else if (entry.getLocalExtra() != null) {
						temp = entry.getLocalExtraDoc(context);
					}
					
					if (temp != null) {
						if (differentialLocalExtraDoc == null) {
							differentialLocalExtraDoc = Common.createDocument();
							group = differentialLocalExtraDoc.createElement("Group");
							differentialLocalExtraDoc.appendChild(group);
						}
						
						group.appendChild(differentialLocalExtraDoc.importNode(temp.getDocumentElement(), true));
					} else if (!enriched) {
						// Without enrichment, a single entry lacking local extra abandons the
						// whole aggregation, and a null document is handed on for conversion.
						differentialLocalExtraDoc = null;
						break;
					}
				}
				return Common.documentToString(differentialLocalExtraDoc);
			} catch (Exception e) {
				Log.e(TAG, String.format("%s occurred while grouping localExtras: \n%s", e.getClass().getName(), Common.getStackTrace(e)));
				return null;
			}
		} else {
			return null;
		}

	}

	private TaskEntry getTaskEntry(Context context) {
		if (taskEntry == null) {
			taskEntry = TaskDataManager.getTaskEntry(context, getTask());
		}
		return taskEntry;
	}

	private Document getLocalExtraDoc(Context context) throws Exception {
		// localExtra present
		createLocalExtraDoc(context);

		return localExtraDoc;
	}
	
	/**
	 * create {@link Document} from String. Method returns null if String cannot be parsed as
	 * valid XML and will not throw exceptions.
	 */
	public Document getExtraDocument(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Documents with a DOCTYPE declaration are rejected when the parser supports this
				// feature; otherwise parsing goes on without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException pce) {
				// feature not supported by this parser
			}
			// Any failure, including a null xml, gives null, which callers treat as non-XML text.
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
		} catch (Exception e) {
			return null;
		}
	}

	public String getEvaluatedDateTimeDefaultValue(Context c, WidgetEntry we, SimpleDateFormat sdf) {
		return getEvaluatedDateTimeDefaultValue(c, we.getDefaultValue(), sdf);
	}
	
	public String getEvaluatedDateTimeDefaultValue(Context context, String defaultValue, SimpleDateFormat sdf) {
		String ret = null;
		if (Common.isNotEmpty(defaultValue)) {
			try {
				// A literal that parses with sdf is returned re-formatted in sdf's pattern.
				return sdf.format(sdf.parse(defaultValue));
			} catch (Exception e) {
				try { 
					// Next, the value is tried as a travel or working time name for this
					// attachment.
					Date traveledDate = AttachmentDataManager.getTravelWorkingTimes(this.getId(), context, defaultValue);
					String ret2 = sdf.format(traveledDate);
					Log.i(TAG, String.format(
							"defaultValue found for %s: %s", defaultValue, ret2));
					return ret2;

				} catch (Exception e1) {
					try {
						// process xpath expression, if any
						NodeList defaultNodes = getExtraNodes(defaultValue);
						if (defaultNodes != null
								&& defaultNodes.getLength() > 0) {
							try {
								ret = sdf
										.format(sdf
												.parse(defaultNodes.item(0)
														.getNodeValue()));
							} catch (ParseException pe) {
								ret = null;
							}
						} else {
							// at this point, for dateTime attribute data, the
							// information required is usually stored in the
							// localattachment,
							// hence we will try to get that as a value to
							// populate the datetime-field.
							String datefetch = "(/*/*[@" + defaultValue + "])[last()]/@" + defaultValue;
							defaultNodes = getLocalExtraNodes(datefetch);
							
							if (defaultNodes != null
									&& defaultNodes.getLength() > 0) {
								ret = sdf.format(sdf.parse(defaultNodes
										.item(0).getNodeValue()));
							} else if ("end".equalsIgnoreCase(defaultValue)) {
								ret = sdf.format(AttachmentDataManager.getTravelWorkingTimes(this.getId(), context,
									"onSite"));
							}
						}
					} catch (Exception e2) {
						Log.w(TAG, String.format(
								"Exception occurred evaluating DateTime defaultValue: %s",
								defaultValue), e2);
					}
				}
			}
		}
		// Null when nothing resolved or a later step failed.
		return ret;
	}
	
	/**
	 * Assemble the localExtra for the attachment using the mobile ui entries that use a scan fieldtype.
	 * @param c the context
	 * @param groupingValue the grouping values
	 * @param cv values used to resolve default values
	 * @param map values per grouping value used to resolve default values
	 * @return the assembled localExtra, or null if no widgets were found
	 * @throws Exception 
	 */
	public String updateItemsPlannedScanCodeExtra(Context c, List<String> groupingValue, ContentValues cv, Map<String, ContentValues> map) throws Exception {
		
		// The scanCode widget of the process flow acts as the key. On success the whole local
		// extra document is written back into the localExtra string.
		if (setDefaultValues(c, null, Defaults.scanCode.name(), null, groupingValue, cv, map)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				Common.print(this.localExtraDoc, bos, true);
				setLocalExtra(bos.toString());
			} catch (Exception e) {
				Log.w(TAG, "Exception while copying localExtraDoc to localExtra.", e);
				setLocalExtra(null);
			}
		} else {
			//no widgets found
			return null;
		}

		return getLocalExtra();
	}
	
	/**
	 * Loads the widgets of the mobile UI named by moPrefix, or of this attachment's process flow
	 * when moPrefix is null, and fills their default values into local extra. Returns false only
	 * when that mobile UI has no widgets.
	 */
	private boolean setDefaultValues(Context c, String moPrefix, String dv, String dvm, List<String> groupingValues, ContentValues cv, Map<String, ContentValues> map) throws Exception {
		List<String> sqlParams = new ArrayList<>();
		sqlParams.add(String.valueOf(TaskDataManager.getBaseConfiguration(c)));
		sqlParams.add(moPrefix == null ? this.getProcessFlow() : moPrefix);
		List<WidgetEntry> widgets = WidgetDataManager.loadWidgetEntries(c, "select " + WidgetDataManager.getFieldNames("w") + " from Widget w inner join MobileUI m on m.id = w.mobileUI " +
				" where m.configuration = ? and m.name = ? ",
				sqlParams.toArray(new String[sqlParams.size()]));

		if (widgets.isEmpty()) {
			Log.d(TAG, String.format("No widgets found for processFlow|mobileUI=%s", this.getProcessFlow()));
			return false;
		}
		
		Element scans = getLocalExtraElementByKey(c, moPrefix, dv, dvm, widgets);
		
		for (WidgetEntry widgetEntry : widgets) {

			String defaultValue = widgetEntry.getDefaultValue();
			if (Common.isEmpty(defaultValue))
				continue;

			// The widget whose default value equals dv holds the key itself, so it is not filled
			// as a value.
			if (defaultValue.equals(dv)) {
				continue; // this is the key element
			}

			if ("subUI".equals(widgetEntry.getWidgetType())) {
				if (groupingValues != null) {
					for (String groupingValue : groupingValues) {
						// For a subUI, the widget's default value is the mobile UI name and each
						// grouping value becomes the key. The nested calls pass null grouping
						// values, so the recursion goes only one level deep.
						setDefaultValues(c, defaultValue, dv, groupingValue, null, cv, map);
					}
				}
				continue;
			}
			


			// Attributes already present are kept. A value is taken from the grouping map first,
			// then from cv, and last from the widget's own evaluated default.
			if (scans == null || scans.hasAttribute(widgetEntry.getName()))
				continue; // the value exists already, we do no overwrite.

			String value = null;
			if (Common.isNotEmpty(dvm)) {
				// The map is only consulted in the nested subUI calls, where dvm carries the
				// grouping value.
				ContentValues t = map.get(dvm);
				value = t == null ? null : t.getAsString(defaultValue);
			}
			
			if (Common.isEmpty(value)) {
				value = cv.getAsString(defaultValue);
			}
			
			if (Common.isEmpty(value)) {
				value = getEvaluatedDefaultValueAsString(c, widgetEntry);
			}
			if (Common.isNotEmpty(value)) {
				scans.setAttribute(widgetEntry.getName(), value);
			}
		}
		return true;
	}

	
	private Element getLocalExtraElementByKey(Context context, String mobileUi, String keyName, String key, List<WidgetEntry> widgets) throws Exception {
		Document ledoc = getLocalExtraDoc(context);
		Element ret = null;
		if (Common.isNotEmpty(key)) {
			WidgetEntry we = null;
			for (WidgetEntry widgetEntry : widgets) {
				String dv = widgetEntry.getDefaultValue();
				if (Common.isNotEmpty(dv) && dv.equals(keyName)) {
					we = widgetEntry;
					break;
				}
			}
			
			if (we != null) {
				if (Common.isEmpty(mobileUi)) {
					ret = ledoc.getDocumentElement();
				} else {
					// Picks the first child of Data named after the mobile UI whose key attribute
					// equals the key. For example, with mobile UI "Item", widget "code" and key
					// "A1" the path is (/Data/Item[@code='A1'])[1].
					String xpath = "(/Data/" + mobileUi + "[@" + we.getName() + "='" + key + "'])[1]";
					ret = (Element) Common.selectNode(ledoc, xpath);
				}

				// When no element exists yet, one is appended under Data. The key attribute set
				// below lets the next call for the same key find and reuse it.
				if (ret == null) {
					ret = ledoc.createElement(mobileUi);
					Element ds = ledoc.getDocumentElement();
					ds.appendChild(ret);
				} 
				ret.setAttribute(we.getName(), key);
			} 
		}
		
		// With no key, or no widget whose default value equals the key name, scan values go
		// straight onto the Data root of the local extra document.
		return ret == null ? this.localExtraDoc.getDocumentElement() : ret;
	}
	
	/**
	 * does some parsing and attempts to return a value that can be displayed as a default value in various widgets.
	 * @param c the context
	 * @param widgetEntry for the MobileUI input for which the defaults need to be evaluated.
	 */
	private String getEvaluatedDefaultValueAsString(Context c, WidgetEntry widgetEntry) {
		if (Common.isEmpty(widgetEntry.getDefaultValue()) ){
			return null;
		}
		String value = null;
		String wt = widgetEntry.getWidgetType();
		// A null widget type makes this switch throw.
		switch(wt) {
		case "boolean":
			value = getEvaluatedBooleanDefaultValue(c, widgetEntry);
			break;
		case "datetime":
			// Date-time defaults use the same pattern as scan timestamps.
			value = getEvaluatedDateTimeDefaultValue(c, widgetEntry, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));
			break;
		case "float":
			value = String.valueOf(getEvaluatedFloatDefaultValue(widgetEntry));
			break;
		case "integer":
		case "slider":
			value = String.valueOf(getEvaluatedIntegerDefaultValue(widgetEntry));
			break;
		case "real":
			value = String.valueOf(getEvaluatedRealDefaultValue(widgetEntry));
			break;
		case "material":
		case "radio":
		case "string":
			value = getEvaluatedStringDefaultValue(c, widgetEntry);
			break;
		case "pad":
		case "subUI":
		default:
			//do nothing, there is no default value stored.
		}
		
		return value;
	}
	
	/**
	 * Equality and hash use only createdOn, device, externalId, id and version, so entries
	 * differing in content or quantity compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((createdOn == null) ? 0 : createdOn.hashCode());
		result = prime * result + ((device == null) ? 0 : device.hashCode());
		result = prime * result + ((externalId == null) ? 0 : externalId.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TaskAttachmentEntry other = (TaskAttachmentEntry) obj;
		if (createdOn == null) {
			if (other.createdOn != null)
				return false;
		} else if (!createdOn.equals(other.createdOn))
			return false;
		if (device == null) {
			if (other.device != null)
				return false;
		} else if (!device.equals(other.device))
			return false;
		if (externalId == null) {
			if (other.externalId != null)
				return false;
		} else if (!externalId.equals(other.externalId))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}
	
	/**
	 * update a list of scanned codes in localExtra document
	 * @param context the context
	 * @param uiId the widget id
	 * @param scannedCodes the scanned codes
	 * @throws Exception
	 */
	public void replaceScannedCodesInLocalExtra(Context context, String uiId, String[] scannedCodes)
			throws Exception {
		// One timestamp is shared by every scan added in this call.
		String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		
		Document ledoc = getLocalExtraDoc(context);
		
		// Remove existed data if any
		NodeList localExtraNodeList = getLocalElements(context, "/Data/Details[@name='" + uiId + "']");
		if(localExtraNodeList != null && localExtraNodeList.getLength() > 0) {
			Element cachedDetails = (Element)localExtraNodeList.item(0);
			cachedDetails.getParentNode().removeChild(cachedDetails);
		}
		
		// Create new Details element
		Element details = ledoc.createElement("Details");
		details.setAttribute("name", uiId);

		// Add scan codes under details
		NodeList data = Common.selectNodes(ledoc, "/Data");
		if(data != null && data.getLength() > 0) {
			Element ele = (Element)data.item(0);
			ele.appendChild(details);
		}
		if(scannedCodes != null) {
			for(String scannedCode: scannedCodes) {
				// Null and blank codes are skipped; the others are stored trimmed.
				if(scannedCode == null) {
					continue;
				}
				scannedCode = scannedCode.trim();
				if(scannedCode.isEmpty()) {
					continue;
				}
				Element scan = ledoc.createElement("Scan");
				scan.setAttribute("code", scannedCode );
				scan.setAttribute("createdOn", currentTime);
				Geocode geo;
				if((geo = LocationUpdateManager.getGeocode(context)) != null) {
					scan.setAttribute("geocode", geo.toString(true, false, true));
				}
				
				String processFlow = getProcessFlow();
				
				if (Common.isNotEmpty(processFlow)) {
					scan.setAttribute("type", processFlow);
				}
				
				details.appendChild(scan);
			}
		}
		

		// Update the widget's value from the current count of local extra
		int currentCount = getCurrentCountFromLocalExtra(context, uiId);
		setLocalExtraValue(context, uiId, String.valueOf(currentCount));

		prePersistOrUpdate();
		AttachmentDataManager.setLocalExtra(this, context);
	}
	
	/**
	 * Get current count from localExtra of supplied widget Id.
	 * @param context the context
	 * @param uiId the widget id
	 * @return the number of scans stored for the widget
	 */
	public int getCurrentCountFromLocalExtra(Context context, String uiId) {
		try {
			// The count is the number of Scan elements under this widget's Details element. It is
			// 0 when there are none or the lookup fails.
			NodeList localExtraNodeList = getLocalElements(context, "/Data/Details[@name='" + uiId + "']/Scan");
			if(localExtraNodeList != null) {
				return localExtraNodeList.getLength();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error getting count from localExtra", ex);
		}
		
		return 0;
	}
	
	public static final String TAG = TaskAttachmentEntry.class
			.getName();
	private static final String DATA = "Data";
	private static final String EXTRA = "Extra";
	private static final String TASK = "Task";
	private static final String TASKATTACHMENT = "TaskAttachment";

	@Override
	public TaskAttachmentEntry clone() {
		TaskAttachmentEntry clone = null;
		try {
			clone = (TaskAttachmentEntry) super.clone();
			// super.clone copies fields by reference, so arrays such as binaryContent and the
			// cached task entry are shared. The parsed documents are reset so the clone re-parses
			// from its own strings.
			clone.localExtraDoc = null;
			clone.extraDoc = null;
		} catch (CloneNotSupportedException e) {
			return null;
		}
		return clone;
	}

	public boolean containsPackageInfo() {
		String extra = getExtra();
		if (!Common.isEmpty(extra)) {
			// Without DOTALL, "." does not match line breaks, so the whole match must fit where
			// the pattern can span the text.
			return Pattern.matches(".*<Package.*/>.*", extra);
		}
		return false;
	}
	
	/**
	 * this is an alternative to {@link #prePersistOrUpdate()} for cases where
	 * a token was removed from the document, making the String obsolete
	 * @param context the context used to store the updated localExtra
	 * @param name the name of the element to be removed
	 * @param index the index of the element among its siblings
	 */
	public void removeElement(Context context, String name, int index) {
		// Nothing is removed unless localExtraDoc was already created or parsed.
		if (null == localExtraDoc) {
			return;
		}
			
		try {
			// Same zero-based index rule as setLocalExtraValue. The document is persisted even
			// when nothing matched.
			String xpath = "/Data/" + name + "[position() = " + (index + 1) + "]";
			NodeList nl = Common.selectNodes(localExtraDoc, xpath); 
			if (nl != null && nl.getLength() > 0) {
				Element localElement = (Element) nl.item(0); 
				Node parent = localElement.getParentNode();
				parent.removeChild(localElement); 
			}
			prePersistOrUpdate();
			AttachmentDataManager.setLocalExtra(this, context);
			
		} catch (Exception ex) {
			Log.e(TAG, Common.getStackTrace(ex));
		}
	}
}
