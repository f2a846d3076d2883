/*
 * Reads preference definitions from the bundled AllPreferenceDefinitions.xml resource. For each
 * preference id under the mobile scope, it caches whether the preference counts as base and its
 * default value and datatype. The first call to isBasePreference or getPreferenceMetadata fills
 * both caches together under the class lock, and later lookups read the maps. Keys pass through
 * getPreferenceRootName first, so numbered variants of a preference share one definition.
 */
package omd.android.db;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PreferenceDefinitionManager {

	private static String TAG = PreferenceDefinitionManager.class.getName();
	/**
	 * Values of the merp attribute; master maps to false and base maps to true.
	 */
	public static final String master = "master";
	public static final String base = "base";

	/**
	 * Preference id to merp result; the entry is null when merp is neither master nor base.
	 */
	static Map<String, Boolean> baseDefinitionCache;
	static Map<String, PreferenceMetadata> metadataCache;
	protected static Boolean isBasePreference(String key) {
		synchronized (PreferenceDefinitionManager.class) {
			if (baseDefinitionCache == null) {
				loadPreferenceDefinitionCache();
			}
		}
		if (baseDefinitionCache != null) {
			// For example "filterNameParameter3" is looked up as "filterNameParameter".
			key = getPreferenceRootName(key);
			//If an entry is present and the value is false we return false, else true
			Boolean foundVal = baseDefinitionCache.get(key);
			// Only an entry explicitly false, a master preference, gives false; unknown ids and
			// null entries are treated as base.
			if (foundVal != null && !foundVal) {
				return false;
			} else {
				return true;
			}
		}

		return null;
	}

	/**
	 * Both maps are replaced before parsing, so a parse failure leaves them empty or partly filled
	 * rather than null, and they are not loaded again.
	 */
	public static void loadPreferenceDefinitionCache() {
		try {
			baseDefinitionCache = new HashMap<String, Boolean>();
			metadataCache = new HashMap<String, PreferenceMetadata>();
			Document doc = getPreferenceDefinitionDoc();

			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xPath = xPathFactory.newXPath();

			// Only Preference elements inside a Category of the Scope whose id is mobile are read.
			XPathExpression expr = xPath.compile("/Definition/Scope[@id='mobile']/Category/Preference");

			NodeList itemRuleNodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i < itemRuleNodes.getLength(); i++) {
				Element preferenceItemRuleNode = (Element) itemRuleNodes.item(i);
				String key = preferenceItemRuleNode.getAttribute("id");
				// An exception from getMerpValue ends the loop, so later preferences are left out
				// of both maps.
				baseDefinitionCache.put(key, getMerpValue(preferenceItemRuleNode.getAttribute("merp")));
				
				String defaultValue = preferenceItemRuleNode.getAttribute("defaultValue");
				String datatype = preferenceItemRuleNode.getAttribute("datatype");
				// Metadata is cached only when both defaultValue and datatype are non-null.
				if (defaultValue != null && datatype != null) {
					PreferenceMetadata metadata = new PreferenceMetadata(defaultValue, datatype);
					metadataCache.put(key, metadata);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static PreferenceMetadata getPreferenceMetadata(String key) {
		synchronized (PreferenceDefinitionManager.class) {
			if (metadataCache == null) {
				loadPreferenceDefinitionCache();
			}
		}
		if (metadataCache != null) {
			key = getPreferenceRootName(key);
			return metadataCache.get(key);
		}
		return null;
	}

	protected static Document getPreferenceDefinitionDoc() {
		Document doc = null;
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		InputStream isClient = null;
		try {
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// The resource name is resolved relative to the package of ScriptLoader.
			isClient = ScriptLoader.class.getResourceAsStream("AllPreferenceDefinitions.xml");
			doc = documentBuilder.parse(isClient);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		} finally {
			if (isClient != null) {
				try {
					isClient.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException", e);
				}
			}
		}
		return doc;
	}

	/**
	 * Maps "master" to false, "base" to true, any other string to null, and throws on null.
	 */
	private static Boolean getMerpValue(String merp) throws Exception {
		if (merp == null) {
			throw new Exception();
		}

		if (master.equals(merp)) {
			return false;
		}

		if (base.equals(merp)) {
			return true;
		}

		return null;
	}

	
	// Root names are hard coded for now
	private static String getPreferenceRootName(String key) {
		// Prefix matching, so "taskDetailFilterTemplateA" becomes "taskDetailFilterTemplate".
		if (key.startsWith("taskDetailFilterTemplate")) {
			key = "taskDetailFilterTemplate";
		} else if (key.startsWith("filterNameParameter")) {
			key = "filterNameParameter";
		}
		return key;

	}

	public static class PreferenceMetadata {
		public String defaultValue;
		public String datatype;
		public boolean isBoolean;
		
		public PreferenceMetadata(String defaultValue, String datatype) {
			this.defaultValue = defaultValue;
			this.datatype = datatype;
			// The comparison ignores case, so any letter case of "xs:boolean" sets isBoolean to
			// true.
			this.isBoolean = "xs:Boolean".equalsIgnoreCase(datatype) || "xs:boolean".equalsIgnoreCase(datatype);
		}
	}
}
