/*
 * Lets a user select several task attachment items and copy the values of the first selected item
 * onto the others. The selection is saved into a Bundle by saveState and read back by
 * restoreState. When the edit activity returns RESULT_OK, onActivityResult only sets a flag, and
 * the next restoreSelection reapplies the selection and starts replicateEdit. The copy runs in an
 * AsyncProgress task. It walks the source item's localExtra XML from "/Data" down through subUI
 * nodes, writes values for matching editable, visible widgets into each destination, copies rule
 * confirmations, validates rules and reports the outcome through client.editDone. LOCK guards the
 * flags so that only one copy runs at a time.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import omd.android.R;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.RuleUpdater;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.widgets.RuleEntry;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.ui.AsyncProgress;
import omd.android.ui.AsyncProgressCallback;
import omd.android.ui.Progress;
import omd.android.ui.widgets.MobileUIHelper;
import omd.android.util.Common;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements RuleUpdater so that MobileUIHelper.validateRules can be run with this object on
 * destination items. The rule setters below store nothing, and getActivity returns the host
 * activity.
 */
public class MultiItemEditor implements RuleUpdater
{
    private final static String TAG = MultiItemEditor.class.getName();
    /**
     * Request code matched in onActivityResult to recognise the result of the multi-item edit
     * activity.
     */
    public static final int MULTI_ITEM_EDIT_REQUEST_CODE = 0x0000F001;
    /**
     * Bundle key under which saveState writes the selected ids and restoreState reads them back.
     */
    public static final String KEY_SELECTED_ITEMS_IDS = "selectedItemsIds";
    /**
     * Guards replicateEditOnRestore, inReplicateEdit and the selection check in restoreSelection.
     */
    private final Object LOCK = new Object();
    private final Activity activity;
    private final TaskViewBinder taskViewBinder;
    private final MultiItemEditorClient client;
    /**
     * When true, enterEditMode always refuses, and the value is also passed on to
     * taskViewBinder.edit.
     */
    private final boolean serviceObjectLevel;    
    private boolean editMode = false;
    /**
     * Ordered ids: the first is the copy source and the rest are destinations. Set to null after a
     * copy so that a later restore does not repeat it.
     */
    private List<String> lastSelectedItemsIds;
    private Menu optionsMenu;
    /**
     * Set only by a RESULT_OK edit result; makes restoreSelection start replicateEdit. Only
     * onFailure clears it.
     */
    private boolean replicateEditOnRestore = false;
    /**
     * True while a copy is in progress; a second replicateEdit call during that time returns false
     * instead of starting.
     */
    private boolean inReplicateEdit = false;
    /**
     * Set by enterEditMode and cleared by leaveEditMode; null matches any discriminator in
     * isSameDiscriminator.
     */
    private String discriminator;
    /**
     * Widget lists keyed by list query name. Created lazily and kept for the editor's lifetime, so
     * each list UI is loaded from the database once.
     */
    Map<String,List<WidgetEntry>> listQueryWidgetEntryCache;

    public MultiItemEditor(Activity activity, TaskViewBinder taskViewBinder, boolean serviceObjectLevel, MultiItemEditorClient client)
    {
	super();
        this.activity = activity;
        this.taskViewBinder = taskViewBinder;
        this.serviceObjectLevel = serviceObjectLevel;
        this.client = client;        
        // Registers this editor with the binder before any selection is restored through it.
        taskViewBinder.setMultiItemEditor(this);
    }
  
    public boolean isEditMode()
    {
        return editMode;
    }

    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }

    public Menu getOptionsMenu()
    {
        return optionsMenu;
    }

    public void setOptionsMenu(Menu optionMenu)
    {
        this.optionsMenu = optionMenu;
    }

    public List<String> getLastSelectedItemsIds()
    {
        return lastSelectedItemsIds;
    }

    public void setLastSelectedItemsIds(List<String> lastSelectedItemsIds)
    {
        this.lastSelectedItemsIds = lastSelectedItemsIds;
    }

    /**
     * Ids already held in memory take precedence, and the Bundle is read only when none are held.
     * restoreSelection may then start a pending copy. A null Bundle does nothing.
     */
    public void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            if (lastSelectedItemsIds == null || lastSelectedItemsIds.isEmpty())
                lastSelectedItemsIds = savedInstanceState.getStringArrayList(KEY_SELECTED_ITEMS_IDS);
            restoreSelection();
        }
    }

    /**
     * Only a non-empty selection is saved. The cast requires the binder to return an ArrayList.
     * The saved list also becomes lastSelectedItemsIds, so restoreState keeps it over the Bundle
     * copy.
     */
    public void saveState(Bundle outState)
    {
        List<String> selectedItemsIds = taskViewBinder.getSelectedItemsIds();
        if ((selectedItemsIds != null) && (!selectedItemsIds.isEmpty()))
        {
            Log.d(TAG, "saveState for selectedItemsIds.size()=" + selectedItemsIds.size());
            outState.putStringArrayList(KEY_SELECTED_ITEMS_IDS, (ArrayList<String>)selectedItemsIds);
            lastSelectedItemsIds = selectedItemsIds;
        }
    }

    /**
     * Other request codes are ignored, and a non-OK result leaves the flag as it was. No copy
     * starts here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case MULTI_ITEM_EDIT_REQUEST_CODE:
            {
                synchronized (LOCK)
                {
                    if (resultCode == Activity.RESULT_OK)
                        replicateEditOnRestore = true;
                }
                break;
            }
        }
    }    
    
    /**
     * Returns true when there is nothing to copy or the background copy was started, and false
     * when another copy is already running.
     */
    private boolean replicateEdit(final List<String> selectedItemsIds)
    {
        Log.d(TAG, "replicateEdit - start - selectedItemsIds.size()=" + (selectedItemsIds == null ? "null" : selectedItemsIds.size()));
        if ((selectedItemsIds == null) || (selectedItemsIds.isEmpty()))
            return true;
        else
        {
            // With one id there is no destination, so the selection is reset and the edit is
            // reported as successful without any copying.
            if (selectedItemsIds.size() == 1)
            {
                lastSelectedItemsIds = null;
                taskViewBinder.loadVisibleContent();
                taskViewBinder.deselectAllItems();    
                client.editDone(true);
                return true;
            }
            else
            {
                final Context context = activity;
                boolean okToGo;
                // The check and the set happen together under LOCK, so two callers cannot both
                // start a copy. onSuccess and onFailure clear the flag again.
                synchronized (LOCK)
                {
                    if (inReplicateEdit)
                        okToGo = false;
                    else
                    {
                        okToGo = true;
                        inReplicateEdit = true;
                    }
                }     
                if (!okToGo)
                    return false;
                else
                {
                    AsyncProgressCallback asyncProgressCallback = new AsyncProgressCallback()
                    {
                        // For ids [a, b, c], a is the source and b and c receive its values.
                        // Returns 0 when the source attachment is missing and -1 after a full
                        // copy; a missing TaskEntry throws instead.
                        public int execute(Progress progress) throws Exception
                        {
                            try
                            {
                                Log.d(TAG, "replicateEdit - execute - start");
                                Log.d(TAG, "replicateEdit - execute - selectedItemsIds.size()=" + (selectedItemsIds.size()));
                                
                                String sourceId = selectedItemsIds.get(0);
                                // subList is a view backed by selectedItemsIds, not a separate
                                // list.
                                List<String> destSelectedItemsIds = selectedItemsIds.subList(1, selectedItemsIds.size());
                                TaskAttachmentEntry sourceTaskAttachmentEntry = AttachmentDataManager.loadEntry(context, sourceId);
                                if (sourceTaskAttachmentEntry == null)
                                {
                                    Log.w(TAG, new IllegalStateException(String.format("Could not find TaskAttachmentEntry for id=%s", selectedItemsIds)));
                                    // Returning 0 makes onSuccess skip the toast and call
                                    // editDone(false).
                                    return 0;
                                }
                                else
                                {
                                    String processFlow = sourceTaskAttachmentEntry.getProcessFlow();
                                    TaskEntry sourceTaskEntry = TaskDataManager.getTaskEntry(context, sourceTaskAttachmentEntry.getTask());
                                    if (sourceTaskEntry == null)
                                        throw new IllegalStateException(String.format("Could not find TaskEntry for TaskAttachment with id=%s", selectedItemsIds));
                                    else
                                    {
                                        // The source task's configuration selects which MobileUI
                                        // definitions are used at every level of the recursion.
                                        int baseConfiguration = sourceTaskEntry.getConfiguration();
                                        StringBuilder destSelectedItemsIdsArray = new StringBuilder();
                                        // Ids are placed inline in double quotes, so the query
                                        // needs no bound arguments. For example, [b, c] gives
                                        // where ta.id in ("b","c").
                                        destSelectedItemsIdsArray.append("select ").append(AttachmentDataManager.getFieldNames("ta")).append(" from TaskAttachment ta ").append("where ta.id in (\"").append(Common.join("\",\"", destSelectedItemsIds)).append("\")");
                                        String query = destSelectedItemsIdsArray.toString();
                                        List<TaskAttachmentEntry> destTaskAttachmentEntries = AttachmentDataManager.loadEntries(context, query, new String[0]);
                                        try
                                        {                        
                                            Document sourceLocalExtraDocument = Common.parseXML(sourceTaskAttachmentEntry.getLocalExtra());
                                            // The empty parent and "Data" give the root path
                                            // "/Data". The source's processFlow names the top
                                            // MobileUI whose widgets decide which attributes are
                                            // copied.
                                            recursiveReplicateEdit(baseConfiguration, processFlow, sourceLocalExtraDocument, "", "Data", destTaskAttachmentEntries, progress);
                                            for (TaskAttachmentEntry destTaskAttachmentEntry : destTaskAttachmentEntries)
                                            {
                                                // copy the rule confirmations from the source item, then validate the rules on the destination item
                                                AttachmentDataManager.LocalExtraVariableResolver localExtraVariableResolver = new AttachmentDataManager.LocalExtraVariableResolver(destTaskAttachmentEntry);
                                                // Rules are resolved against the destination's own
                                                // values, which were just overwritten by the
                                                // recursion.
                                                Vector<RuleEntry> rules = WidgetDataManager.getActiveRules(destTaskAttachmentEntry, localExtraVariableResolver, context);
                                                replicateRuleConfirmations(sourceTaskAttachmentEntry, rules, destTaskAttachmentEntry);
                                                MobileUIHelper.validateRules(MultiItemEditor.this, rules, destTaskAttachmentEntry);
                                                // The destination's localExtra is handed to
                                                // AttachmentDataManager.setLocalExtra only after the
                                                // values, confirmations and rule results are all in
                                                // place.
                                                AttachmentDataManager.setLocalExtra(destTaskAttachmentEntry, context);
                                                taskViewBinder.updateItem(destTaskAttachmentEntry);
                                            }
                                            // Clearing the ids keeps a later restoreSelection from
                                            // running the same copy again.
                                            lastSelectedItemsIds = null;
                                            taskViewBinder.loadVisibleContent();
                                            taskViewBinder.deselectAllItems();
                                        } catch (Exception e)
                                        {
                                            Log.e(TAG, "Exception occurred parsing localExtra.", e);
                                            throw e;
                                        }
                                    }                                
                                }                            
                                // -1 signals success
                                return -1;
                            }
                            finally
                            {
                                Log.d(TAG, "replicateEdit - execute - end");
                            }
                        }

                        // The toast count includes the source item. Unlike onFailure, this leaves
                        // replicateEditOnRestore as it is.
                        public void onSuccess(int returnCode)
                        {
                            Log.d(TAG, "replicateEdit - onSuccess - result=" + returnCode + ", selectedItemsIds.size()=" + selectedItemsIds.size());
                            if (returnCode == -1)
                                Toast.makeText(context, String.format(activity.getResources().getString(R.string.multi_edit_successful), selectedItemsIds.size()), Toast.LENGTH_SHORT).show();
                            synchronized (LOCK)
                            {
                                inReplicateEdit = false;
                            }
                            client.editDone(returnCode == -1);
                        }

                        // Resets replicateEditOnRestore so a later restore does not retry the
                        // copy. inReplicateEdit is cleared so the next copy can start.
                        public void onFailure(Exception exception)
                        {
                            Log.d(TAG, "replicateEdit - onFailure");
                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                            if (exception != null)
                                Log.w(TAG, exception);
                            synchronized (LOCK)
                            {
                                replicateEditOnRestore = false;
                                inReplicateEdit = false;
                            }
                            // The client is told last, after the lock flags are reset, so it can
                            // start a new edit at once.
                            client.editDone(false);
                        }                        
                    };
                    // go only starts the task, so true means the copy has begun, not that it has
                    // finished.
                    new AsyncProgress(context, asyncProgressCallback, activity.findViewById(R.id.taskViewId)).go();
                    return true;
                }                 
            }
        }
    }
    
    /**
     * Handles one XPath level parentNodeName/nodeName. For each source node at that level, it
     * copies attributes named after editable, visible, non-subUI widgets of MobileUI mobileUIName
     * into every destination at the same index. It then recurses once for each distinct subUI
     * child name. Exceptions are logged and swallowed, so the caller goes on to the rule steps.
     */
    private void recursiveReplicateEdit(int baseConfiguration, String mobileUIName, Document sourceLocalExtraDocument, String parentNodeName, String nodeName, List<TaskAttachmentEntry> destTaskAttachmentEntries, Progress progress)
    {  
        String[] args = new String[] { mobileUIName, Integer.toString(baseConfiguration) };
        List<WidgetEntry> allWidgetEntriesForUI = WidgetDataManager.loadWidgetEntries(activity, "select * from Widget w where w.mobileUI = (select id from MobileUI mu where mu.name = ? and mu.configuration = ?) and w.editable = 'true' and w.visible = 'true'", args);
        double currentProgress = progress.getProgress();
        double progressIncrement = 0d;
        double progressCounter = 0d;
        // Only the top-level call computes a step; nested calls keep the step at 0 and add nothing
        // on their own. For example, 2 destinations and 5 widgets give 100 / 10 = 10 per step.
        if (Common.isEmpty(parentNodeName) && destTaskAttachmentEntries.size()*allWidgetEntriesForUI.size() > 0)
        {
            progressIncrement = 100d / (double)(destTaskAttachmentEntries.size()*allWidgetEntriesForUI.size());
            progress.setProgress(0);
        }
        Log.d(TAG, "progressStep=" + progressIncrement);
        try
        {
            StringBuilder recursiveReplicateEditEntryPath = new StringBuilder();
            // The top level gives "/Data"; a nested call for subUI X under the first Data node
            // gives "/Data[1]/X".
            NodeList nodes = Common.selectNodes(sourceLocalExtraDocument, recursiveReplicateEditEntryPath.append(parentNodeName).append("/").append(nodeName).toString());
            // replicate values to the destination items
            for (int i = 0; i < nodes.getLength(); i++)
            {
                // Attributes of the i-th matching node hold the values, named after widgets.
                NamedNodeMap namedNodeMap = nodes.item(i).getAttributes();            
                for (int j = 0; j < namedNodeMap.getLength(); j++)
                {
                    // For each non-subUI widget, replicate the value from this node into all destination nodes
                    Node node = namedNodeMap.item(j);
                    String variable = node.getNodeName();
                    for (WidgetEntry widgetEntry : allWidgetEntriesForUI)
                    {
                        if (variable.equals(widgetEntry.getName()))
                        {
                            if (!"subUI".equals(widgetEntry.getWidgetType()))
                            {                                
                                for (TaskAttachmentEntry destTaskAttachmentEntry : destTaskAttachmentEntries)
                                {
                                    // A destination with empty localExtra first gets its defaults,
                                    // so setLocalExtraValue has a document to write into.
                                    if (Common.isEmpty(destTaskAttachmentEntry.getLocalExtra()))
                                        AttachmentDataManager.setItemsPlannedDefault(activity, destTaskAttachmentEntry);
                                    // The builder is reused. XPath positions start at 1, so i = 0
                                    // and variable v give "/Data[1]/@v".
                                    String path = recursiveReplicateEditEntryPath.delete(0, recursiveReplicateEditEntryPath.length()).append(parentNodeName).append("/").append(nodeName).append("[").append(i+1).append("]/@").append(variable).toString();
                                    NodeList sourceValueNodes = Common.selectNodes(sourceLocalExtraDocument, path);
                                    if (sourceValueNodes.getLength() > 0)
                                    {
                                        String value = sourceValueNodes.item(0).getNodeValue();
                                        // Top-level values go into the unnamed section; nested
                                        // ones go into the section named nodeName, at zero-based
                                        // index i.
                                        destTaskAttachmentEntry.setLocalExtraValue(activity, Common.isEmpty(parentNodeName) ? "" : nodeName, i, variable, value);
                                        destTaskAttachmentEntry.prePersistOrUpdate();
                                    }
                                    // Progress stays below 100 during the loop, and the final 100
                                    // is set at the end of the top-level call.
                                    progressCounter = currentProgress + progressIncrement;
                                    if (progressCounter < 100d)
                                    {
                                        currentProgress = progressCounter;
                                        progress.setProgress((int)currentProgress);
                                        Log.d(TAG, "currentProgress=" + (int)currentProgress);
                                    }
                                }                                
                            }
                            // Only the first widget with this name is used; a subUI widget's
                            // attribute is skipped here.
                            break;
                        }
                    }
                }
                
                // replicate values to all subUI/XXX[i] nodes
                NodeList children = nodes.item(i).getChildNodes();
                // The recursive XPath already selects all siblings with the same name, so each
                // subUI name is recursed at most once per source node.
                List<String> replicatedSubUIs = new ArrayList<String>();
                for(int j = 0; j<children.getLength(); j++)
                {
                    // Checks each child node children.item(j) against the widget names; one
                    // recursion copies all nodes of a subUI name, each by its index.
                    Node node = children.item(j);
                    String nodeValue = node.getNodeName();
                    if(node.getNodeType() == Node.ELEMENT_NODE)
                    {
                        for (WidgetEntry widgetEntry : allWidgetEntriesForUI)
                        {
                            if (nodeValue.equals(widgetEntry.getName()) && (node.getNodeType() == Node.ELEMENT_NODE))
                            {
                                // the nodeValue here is the name of the UI XXX, so recurse once over its XXX nodes
                                if ("subUI".equals(widgetEntry.getWidgetType()) && !replicatedSubUIs.contains(nodeValue))
                                {
                                    replicatedSubUIs.add(nodeValue);
                                    String newNodeName = nodeValue;
                                    // The parent path pins the current node. For example, "" and
                                    // "Data" at i = 0 give "/Data[1]".
                                    String parentNodeXpath = parentNodeName + "/" + nodeName + "[" + (i+1) + "]";
                                    recursiveReplicateEdit(baseConfiguration, nodeValue, sourceLocalExtraDocument, parentNodeXpath, newNodeName, destTaskAttachmentEntries, progress);
                                    progressCounter = currentProgress + progressIncrement;
                                    if (progressCounter < 100d)
                                    {
                                        // After a subUI, progress moves by one step per widget of
                                        // this UI. The guard compares only a single step against
                                        // 100.
                                        currentProgress += progressIncrement*(double)allWidgetEntriesForUI.size();
                                        progress.setProgress((int)currentProgress);
                                        Log.d(TAG, "currentProgress=" + (int)currentProgress);
                                    }
                                }
                                // Stops at the first widget with this name, whether or not it is a
                                // subUI.
                                break;
                            }
                        }                    
                    }
                }
            }
        } catch (Exception e)
        {
            // The error is not rethrown, so destinations may keep values already copied at this
            // level.
            Log.e(TAG, "Exception occurred parsing localExtra.", e);
        }
        // Only the outermost call completes the bar.
        if (Common.isEmpty(parentNodeName))
            progress.setProgress(100);
    }

    /**
     * For each active rule of the destination, copies the source's value stored under the rule
     * name, using "unconfirmed" when the source's value is empty. For rules with a list query, it
     * also copies the non-empty values of that list UI's widgets; empty source values never
     * overwrite the destination.
     */
    private void replicateRuleConfirmations(TaskAttachmentEntry sourceTaskAttachmentEntry, List<RuleEntry> rules, TaskAttachmentEntry destTaskAttachmentEntry)
    {
        for (RuleEntry rule : rules)
        {
            String ruleName = rule.getName();
            String confirmedByValue = sourceTaskAttachmentEntry.getLocalExtraValue(ruleName);
            destTaskAttachmentEntry.setLocalExtraValue(getActivity(), ruleName, (Common.isEmpty(confirmedByValue) ? "unconfirmed" : confirmedByValue));            
            String listQuery = rule.getListQuery();
            if (Common.isNotEmpty(listQuery))
            {
                List<WidgetEntry> listQueryWidgetEntries = getListQueryWidgetEntries(listQuery);
                for (WidgetEntry widgetEntry : listQueryWidgetEntries)
                {
                    String listQueryWidgetName = widgetEntry.getName();
                    String listQueryWidgetValue = sourceTaskAttachmentEntry.getLocalExtraValue(listQueryWidgetName);                            
                    if (Common.isNotEmpty(listQueryWidgetValue))
                        destTaskAttachmentEntry.setLocalExtraValue(activity, listQueryWidgetName, listQueryWidgetValue);
                }
            }                        
        }        
    }
    
    /**
     * The lookup is lazy and cached. A list query names a MobileUI in the base configuration, and
     * its widgets are loaded in sortValue order. The first call creates the map, and later calls
     * hit the cache for known queries.
     */
    private List<WidgetEntry> getListQueryWidgetEntries(String listQuery)
    {
        List<WidgetEntry> listQueryWidgetEntries = null;
        if (listQueryWidgetEntryCache == null)
            listQueryWidgetEntryCache = new HashMap<String,List<WidgetEntry>>();
        else
            listQueryWidgetEntries = listQueryWidgetEntryCache.get(listQuery);
        if (listQueryWidgetEntries == null)
        {
            String sql = "select " + WidgetDataManager.getFieldNames("w") + " from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? and m.configuration = ? order by w.sortValue";
            String[] args = new String[] { listQuery, Integer.toString(TaskDataManager.getBaseConfiguration(activity)) };
            listQueryWidgetEntries = WidgetDataManager.loadWidgetEntries(activity, sql, args);
            listQueryWidgetEntryCache.put(listQuery, listQueryWidgetEntries);
        }
        return listQueryWidgetEntries;
    }

    /**
     * The RuleUpdater setters keep no state in this class.
     */
    @Override
    public void setRuleId(int ruleId)
    {    
    }

    @Override
    public void setRuleName(String ruleName)
    {
    }
    
    @Override
    public void setRulePrompt(String rulePrompt)
    {
    }

    @Override
    public void setRuleListQuery(String ruleListQuery)
    {
    }
    
    @Override
    public Activity getActivity()
    {
        return activity;
    }

    @Override
    public void setBuzzer(Boolean buzzer)
    {
    }    
    
    /**
     * Reapplies the selection and, when a RESULT_OK edit is pending, returns replicateEdit's
     * result; otherwise it returns false. replicateEdit takes LOCK again, which works because Java
     * monitors are reentrant.
     */
    public boolean restoreSelection()
    {
        synchronized (LOCK)
        {
            if ((lastSelectedItemsIds != null) && (!lastSelectedItemsIds.isEmpty()))
            {
                taskViewBinder.setSelectedItems(lastSelectedItemsIds);
                Log.d(TAG, "restoreState for lastSelectedItemsIds.size()=" + lastSelectedItemsIds.size());
                if (replicateEditOnRestore)
                    return replicateEdit(lastSelectedItemsIds);
            }
        }    
        return false;
    }

    /**
     * Works only outside edit mode, after setOptionsMenu, and when not at service-object level.
     * The filter menu's action view must contain the edit and cancel buttons. On refusal it
     * returns false and the discriminator is unchanged.
     */
    public boolean enterEditMode(String discriminator)
    {
        if (!editMode && (optionsMenu != null) && !serviceObjectLevel)
        {
            editMode = true;
            this.discriminator = discriminator;
            MenuItem filterMenuItem = optionsMenu.findItem(R.id.filterMenu);
            View actionView = filterMenuItem.getActionView();
            ImageButton editButton = (ImageButton)actionView.findViewById(R.id.edit_button);
            editButton.setVisibility(View.VISIBLE);
            ImageButton cancelButton = (ImageButton)actionView.findViewById(R.id.cancel_button);
            cancelButton.setVisibility(View.VISIBLE);            
            return true;            
        }
        else
            return false;
    }

    public void edit(String taskId)
    {
        // The editing itself is delegated to the binder with this editor's level and a fixed false
        // flag.
        taskViewBinder.edit(taskId, serviceObjectLevel, false);
    }

    /**
     * Uses optionsMenu without a null check, so it relies on edit mode having been entered through
     * enterEditMode. It hides the buttons, reloads the content and drops the selection.
     */
    public void leaveEditMode()
    {
        if (editMode)
        {
            editMode = false;
            discriminator = null;
            MenuItem filterMenuItem = optionsMenu.findItem(R.id.filterMenu);
            View actionView = filterMenuItem.getActionView();
            ImageButton editButton = (ImageButton)actionView.findViewById(R.id.edit_button);
            editButton.setVisibility(View.GONE);
            ImageButton cancelButton = (ImageButton)actionView.findViewById(R.id.cancel_button);
            cancelButton.setVisibility(View.GONE);            
            taskViewBinder.loadVisibleContent();
            taskViewBinder.deselectAllItems();
        }
    }
    
    public boolean isSameDiscriminator(String otherDiscriminator)
    {
        // With no discriminator set, any value matches; "a" against "b" is false.
        return (discriminator == null) || discriminator.equals(otherDiscriminator);
    }

    public void setDiscriminator(String discriminator)
    {
        this.discriminator = discriminator;
    }
    
    public String getDiscriminator()
    {
        return discriminator;
    }
}
