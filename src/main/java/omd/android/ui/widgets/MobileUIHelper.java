/*
 * Applies each widget's visibility expression to a form's widget views, copies widget values into
 * the task attachment's local extra values, and checks which active rules still need confirmation.
 * checkVisibilityAll and checkVisibility evaluate each entry's visible string with SimpleParser
 * against a WidgetVariableResolver, post VISIBLE or GONE to the main looper and set each widget's
 * remove flag. Both then call extractExtraValues. When a hidden widget was cleared under
 * forceCheckRules, they also call validateRules, whose result goes to the RuleUpdater's buzzer.
 * checkVisibilityAll also walks nested sub UI layouts found by findAllNestedSubUIs.
 */
package omd.android.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.RuleUpdater;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.widgets.RuleEntry;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.db.widgets.WidgetVariableResolver;
import omd.android.util.Common;
import omd.common.parser.SimpleParser;

public class MobileUIHelper {

    /**
     * Log tag for failed visibility evaluations and rule errors.
     */
    final static String TAG = MobileUIHelper.class.getCanonicalName();

    /**
     * Entry i must belong to child i of parentLayout, because a subUI entry reads
     * parentLayout.getChildAt(i). View visibility is posted to the main looper while remove flags
     * are set at once, so flags can be set before the screen shows the change.
     */
    public static void checkVisibilityAll(final RuleUpdater ruleUpdater, final LinearLayout parentLayout, final TaskAttachmentEntry taskAttachmentEntry, List<WidgetEntry> entries, MenuItem item, boolean forceCheckRules) throws Exception {
        // One resolver over parentLayout's widgets serves every top-level expression in this pass;
        // each sub UI layout gets its own resolver below.
        WidgetVariableResolver wvr = new WidgetVariableResolver(WidgetDataManager.getWidgets(parentLayout, true), taskAttachmentEntry);
        // Read once per pass; a hidden widget is marked for removal only when this preference is
        // set, and extractExtraValues then writes null for it.
        boolean removeFlag = FlowPreferenceManager.getBooleanValue(ruleUpdater.getActivity(), "removeVariableVisibilityAttributes", false);
        // Set when a hidden top-level widget is cleared under forceCheckRules, so the rules are
        // validated once after the loop rather than once per widget.
        boolean applyRules = false;
        for (int i = 0; i < entries.size(); i++) {
            final WidgetEntry we = entries.get(i);
            if (we.getWidgetType().equals("subUI")) {
                // evaluate the visibility rules of the widgets inside the sub UI and all nested sub UIs
                String sql = "select " + WidgetDataManager.getFieldNames("w") + " from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? and m.configuration = ? order by w.sortValue";
                // Loads the sub UI's widget definitions by the entry's name and the base
                // configuration, in sortValue order; the same list is checked against every nested
                // layout found below.
                final List<WidgetEntry> subEntries = WidgetDataManager.loadWidgetEntries(ruleUpdater.getActivity(), sql, new String[]{we.getName(), Integer.toString(TaskDataManager.getBaseConfiguration(ruleUpdater.getActivity()))});
                ArrayList<LinearLayout> subUIs = new ArrayList<LinearLayout>();
                // The tagged subView layout inside child i is the root of the nested search.
                LinearLayout curSubUI = (LinearLayout) parentLayout.getChildAt(i).findViewWithTag("subView");
                subUIs.add(curSubUI);
                // The list now holds the root first, then every nested layout tagged subView or
                // elementLayout, parents before their children.
                subUIs = findAllNestedSubUIs(ruleUpdater.getActivity(), subUIs, curSubUI);
                Log.w("subUIList", subUIs.toString());
                for (int j = 0; j < subUIs.size(); j++) {
                    LinearLayout possibleSubUI = subUIs.get(j);
                    if (possibleSubUI.getChildCount() > 0) {
                        // Only for the root (j == 0) are widgets looked up in its first child;
                        // nested layouts are searched directly.
                        if (j == 0) {
                            possibleSubUI = (LinearLayout) possibleSubUI.getChildAt(0);
                        }
                        Vector<Widget> subWidgets = WidgetDataManager.getSubWidgets(possibleSubUI, j);
                        // A resolver per layout makes sub UI expressions read the widgets of the
                        // layout being checked.
                        WidgetVariableResolver subWvr = new WidgetVariableResolver(subWidgets, taskAttachmentEntry);
                        for (WidgetEntry subWe : subEntries) {
                            if (Common.isNotEmpty(subWe.getVisible())) {
                                final Widget subWidget = WidgetDataManager.getWidget(possibleSubUI, subWe.getName());
                                // An entry whose widget is absent from this layout is skipped,
                                // since the same entry list is tried on every nested layout.
                                if (subWidget == null)
                                    continue;
                                String visibleString = subWe.getVisible();
                                SimpleParser sp = new SimpleParser(visibleString, subWvr);
                                boolean result = false;
                                boolean possibleRemove = false;
                                try {
                                    // Index 0 is the visibility result and index 1 says whether a
                                    // hidden widget may be removed; if evaluation throws, both
                                    // stay false, so the widget is hidden and never flagged for
                                    // removal.
                                    boolean[] results = sp.evaluate();
                                    result = results[0];
                                    possibleRemove = results[1];
                                } catch (Exception e) {
                                    Log.w(TAG, "Could not evaluate visibility rule " + visibleString, e);
                                }
                                if (result) {
                                    subWidget.setRemoveFlag(false);
                                    // Visibility changes go through a main-looper Handler so this
                                    // method can run off the UI thread.
                                    Handler h = new Handler(Looper.getMainLooper());
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((View) subWidget).setVisibility(View.VISIBLE);
                                        }
                                    });
                                } else {
                                    Handler h = new Handler(Looper.getMainLooper());
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((View) subWidget).setVisibility(View.GONE);
                                        }
                                    });
                                    // The flag is set only when both the preference and the parser
                                    // allow it, and is otherwise reset so it cannot linger from an
                                    // earlier pass.
                                    if (removeFlag && possibleRemove)
                                        subWidget.setRemoveFlag(true);
                                    else {
                                        subWidget.setRemoveFlag(false);
                                    }
                                    // In this branch the clear is always posted and validateRules
                                    // runs right away for each hidden sub widget, so validation
                                    // can run before the posted clear.
                                    if (forceCheckRules) {
                                        h = new Handler(Looper.getMainLooper());
                                        h.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    subWidget.clearValue();
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        });
                                        ruleUpdater.setBuzzer(validateRules(ruleUpdater, parentLayout, taskAttachmentEntry));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Also runs for a subUI entry itself, after its nested widgets were handled.
            if (Common.isNotEmpty(we.getVisible())) {
                String visibleString = we.getVisible();
                SimpleParser sp = new SimpleParser(visibleString, wvr);
                // As in the sub UI branch, a failed evaluation leaves result false and hides the
                // widget.
                boolean result = false;
                boolean possibleRemove = false;
                try {
                    boolean[] results = sp.evaluate();
                    result = results[0];
                    possibleRemove = results[1];
                } catch (Exception e) {
                    Log.w(TAG, "Could not evaluate visibility rule " + visibleString, e);
                }

                // Looked up by name after evaluation; the code expects every entry with a visible
                // expression to have a widget in parentLayout.
                final Widget w = WidgetDataManager.getWidget(parentLayout, we.getName());
                if (result) {
                    w.setRemoveFlag(false);
                    Log.d(TAG, "Visibility rule " + visibleString + " applies, make the widget visible");
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            ((View) w).setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            ((View) w).setVisibility(View.GONE);
                        }
                    });
                    if (removeFlag && possibleRemove)
                        w.setRemoveFlag(true);
                    else {
                        w.setRemoveFlag(false);
                    }
                    if (forceCheckRules) {
                        h = new Handler(Looper.getMainLooper());
                        Runnable clear = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    w.clearValue();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        };
                        // On the main thread the value is cleared at once, so extractExtraValues
                        // below already stores the cleared value; from another thread the clear is
                        // posted and may run later.
                        if (Looper.myLooper() == Looper.getMainLooper())
                            clear.run();
                        else
                            h.post(clear);
                        applyRules = true;
                    }
                }
            }
        }
        // Runs on every call, after visibility and remove flags are updated, so the local extra
        // values follow the widgets.
        extractExtraValues(ruleUpdater.getActivity(), parentLayout, taskAttachmentEntry);
        // validateRules gives null for no active rules or an error, false while a rule awaits
        // confirmation, and true once all are confirmed.
        if (applyRules) {
            ruleUpdater.setBuzzer(validateRules(ruleUpdater, parentLayout, taskAttachmentEntry));
        }
    }

    /**
     * Same flow as checkVisibilityAll without the sub UI walk: only the top-level entries are
     * evaluated against one resolver over parentLayout.
     */
    public static void checkVisibility(final RuleUpdater ruleUpdater, final LinearLayout parentLayout, final TaskAttachmentEntry taskAttachmentEntry, List<WidgetEntry> entries, boolean forceCheckRules) throws Exception {
        WidgetVariableResolver wvr = new WidgetVariableResolver(WidgetDataManager.getWidgets(parentLayout, true), taskAttachmentEntry);
        boolean applyRules = false;
        for (int i = 0; i < entries.size(); i++) {
            final WidgetEntry we = entries.get(i);
            if (Common.isNotEmpty(we.getVisible())) {
                String visibleString = we.getVisible();
                SimpleParser sp = new SimpleParser(visibleString, wvr);
                // Here the preference is read again for each entry that has a visible expression.
                boolean removeFlag = FlowPreferenceManager.getBooleanValue(ruleUpdater.getActivity(), "removeVariableVisibilityAttributes", false);
                boolean result = false;
                boolean possibleRemove = false;
                try {
                    boolean[] results = sp.evaluate();
                    result = results[0];
                    possibleRemove = results[1];
                } catch (Exception e) {
                    Log.w(TAG, "Could not evaluate visibility rule " + visibleString, e);
                }
                final Widget w = WidgetDataManager.getWidget(parentLayout, we.getName());
                if (result) {
                    w.setRemoveFlag(false);
                    Log.d(TAG, "Visibility rule " + visibleString + " applies, make the widget visible");
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            ((View) w).setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            ((View) w).setVisibility(View.GONE);
                        }
                    });
                    if (removeFlag && possibleRemove)
                        w.setRemoveFlag(true);
                    else {
                        w.setRemoveFlag(false);
                    }
                    if (forceCheckRules) {
                        h = new Handler(Looper.getMainLooper());
                        Runnable clear = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    w.clearValue();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        };
                        if (Looper.myLooper() == Looper.getMainLooper())
                            clear.run();
                        else
                            h.post(clear);
                        applyRules = true;
                    }
                }
            }
        }
        extractExtraValues(ruleUpdater.getActivity(), parentLayout, taskAttachmentEntry);
        if (applyRules) {
            ruleUpdater.setBuzzer(validateRules(ruleUpdater, parentLayout, taskAttachmentEntry));
        }
    }

    // walk through all widgets and check whether changed value must be stored at local data
    public static void extractExtraValues(Context c, LinearLayout parentLayout, TaskAttachmentEntry taskAttachmentEntry) {
        // Inside a layout tagged subView or elementLayout, inline widgets are handled like
        // repeating ones: stored per element, and only when they have attribute names.
        boolean subUI = false;
        Object obj = parentLayout.getTag();
        if (obj != null && obj instanceof String) {
            String tag = (String) obj;
            if (tag.equals("subView") || tag.startsWith("elementLayout")) {
                subUI = true;
            }
        }
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View v = parentLayout.getChildAt(i);
            if (v instanceof Widget) {
                Widget w = (Widget) v;
                List<String> columns = w.getAttributeNames();
                // A removable inline widget writes null, which drops its stored value, instead of
                // its current value.
                if (w.isInline() && !subUI) {
                    //If the widget is removable, clear the value from local extra info
                    if (w.isRemovable()) {
                        // A removable SubUI nulls each of its attribute columns rather than its
                        // own name, matching the per-column storage used below.
                        if (w instanceof SubUI) {
                            for (String column : columns) {
                                taskAttachmentEntry.setLocalExtraValue(c, column, null);
                            }
                        } else {
                            taskAttachmentEntry.setLocalExtraValue(c, w.getName(), null);
                        }
                    } else {
                        //otherwise, set the current value in extra info
                        if (columns == null || columns.size() == 0) {
                            taskAttachmentEntry.setLocalExtraValue(c, w.getName(), w.getValue());
                        } else {
                            for (String column : columns) {
                                taskAttachmentEntry.setLocalExtraValue(c, column, w.getAttributeValue(0, column));
                            }
                        }
                    }
                } else if (columns != null) {
                    // repeating widgets: store every attribute of every element
                    int elements = w.getElementCount();
                    for (int e = 0; e < elements; e++) {
                        for (String attrib : columns) {
                            if (w.isRemovable()) {
                                taskAttachmentEntry.setLocalExtraValue(c, w.getName(), e, attrib, null);
                            } else {
                                taskAttachmentEntry.setLocalExtraValue(c, w.getName(), e, attrib, w.getAttributeValue(e, attrib));
                            }
                        }
                    }
                }
            }
        }
        // Called once, after every widget has written its values.
        taskAttachmentEntry.prePersistOrUpdate();
    }

    /**
     * Builds a fresh resolver over parentLayout, loads the rules active for it, and delegates to
     * the list overload; any throwable is logged and null is returned, the same as for an empty
     * rule list.
     */
    public static Boolean validateRules(RuleUpdater ruleUpdater, LinearLayout parentLayout, TaskAttachmentEntry taskAttachmentEntry) {
        try {
            WidgetVariableResolver wvr = new WidgetVariableResolver(WidgetDataManager.getWidgets(parentLayout, true), taskAttachmentEntry);
            return validateRules(ruleUpdater, new ArrayList<RuleEntry>(WidgetDataManager.getActiveRules(taskAttachmentEntry, wvr, ruleUpdater.getActivity())), taskAttachmentEntry);
        } catch (Throwable t) {
            Log.w(TAG, Common.getStackTrace(t));
        }
        return null;
    }

    /**
     * Scans the rules in list order for the first whose local extra value is empty or
     * "unconfirmed", gives its id, prompt, name and list query to the RuleUpdater, marks it
     * "unconfirmed" and returns false. Returns true when every rule holds another value, and null
     * with rule id -1 for an empty list.
     */
    public static Boolean validateRules(RuleUpdater ruleUpdater, List<RuleEntry> ruleList, TaskAttachmentEntry taskAttachmentEntry) {
        // If an exception is thrown, whatever was set before it is returned.
        final Boolean[] res = {null};
        try {
            if (ruleList.size() != 0) {
                res[0] = true;
                for (RuleEntry re : ruleList) {
                    if (Common.isEmpty(taskAttachmentEntry.getLocalExtraValue(re.getName()))
                            || taskAttachmentEntry.getLocalExtraValue(re.getName()).equals("unconfirmed")) {
                        ruleUpdater.setRuleId(re.getId());
                        ruleUpdater.setRulePrompt(re.getPrompt());
                        ruleUpdater.setRuleName(re.getName());
                        ruleUpdater.setRuleListQuery(re.getListQuery());
                        // The "unconfirmed" marker keeps this rule selected on later calls until a
                        // different value is stored under its name.
                        taskAttachmentEntry.setLocalExtraValue(ruleUpdater.getActivity(), re.getName(), "unconfirmed");
                        res[0] = false;
                        // Stops at the first pending rule, so only one rule is handed over at a
                        // time.
                        break;
                    }
                }
            } else {
                ruleUpdater.setRuleId(-1);
            }
            // Runs for empty and non-empty lists alike, so the marker is passed to
            // AttachmentDataManager.setLocalExtra.
            taskAttachmentEntry.prePersistOrUpdate();
            AttachmentDataManager.setLocalExtra(taskAttachmentEntry, ruleUpdater.getActivity());
        } catch (Throwable t) {
            Log.w(TAG, Common.getStackTrace(t));
        }
        return res[0];
    }

    /**
     * Depth-first search: every LinearLayout descendant is searched, and those tagged subView or
     * with a tag starting with elementLayout are appended, parents before children. The same list
     * is changed and returned; the Context is only passed down.
     */
    public static ArrayList<LinearLayout> findAllNestedSubUIs(Context c, ArrayList<LinearLayout> subUIs, LinearLayout layout) {
        for (int k = 0, cc = layout.getChildCount(); k < cc; k++) {
            View v = layout.getChildAt(k);
            if (v instanceof LinearLayout) {
                LinearLayout subUI = (LinearLayout) v;
                if (subUI.getTag() != null && (subUI.getTag().toString().equals("subView") || subUI.getTag().toString().startsWith("elementLayout")))
                    subUIs.add(subUI);
                subUIs = findAllNestedSubUIs(c, subUIs, subUI);
            }
        }
        return subUIs;
    }

    /**
     * Clears whichever view in v's window has focus and hides the soft keyboard for that window;
     * nothing happens when no view is focused.
     */
    public static void clearFocusAndHideKeyboard(View v) {
        View view = v.getRootView().findFocus();

        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns the first direct child of parentLayout that is a Widget with this name, or null for
     * a null layout, an empty name or no match; nested layouts are not searched.
     */
    public static Widget findWidget(LinearLayout parentLayout, String name) {
        if (parentLayout != null && !Common.isEmpty(name)) {
            for (int i = 0, cc = parentLayout.getChildCount(); i < cc; i++) {
                View v = parentLayout.getChildAt(i);
                if (v instanceof Widget) {
                    Widget subWidget = (Widget) v;
                    if (name.equals(subWidget.getName())) {
                        return subWidget;
                    }
                }
            }
        }
        return null;
    }
}
