package omd.android.scan.uhf;

import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public abstract class UHFScanAdapterSetup {
    private static final String TAG = UHFScanAdapterSetup.class.getName();

    // name of the parameter containing the name of the settings profile
    private static final String SCAN_PROFILE_NAME = "scanProfileName";

    private static final String ATTRIBUTE_NAME_KEY = "name";

    private static final String ATTRIBUTE_NAME_VALUE = "value";

    /**
     * Selects every Setting with a name attribute under any Profile, at any depth, so nested
     * settings are also returned at top level by this query.
     */
    private static final String XPATH_PROFILE_SETTING =
                    "//Profile/Setting[@" + ATTRIBUTE_NAME_KEY + "]";

    protected UHFScanAdapter scanAdapter;

    protected Map<String, Object> profile = new HashMap<>();

    /**
     * The adapter's handler must already be set, since the profile preference is read through it
     * during construction.
     */
    UHFScanAdapterSetup(UHFScanAdapter scanAdapter) throws Exception {
        this.scanAdapter = scanAdapter;
        setProfile(getScanProfilePreference());
    }

    /**
     * Get profile from app preference settings
     */
    protected String getScanProfilePreference() {
        return scanAdapter.getHandler().getScanProfilePreference();
    }

    /**
     * Set profile as Map from XML string representation
     */
    protected void setProfile(String profileXml) {
        // The map is emptied first, so a null, empty or unparseable XML leaves no profile rather
        // than the previous one.
        clear();
        if ((profileXml != null) && !(profileXml.isEmpty())) {
            try {
                DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document document = parser.parse(new ByteArrayInputStream(
                                profileXml.getBytes(StandardCharsets.UTF_8)));
                XPath xpath = XPathFactory.newInstance().newXPath();
                NodeList nodeList;
                try {
                    nodeList = (NodeList) xpath.compile(XPATH_PROFILE_SETTING).evaluate(
                                    document,
                                    XPathConstants.NODESET);
                } catch (XPathExpressionException e) {
                    Log.e(TAG, "Can't process scan adapter profile.", e);
                    // Returns with the map still empty.
                    return;
                }
                setProfileSettingsMap(profile, nodeList);
            } catch (ParserConfigurationException e) {
                Log.e(TAG, "Exception while creating DocumentBuilder.", e);
            } catch (SAXException e) {
                Log.e(TAG, "Exception while parsing XML.", e);
            } catch (IOException e) {
                Log.e(TAG, "Exception while reading XML.", e);
            }
        }
    }

    /**
     * Recursively build profile settings map from XML nodes profile representation.
     */
    private void setProfileSettingsMap(
                    Map<String, Object> profile,
                    NodeList nodeList) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Skips whitespace text, comments and other non-element children.
            if (node instanceof Element) {
                NamedNodeMap attributes = node.getAttributes();
                Node attrName = attributes.getNamedItem(ATTRIBUTE_NAME_KEY);
                // the node has no name, then continue
                if (attrName == null) {
                    continue;
                }
                String settingKey = attrName.getNodeValue();
                Node attrValue = attributes.getNamedItem(ATTRIBUTE_NAME_VALUE);
                // A value attribute takes precedence over children; an empty value attribute
                // parses to null and lets children be considered.
                Object settingValue = (attrValue != null) ? parse(attrValue.getNodeValue()) : null;
                // Children are used only when no usable value attribute exists.
                if ((settingValue == null) && (node.hasChildNodes())) {
                    NodeList subSettingsNodes = node.getChildNodes();
                    Map<String, Object> subSettings = new HashMap<>();
                    // first, try to interpret child nodes as xml settings
                    setProfileSettingsMap(subSettings, subSettingsNodes);
                    if (!(subSettings.isEmpty())) {
                        settingValue = subSettings;
                    } else if (subSettingsNodes.item(0) instanceof Text) {
                        // if not able to, check if the node contains textual profile value
                        // if so, simple type will be returned, retrieved as the first not empty
                        // child text node
                        for (int j = 0; j < subSettingsNodes.getLength(); j++) {
                            Node child = subSettingsNodes.item(j);
                            if (!(child instanceof Text)) {
                                continue;
                            }
                            // getWholeText joins adjacent text nodes, so split text still comes
                            // back as one value.
                            String value = ((Text) child).getWholeText();
                            if (value == null) {
                                continue;
                            }
                            // Leading and trailing whitespace is stripped; an all-whitespace node
                            // is skipped and the next text node is tried.
                            value = value.replaceAll("^\\s+", "");
                            value = value.replaceAll("\\s+$", "");
                            if (!(value.isEmpty())) {
                                settingValue = parse(value);
                                break;
                            }
                        }
                    }
                }
                // Settings that resolve to no value are dropped instead of stored as null, so
                // getProfileSetting then yields the default.
                if (settingValue != null) {
                    profile.put(settingKey, settingValue);
                }
            }
        }
    }

    /**
     * Convert string value from XML DOM element to more appropriate primitive type.
     */
    protected Object parse(String value) {
        if ((value == null) || (value.isEmpty())) {
            return null;
        } else {
            try {
                Integer intValue = Integer.parseInt(value);
                // The round-trip check keeps forms like "007" or "+5" as strings, since they don't
                // print back identically.
                if (value.equals(String.valueOf(intValue))) {
                    return intValue; // return value as Integer and exit
                }
            } catch (NumberFormatException ignore) {}

            try {
                // Reached for integers outside int range, e.g. "3000000000" becomes a Long.
                Long longValue = Long.parseLong(value);
                if (value.equals(String.valueOf(longValue))) {
                    return longValue; // return value as Long and exit
                }
            } catch (NumberFormatException ignore) {}

            try {
                Double doubleValue = Double.parseDouble(value);
                // Only canonical double text survives the round trip: "1.5" becomes a Double,
                // while "1.50" or "2" stays on other paths.
                if (value.equals(String.valueOf(doubleValue))) {
                    return doubleValue; // return value as Double and exit
                }
            } catch (NumberFormatException ignore) {}

            // Boolean matching is case-insensitive, so "TRUE" and "False" both convert.
            if ("true".equals(value.toLowerCase())) {
                return new Boolean(true); // return value as Boolean and exit
            }

            if ("false".equals(value.toLowerCase())) {
                return new Boolean(false); // return value as Boolean and exit
            }
        }

        // Anything not converted above, including "1.50", comes back as the original String.
        return value; // return value as String
    }

    /**
     * Maps boxed values to primitive classes, presumably for reflective parameter types; o must
     * not be null or getClass throws.
     */
    protected Class<?> primitiveClassOf(Object o) {
        if (o instanceof Integer) {
            return int.class;
        } else if (o instanceof Long) {
            return long.class;
        } else if (o instanceof Double) {
            return double.class;
        } else if (o instanceof Boolean) {
            return boolean.class;
        } else {
            return o.getClass();
        }
    }

    public boolean hasProfile() {
        return !(profile.isEmpty());
    }

    public void put(String key, Object value) {
        profile.put(key, value);
    }

    public void clear() {
        profile.clear();
    }

    public abstract void putDefault();

    public abstract void apply() throws Exception;

    /**
     * Convenience wrapper to access simple profile setting.
     */
    protected Object getProfileSetting(String key, Class<?> type, List<?> allowedVals,
                                       Object defaultVal) {
        return getProfileSetting(profile, key, type, allowedVals, defaultVal);
    }

    /**
     * Access simple profile setting.
     *
     * @param profile Map with profile settings.
     * @param key Key for the setting in the profile map.
     * @param type Required type of the setting value.
     * @param allowedVals List of possible setting values.
     * @param defaultVal Default value for the setting.
     * @return Returns value of profile setting or defaultVal if there is none.
     */
    protected Object getProfileSetting(Map<String, Object> profile, String key, Class<?> type,
                                       List<?> allowedVals, Object defaultVal) {
        // A missing or empty profile always yields the default without checking the default
        // itself.
        if ((profile != null) && !(profile.isEmpty())) {
            return checkSetting(profile.get(key), key, type, allowedVals, defaultVal);
        }
        return defaultVal;
    }

    protected Object checkSetting(Object val, String key, Class<?> type, List<?> allowedVals,
                                  Object defaultVal) {
        // Type must match the value's exact class, so an Integer setting requested as Long.class
        // is discarded and the default returned silently.
        if ((val != null) && !(val.getClass().equals(type))) {
            val = null;
        }
        // An empty allowed list accepts any value of the right type; allowedVals must not be null
        // when val is non-null.
        if ((val != null) && (allowedVals.isEmpty() || allowedVals.contains(val))) {
            return val;
        } else if (val != null) {
            // Only wrong values of the right type produce a warning; wrong-type values fall back
            // without one.
            warnValue(key, val.toString());
        }
        return defaultVal;
    }

    protected void warnValue(String key, String v) {
        warn(String.format("Profile contains invalid value '%s' for setting '%s.'", v, key));
    }

    protected void warn(final String msg) {
        Log.w(TAG, msg);
        // The toast is posted to the UI thread so warn can be called from any thread; it needs the
        // adapter's activity to be set.
        this.scanAdapter.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(scanAdapter.getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
