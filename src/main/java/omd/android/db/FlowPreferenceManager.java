package omd.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import omd.android.db.tasks.TaskDataManager;
import omd.android.util.Common;

/**
 * This class resolves named preferences from the ResourceFlowPreference and FlowPreference tables,
 * scoped by configuration and, optionally, by process flow. All members are static, and results
 * are shared process-wide through the cache.
 */
public class FlowPreferenceManager
{

    public static final String TAG = FlowPreferenceManager.class.getName();
    public static final String SIGNATURE_IMAGE_WIDTH = "signatureImageWidth";
    public static final String SHOW_ADDITONALREPAIR_ICON = "showAdditionalRepairIcon";
    public static final String SIGNATURE_IMAGE_HEIGHT = "signatureImageHeight";
    public static final String SIGNATURE_SHAKE = "signatureShake";
    public static final String BARCODE_SCAN_DURATION = "barcodeScanDuration";
    public static final String SHOW_BARCODE_ICON = "showBarcodeIcon";
    public static final String AGENDA_LAYOUT = "agendaLayout";
    public static final String AGENDA_LAYOUT_TEMPLATE = "agendaLayoutTemplate";
    public static final String AGENDA_LAYOUT_XSL_TEMPLATE = "agendaLayoutXslTemplate";
    public static final String AGENDA_REMARKS_HEIGHT = "agendaRemarksHeight";
    public static final String ALWAYS_ASK_FOR_MILEAGE = "alwaysAskForMilage";
    public static final String PRINT_SECTION1_TEMPLATE = "printSection1Template";
    public static final String PRINT_SECTION2_TEMPLATE = "printSection2Template";
    public static final String REMOVE_VARIABLE_VISIBILITY_ATTRIBUTES = "removeVariableVisibilityAttributes";
    public static final String COLLECTIVE_CRITERION = "collectiveCriterion";
    public static final String COLLECTION_CRITERION_EXCLUDE = "collectionCriterionExclude";
    public static final String ATTACHMENT_LIST_AGGREGATION = "attachmentListAggregation";
    public static final String ATTACHMENT_TOTALS_TEMPLATE = "attachmentTotalsTemplate";
    public static final String BRIEFING_TEMPLATE = "briefingTemplate";
    public static final String TRANSPORT_DOCUMENT_TEMPLATE = "transportDocumentTemplate";
    public static final String ITEMS_PACKED_TEMPLATE = "itemsPackedTemplate";
    public static final String MQTT_USERNAME = "mqttUsername";
    public static final String MQTT_PASSWORD = "mqttPassword";
    public static final String MQTT_HOST = "mqttHost";
    public static final String MQTT_INSTANCE = "mqttInstance";
    public static final String MQTT_CLIENT_ID_PREFIX = "mqttClientIdPrefix";
    public static final String MQTT_ASYNC_CLIENT = "mqttAsyncClient";
    public static final String MQTT_TCP_PORT = "mqttTCPPort";
    public static final String MQTT_PROTOCOL = "mqttProtocol";
    public static final String SHOW_MATERIAL_ICON = "showMaterialIcon";
    public static final String SHOW_SPAREPARTS_ICON = "showSparePartsIcon";
    public static final String SHOW_PICKNPACK_ICON = "showPicknPackIcon";
    public static final String SHOW_FINISH_ICON = "showFinishIcon";
    public static final String SHOW_MATERIALREQUEST_ICON = "showMaterialRequestIcon";
    public static final String SHOW_USAGE_REQUEST_ICON = "showUsageRequestIcon";
    public static final String SHOW_BRIEFING_ICON = "showBriefingIcon";
    public static final String SHOW_RELOCATE_ICON = "showRelocateIcon";
    public static final String SHOW_NO_SERVICE_ICON = "showNoServiceIcon";
    public static final String SHOW_DETAILS_ICON = "showDetailsIcon";
    public static final String SHOW_DOCUMENTS_ICON = "showDocumentsIcon";
    public static final String SHOW_MAP_ICON = "showMapIcon";
    public static final String SHOW_CALL_ICON = "showCallIcon";
    public static final String SHOW_NOTE_ICON = "showNoteIcon";
    public static final String SHOW_CAMERA_ICON = "showCameraIcon";
    public static final String SHOW_RFID_ICON = "showRFIDIcon";
    public static final String SHOW_TOTALS_ICON = "showTotalsIcon";
    public static final String SHOW_NAVIGATION_ICON = "showNavigationIcon";
    public static final String SHOW_SIGNATURE_ICON = "showSignatureIcon";
    public static final String SHOW_PRINT_ICON = "showPrintIcon";
    public static final String SHOW_FOLLOW_ON_ICON = "showFollowOnIcon";
    public static final String ALLOW_DEFAULT_QUANTITIES = "allowDefaultQuantities";
    public static final String ALLOW_ONSITE_REBOOK = "allowOnSiteRebook";
    public static final String SHOW_SIGN_BY_MAIL = "showSignByMail";
    public static final String COMPRESS_QUALITY_IMAGE = "compressQualityImage";
    public static final String COMPRESS_QUALITY_SIGNATURE = "compressQualitySignature";
    public static final String REMARKS_TOAST = "remarksToast";
    public static final String ALLOW_MULTI_ITEM_EDIT = "allowMultiItemEdit";
    public static final String GO_ON_CLOSE = "goOnClose";
    public static final String TIME_SHEET_SCALE_ELEMENT = "timeSheetScaleElement";
    public static final String TIME_SHEET_BROWSE_DAYS = "timeSheetBrowseDays";
    public static final String TIME_SHEET_TA_ELEMENTS = "timeSheetTaskAttachmentElements";
    public static final String TIME_SHEET_TEMPLATE = "timeSheetTemplate";
    public static final String ATTACHMENT_TOTALS_TA_ELEMENTS = "attachmentTotalsTaElements";
    public static final String ATTACHMENT_TOTALS_TASK_ELEMENTS = "attachmentTotalsTaskElements";
    public static final String ATTACHMENT_FILTER_INDEX = "attachmentFilterIndex";
    public static final String REQUIRES_CUSTOMER_SIGNATURE = "requiresCustomerSignature";
    public static final String REQUIRES_CHANGED_QUANTITIES = "requiresChangedQuantities";
    public static final String PRINT_WHEN_FINISH = "printWhenFinish";
    public static final String COLLECT_CUSTOMER_RESOURCE_SIGNATURE = "collectCustomerResourceSignature";
    public static final String ALLOW_NOTE_PICTURES = "allowNotePictures";
    public static final String EOD_ASK_FOR_MILEAGE = "eodAskForMileage";
    public static final String EOD_TEXT1 = "eodText1";
    public static final String EOD_TEXT2 = "eodText2";
    public static final String EOD_TEXT1_TEMPLATE = "eodText1Template";
    public static final String EOD_TEXT2_TEMPLATE = "eodText2Template";
    public static final String ALLOW_RESOURCE_MATERIAL_REQUEST = "allowResourceMaterialRequest";
    public static final String SOD_ASK_FOR_MILEAGE = "sodAskForMileage";
    public static final String SOD_TEXT1 = "sodText1";
    public static final String SOD_TEXT2 = "sodText2";
    public static final String SOD_TEXT1_TEMPLATE = "sodText1Template";
    public static final String SOD_TEXT2_TEMPLATE = "sodText2Template";
    public static final String SOD_SHOWS_OVERNIGHT_OPTION = "sodShowsOvernightOption";
    public static final String OPEN_SERVICE_OBJECT = "openServiceObject";
    public static final String FILTER_NAME_PARAMETER = "filterNameParameter";
    public static final String DEFAULT_ATTACHMENT_PROCESS_FLOW = "defaultAttachmentProcessFlow";
    public static final String ADD_SERVICE_REPORT_RECIPIENTS = "addServiceReportRecipients";
    public static final String DETAILS_EXTRA_TEMPLATE = "detailsExtraTemplate";
    public static final String ALLOW_MULTIPLE_UNLINKED_ITEMS = "allowMultipleUnlinkedItems";
    public static final String SCAN_CHECK_REFERENCE = "scanCheckReference";
    public static final String SCAN_CHECK_FOR_PACKAGE = "scanCheckForPackage";
    public static final String SCAN_BARCODE_MATCHES_REFERENCE = "scanBarcodeMatchesReference";
    public static final String SCAN_BARCODE_DELETE_MATCHED = "scanBarcodeDeleteMatched";
    public static final String SCAN_BARCODE_TO_ITEMS_DELIVERED = "scanBarcodeToItemsDelivered";
    public static final String ITEMS_DELIVERED_SHOW_DETAILS = "itemsDeliveredShowDetails";
    public static final String LOCATION_SEND_INTERVAL = "locationSendInterval";
    public static final String LOCATION_TRACK_INTERVAL = "locationTrackInterval";
    public static final String LOCATION_TRACK_ADAPTIVE = "locationTrackAdaptive";
    public static final String SOD_MOBILEUI = "sodMobileUI";
    public static final String EOD_MOBILEUI = "eodMobileUI";
    /**
     * These bounds are in seconds and are applied only by getLocationSendInterval. They are not
     * stored preferences themselves.
     */
    private static final int LOCATION_SEND_INTERVAL_MINIMUM = 60;
    private static final int LOCATION_SEND_INTERVAL_DEFAULT = 600;
    public static final String DATA_REFRESH_MAX_DELAY = "dataRefreshMaxDelay";
    public static final String IMAGE_SAMPLE = "imageSample";
    public static final String IMAGE_SAMPLE_HQ = "imageSampleHQ";
    public static final String ALLOW_FINISH_SHORTCUT = "allowFinishShortcut";
    public static final String JOIN_TODAY_NEXT_TABS = "joinTodayNextTabs";
    public static final String TASK_CONFIRM_GO = "taskConfirmGo";
    public static final String SOD_SHOW_TRIP_SUMMARY = "sodShowTripSummary";
    public static final String SHOW_BARCODE_ICON_WHEN_SIGNED = "showBarcodeIconWhenSigned";
    public static final String MOBILE_MAP_API_KEY = "mobileMapApiKey";
    public static final String SCAN_REQUIRED = "scanRequired";
    public static final String VIEW_SCOPE_TASKS = "viewScopeTasks";
    public static final String VIEW_SCOPE_WORKING_DAYS = "viewScopeWorkingDays";
    public static final String VIEW_SCOPE_TIME = "viewScopeTime";
    public static final String MISMATCH_DATE_DURATION = "mismatchDateDuration";
    public static final String ONSITE_GEOCODE_DEVIATION = "onSiteGeocodeDeviation";
    public static final String DISMISS_AGED_GEOCODES = "dismissAgedGeocodes";
    public static final String PRIVACY_STATEMENT_URL = "privacyStatementUrl";
    public static final String SHOW_DOCUMENT_HUB = "showDocumentHub";
    public static final String OPEN_EOD_AFTER_LAST_CLOSURE = "openEODAfterLastClosure";
    public static final String AGENDA_SHOW_GEOCODE = "agendaShowGeocode";
    public static final String DEBUG = "debug";
    public static final String ITEMS_PLANNED_EXTRA_FILTERING_TEMPLATE = "itemsPlannedExtraFilteringTemplate";
    public static final String ITEMS_PLANNED_EXTRA_TEMPLATE = "itemsPlannedExtraTemplate";
    public static final String ITEMS_PLANNED_LOCAL_EXTRA_TEMPLATE = "itemsPlannedLocalExtraTemplate";
    public static final String ITEMS_PLANNED_LOCAL_EXTRA_SORTING_TEMPLATE = "itemsPlannedLocalExtraSortingTemplate";
    public static final String ITEMS_PLANNED_LOCAL_EXTRA_SIGNATURE_TEMPLATE = "itemsPlannedLocalExtraSignatureTemplate";
    public static final String ITEMS_PLANNED_LOCAL_EXTRA_GROUPING_TEMPLATE = "itemsPlannedLocalExtraGroupingTemplate";
    public static final String ITEMS_PLANNED_LOCAL_EXTRA_AS_HTML = "itemsPlannedLocalExtraAsHtml";
    public static final String ORDER_ATTACHMENT_LIST = "orderAttachmentList";
    public static final String CUSTOMER_LEVEL_ITEMS = "customerLevelItems";
    public static final String FILTER_SELECTED_MATERIAL = "filterSelectedMaterial";
    public static final String ALLOW_CHANGE_SEQUENCE = "allowChangeSequence";
    public static final String LAST_UPDATE_SPARE_TIME_MAXIMUM_GAP = "lastUpdateSpareTimeMaximumGap";
    public static final String LAST_UPDATE_WORKING_TIME_MAXIMUM_GAP = "lastUpdateWorkingTimeMaximumGap";
    public static final String OPEN_SERVICE_OBJECT_SINGLE_TASK = "openServiceObjectSingleTask";
    public static final String SIGNATURE_BARCODE_REFERENCE_QUERY = "signatureBarcodeReferenceQuery";
    public static final String SIGNATURE_BARCODE_LOCATION_QUERY = "signatureBarcodeLocationQuery";
    public static final String SIGNATURE_BARCODE_NEW_CODE_QUERY = "signatureBarcodeNewRequiredQuery";
    public static final String TASK_DETAIL_FILTER_TEMPLATE = "taskDetailFilterTemplate";
    public static final String ALLOW_EMPTY_NOTE = "allowEmptyNote";
    public static final String CERTIFIED_DEVICES = "certifiedDevices";
    public static final String CONTINUOUS_SCAN_CHECK = "continuousScanCheck";
    public static final String LOG_DUPLICATE_ATTACHMENTS_LOCALLY = "logDuplicateAttachmentsLocally";
    public static final String LOG_DUPLICATE_ATTACHMENTS_ON_SERVER = "logDuplicateAttachmentsOnServer";
    public static final String LOG_ASYNC_PROGRESS_EVENTS = "logAsyncProgressEvents";
    public static final String TASK_INFO_SHOW_SLA = "taskInfoShowSLA";
    public static final String SIGNATURE_AVOID_EDIT_RESOURCE_NAME = "signatureAvoidEditResourceName";
    public static final String OPEN_SIGNATURE_AFTER_ON_SITE = "openSignatureAfterOnSite";
    public static final String SHOW_ESTIMATED_DURATION = "showEstimatedDuration";
    public static final String ALLOW_PREMATURE_SIGNATURE = "allowPrematureSignature";
    public static final String PROJECT_CONFIGURATION = "projectConfiguration";
    public static final String SCAN_PRODUCT_CODE_LENGTH = "scanProductCodeLength";
    public static final String SCAN_PRODUCT_CODE_START = "scanProductCodeStart";
    public static final String GEOCODE_POST_SUBMISSION_SECONDS = "geocodePostSubmissionSeconds";
    public static final String AGENDA_SHOW_POSITION_IN_TRIP = "agendaShowPositionInTrip";
    public static final String CHECK_STOCK_AND_AVAILABILITY = "checkStockAndAvailability";
    public static final String HIDE_ONSITE_BEFORE_GO = "hideOnSiteBeforeGo";
    public static final String SCAN_PROFILE_NAME = "scanProfileName";
    public static final String CHECK_ZERO_MATERIAL = "checkZeroMaterial";
    public static final String BIG_LOCATION = "bigLocation";
    public static final String CHECK_WORKING_TIME = "checkWorkingTime";
    public static final String SHOW_RETURN_TO_DEPARTURE_POINT = "showReturnToDeparturePoint";
    public static final String SHOW_IMAGE_URL_POP_UP = "showImageUrlPopUp";
    public static final String FORMS_TO_ACCEPT = "formsToAccept";
    public static final String MOBILE_WORKER_SIGNATURE_REASONS = "mobileWorkerSignatureReasons";
    public static final String MULTI_ITEM_EDIT_TASK_TYPES = "multiItemEditTaskTypes";
    public static final String AVOID_NO_CUSTOMER_PRESENT_BUTTON = "avoidNoCustomerPresentButton";
    public static final String ALLOW_PAUSING_TASK = "allowPausingTask";
    public static final String URL_PRINTER_LOGO = "urlPrinterLogo";
    public static final String SHOW_BRIEFING_ONSITE = "showBriefingOnSite";
    public static final String ASK_WHEN_CLOSING = "askWhenClosing";
    public static final String ITEMS_PLANNED_SCAN_FILTER = "itemsPlannedScanFilter";
    public static final String SHOW_COUNTDOWN = "showCountdown";
    public static final String AVOID_NOTE_WHEN_SIGNED_BY_MOBILE_WORKER = "avoidNoteWhenSignedByMobileWorker";
    public static final String SHOW_START_OF_THE_DAY = "showStartOfTheDay";
    public static final String SHOW_SCROLLABLE_TIMEPICKER = "showScrollableTimePicker";
    public static final String SHOW_ORDER_PICKING = "showOrderPicking";
    /**
     * Cache of resolved preference values, keyed by preference name and configuration.
     */
    static Map<String, String> cache = new HashMap<String, String>();

    /**
     * Iterates in better resolution order the different configuration and processes for a named flow preference and returns a boolean value. Uses the default value passed as parameter if it could not be
     * found in the database
     * @param context app context
     * @param preferenceName name of the preference
     * @param bDefault default value
     * @param processFlowName processFlow name, preference with processFlow given takes priority
     * @return either the value from the database or the default value passed as parameter
     */
    public static boolean getBooleanValue(Context context, String preferenceName, boolean bDefault, String processFlowName)
    {
        String obj;
        if (Common.isNotEmpty(processFlowName))
        {
            // The process-flow-specific value takes priority. If it is missing or empty, the
            // lookup repeats without a flow through the two-argument overload, which can still
            // return the flow-less value before falling back to bDefault.
            obj = getDBValue(context, preferenceName, processFlowName, null);
            if (!Common.isEmpty(obj))
            {
                try
                {
                    // Boolean.parseBoolean does not throw. Any text other than "true", ignoring
                    // case, gives false rather than the default, so a misspelt value disables the
                    // preference instead of falling back.
                    return Boolean.parseBoolean(obj);
                }
                catch (Exception e)
                {
                    return getBooleanValue(context, preferenceName, bDefault);
                }
            }
            else
            {
                return getBooleanValue(context, preferenceName, bDefault);
            }
        }
        else
            return getBooleanValue(context, preferenceName, bDefault);
    }

    /**
     * Iterates in better resolution order the different configurations and processes for a named flow preference and returns a boolean value. Uses the default value passed as parameter if it could not be
     * found in the database
     * @param context app context
     * @param preferenceName name of the preference
     * @param bDefault default value
     * @return either the value from the database or the default value passed as parameter
     */
    public static boolean getBooleanValue(Context context, String preferenceName, boolean bDefault)
    {
        String obj = getDBValue(context, preferenceName, null, null);
        // Both null and empty strings fall back to the default, so an empty stored value behaves
        // the same as a missing one.
        if (Common.isEmpty(obj))
        {
            return bDefault;
        }
        try
        {
            return Boolean.parseBoolean(obj);
        }
        catch (Exception e)
        {
            return bDefault;
        }
    }

    /**
     * Iterates in better resolution order the different configurations and processes for a named flow preference and returns an integer value.Uses the default value passed as parameter if it could not be
     * found in the database
     * @param context app context
     * @param preferenceName name of the preference
     * @param aDefault default value
     * @return either the value from the database or the default value passed as parameter
     */
    public static int getIntValue(Context context, String preferenceName, int aDefault)
    {
        String obj = getDBValue(context, preferenceName, null, null);
        if (Common.isEmpty(obj))
        {
            return aDefault;
        }
        try
        {
            // A value that is not a valid int, including decimals, surrounding spaces, or numbers
            // outside the int range, makes parseInt throw, and the default is returned. For
            // example, "600" gives 600, but "600s" gives aDefault.
            return Integer.parseInt(obj);
        }
        catch (Exception e)
        {
            return aDefault;
        }
    }

    /**
     * Iterates in better resolution order the different configurations and processes for a named flow preference.
     * @param context app context
     * @param preferenceName name of the preference
     * @param aDefault Default value
     * @return either the value from the database or the default value passed as parameter
     */
    public static String getStringValue(Context context, String preferenceName, String aDefault)
    {
        String obj = getDBValue(context, preferenceName, null, null);
        // Only a null value is replaced by aDefault here. If Common.isNull follows its usual
        // null-coalescing pattern, an empty stored string is returned as it is, unlike in the
        // boolean and int getters.
        return Common.isNull(obj, aDefault);
    }

    /**
     * Iterates in better resolution order the different configurations and processes for a named flow preference.
     * @param context app context
     * @param preferenceName name of the preference
     * @param aDefault Default value
     * @param configuration use a preset configuration
     * @return either the value from the database or the default value passed as parameter
     */
    public static String getStringValue(Context context, String preferenceName, String aDefault, Integer configuration)
    {
        String obj = getDBValue(context, preferenceName, null, configuration);
        return Common.isNull(obj, aDefault);
    }

    /**
     * Iterates in better resolution order the different configurations and processes for a named flow preference.
     * @param context app context
     * @param preferenceName name of the preference
     * @param aDefault Default value
     * @param processFlowName name to resolve
     * @param configuration use a preset configuration
     * @return either the value from the database or the default value passed as parameter
     */
    public static String getStringValue(Context context, String preferenceName, String aDefault, String processFlowName, Integer configuration)
    {
        String obj = getDBValue(context, preferenceName, processFlowName, configuration);
        // An empty flow-specific value counts as absent. The same preference is then resolved
        // without a process flow, still under the given configuration, before aDefault is applied.
        if (Common.isEmpty(obj))
        {
            // If null or empty, try with no process flow
            obj = getDBValue(context, preferenceName, null, configuration);
        }
        return Common.isNull(obj, aDefault);
    }

    /**
     * Remove the preference for the given name from the cache
     * @param preferenceName the preference name
     */
    public static void clearCacheEntry(String preferenceName)
    {
        // This removes exactly the given key. Cached keys are built by getCachePreferenceName as
        // name plus "-" plus configuration, so the argument must be in that form to match an
        // entry.
        cache.remove(preferenceName);
        Log.d(TAG, "Preference " + preferenceName + " removed from cache");
    }

    /**
     * Remove all preferences from the cache
     */
    public static void clearCacheEntries()
    {
        // Clearing forces every following flow-less lookup to hit the database once, which also
        // forgets any cached misses.
        cache.clear();
        Log.d(TAG, "Preferences removed from cache");
    }

    /**
     * Auxiliary method to retrieve the flow preference value as string. Resource flow preferences take priority over flow preferences. Values resolved without a process flow are cached per
     * configuration, including values that were not found.
     */
    protected static String getDBValue(Context context, String strPreferenceName, String processFlowName, Integer configuration)
    {
        String retVal = null;
        // A null result means the preference is not known to PreferenceDefinitionManager. The
        // method then returns null without touching the cache or the database, and callers fall
        // back to their default.
        Boolean boolBasePreference = PreferenceDefinitionManager.isBasePreference(strPreferenceName);
        if (boolBasePreference == null)
        {
            return null;
        }
        // Only base preferences use the base configuration when no configuration is passed. If
        // that lookup yields null, or the preference is not a base preference, the master
        // configuration is used instead. An explicitly passed configuration is never replaced.
        if ((configuration == null) && boolBasePreference)
        {
            configuration = TaskDataManager.getBaseConfiguration(context);
        }
        if (configuration == null)
        {
            configuration = TaskDataManager.getMasterConfiguration(context);
        }
        // With no configuration at all there is no key to cache under and nothing to query, so
        // null is returned and the lookup is not remembered.
        if (configuration == null)
        {
            return null;
        }
        // The cache key joins the name and the resolved configuration, so the same preference
        // under two configurations is cached separately. For example, "debug" with configuration
        // 12 becomes "debug-12".
        String cachePreferenceName = getCachePreferenceName(strPreferenceName, configuration);
        // A cached entry is used only when no process flow is given. Lookups for a specific
        // process flow always go to the database and never write to the cache, so the cache holds
        // only the flow-independent result for each name and configuration.
        if (cache.containsKey(cachePreferenceName) && (Common.isEmpty(processFlowName)))
        {
            return cache.get(cachePreferenceName);
        }

        // All database work runs under DBHelper.lock, and each call opens its own helper and
        // closes it in the finally block, so no connection or cursor outlives a single lookup.
        synchronized (DBHelper.lock)
        {
            DBHelper dbHelper = null;
            SQLiteDatabase db = null;
            Cursor resPrefCursor = null;
            Cursor preFlowPrefCursor = null;
            try
            {
                dbHelper = new DBHelper(context);
                db = dbHelper.getReadableDatabase();
                // search first in the resource preferences table, restricted to the process flow if one is given
                if (!Common.isEmpty(processFlowName))
                {
                    // The resource-level row wins over the flow-level row. The BaseResource clause
                    // lets a row match in three cases: when BaseResource is empty; when the
                    // preference is not a base preference (the string 'false'); or when it is a
                    // base preference and the row's resource belongs to this configuration. The
                    // boolean is passed twice because it fills two separate placeholders.
                    resPrefCursor = db.query("ResourceFlowPreference", new String[] { "value", },
                            "name = ? " + " and (not exists (select 1 from BaseResource) " + "or exists " + "(select 1 from BaseResource where configuration = ? "
                                    + "and ? = 'true' " + "and id = resource) " + "or ? = 'false') " + " and processFlow = ?", new String[] { strPreferenceName,
                                    Integer.toString(configuration), boolBasePreference.toString(), boolBasePreference.toString(), processFlowName }, null, null, null);
                }
                else
                {
                    // Without a process flow, only rows whose processFlow is null or empty count.
                    // A row that belongs to a specific flow is never returned for a flow-less
                    // lookup.
                    resPrefCursor = db.query("ResourceFlowPreference", new String[] { "value", },
                            "name = ? " + " and (not exists (select 1 from BaseResource) " + "or exists " + "(select 1 from BaseResource where configuration = ? "
                                    + "and ? = 'true' " + "and id = resource) " + "or ? = 'false') " + " and (processFlow is null or processFlow = '')", new String[] {
                                    strPreferenceName, Integer.toString(configuration), boolBasePreference.toString(), boolBasePreference.toString() }, null, null,
                            null);
                }
                // Only the first matching row is used. The loop returns on its first pass, so when
                // several rows match, the winner depends on the database's row order.
                while (resPrefCursor.moveToNext())
                {
                    retVal = resPrefCursor.getString(0);
                    if (Common.isEmpty(processFlowName))
                    {
                        // The value may be null if the column holds null. That null is cached as a
                        // found value and later served from the cache in the same way as a miss.
                        cache.put(cachePreferenceName, retVal);
                    }
                    return retVal;
                }
                // FlowPreference rows are filtered by configuration directly. Unlike
                // ResourceFlowPreference, they do not depend on whether the preference is a base
                // preference.
                if (Common.isEmpty(processFlowName))
                {
                    preFlowPrefCursor = db.query("FlowPreference", new String[] { "value", },
                            "name = ? and configuration = ? and (processFlow is null or processFlow = '')",
                            new String[] { strPreferenceName, Integer.toString(configuration) }, null, null, null);
                }
                else preFlowPrefCursor = db.query("FlowPreference", new String[] { "value", }, "name = ? and configuration = ? and processFlow = ?", new String[] {
                        strPreferenceName, Integer.toString(configuration), processFlowName }, null, null, null);
                // As with the resource rows, the first FlowPreference row wins and any further
                // matches are ignored.
                while (preFlowPrefCursor.moveToNext())
                {

                    retVal = preFlowPrefCursor.getString(0);
                    if (Common.isEmpty(processFlowName))
                        cache.put(cachePreferenceName, retVal);
                    return retVal;
                }
                // not found: remember the miss as well
                if (Common.isEmpty(processFlowName))
                    cache.put(cachePreferenceName, retVal);
                // Reaching this point means neither table had a row, so retVal is still null.
                // Storing that null above means later flow-less lookups return null from the cache
                // without querying again, until the cache is cleared.
                return retVal;
            }
            catch (Exception e)
            {
                // Any failure is logged and reported as null, which callers treat as "not found"
                // and replace with their default. Failures are not cached, so the next call
                // retries the database.
                Log.e(TAG, "Exception while retrieving FlowPreference", e);
                return null;
            }
            finally
            {
                // Cursors are closed before the helper and are null-checked, because an exception
                // can occur before either query has run.
                if (preFlowPrefCursor != null)
                    preFlowPrefCursor.close();
                if (resPrefCursor != null)
                    resPrefCursor.close();
                if (dbHelper != null)
                    dbHelper.close();
            }
        }
    }

    /**
     * Return the preference name for caching
     * @param preferenceName Preference Name
     * @param configuration Configuration
     * @return Name to be used
     */
    public static String getCachePreferenceName(String preferenceName, Integer configuration)
    {
        // The configuration is appended as its decimal text. Callers that build keys for
        // clearCacheEntry must use this method, so their keys match the ones getDBValue stores.
        return preferenceName + "-" + configuration;
    }

    /**
     * Return the Location sending interval
     * @param context Application context
     * @return time in seconds to use as interval
     */
    public static int getLocationSendInterval(Context context)
    {
        // A stored 0, a missing value, and an unparsable value all come back as 0 and select the
        // 600-second default. Any other value is raised to at least 60. For example, 30 becomes
        // 60, 900 stays 900, and a negative value becomes 60.
        int sendingInterval = FlowPreferenceManager.getIntValue(context, LOCATION_SEND_INTERVAL, 0);
        if (sendingInterval == 0)
        {
            return LOCATION_SEND_INTERVAL_DEFAULT;
        }
        return Math.max(LOCATION_SEND_INTERVAL_MINIMUM, sendingInterval);
    }

    /**
     * Return the configured geocode post submission time in seconds, never less than 60
     * @param context Application context
     * @return Seconds to use
     */
    public static int getGeocodePostSubmissionSeconds(Context context)
    {
        // When the preference is absent or unparsable, the result is 180. Values of 60 or less,
        // including zero and negatives, are clamped to 60. For example, 45 becomes 60 and 240
        // stays 240.
        int geocodePostSubmissionSeconds = FlowPreferenceManager.getIntValue(context, GEOCODE_POST_SUBMISSION_SECONDS, 180);
        return geocodePostSubmissionSeconds <= 60 ? 60 : geocodePostSubmissionSeconds;
    }

    /**
     * Return whether the project configuration preference is set
     * @param context Application context
     * @return true if it is set (by default false)
     */
    public static boolean isProjectConfiguration(Context context)
    {
        // This is a flow-less boolean lookup, so its result is cached per configuration after the
        // first call.
        return FlowPreferenceManager.getBooleanValue(context, FlowPreferenceManager.PROJECT_CONFIGURATION, false);
    }
}
