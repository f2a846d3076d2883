/*
 * Fills one attachment row of a task's list with labels, quantities, icons and a confirmation
 * marker taken from a TaskAttachmentEntry, then wires what a tap or long press on that row does.
 * bindTaskAttachment looks up the row's child views and fills them through getViewInfo1,
 * getViewInfo2, getViewContent, getViewQuantity, getHTML and setIcon. When an EntryExtension is
 * passed, the icon, extra and quantity views are handed to it instead of being drawn here. A tap
 * runs edit, which reloads the matching type-6 rows from the TaskAttachment table and opens a
 * service object, a list, a transition dialog or an editing activity, depending on how many rows
 * match and on flow preferences. A long press either opens a multi-item selection popup or asks
 * before deleting a material row.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.transform.Transformer;

import omd.android.MaterialUsageActivity;
import omd.android.R;
import omd.android.db.AssetManager;
import omd.android.db.DBHelper;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.material.ProductDataManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.ui.ViewBinder;
import omd.android.util.Common;

/**
 * Declares no instance fields of its own, only the static TAG, so one instance can bind any number
 * of rows.
 */
public class TaskAttachmentViewBinder extends ViewBinder {

	/**
	 * Log tag for the bitmap-loading warnings written in setIcon.
	 */
	public final static String TAG = TaskAttachmentViewBinder.class.getName();

	/**
	 * Passes no EntryExtension and turns multi-select off, so the row draws its own icon, HTML
	 * extra and quantity, and any checkbox is hidden.
	 */
	public void bindTaskAttachment(View v, TaskAttachmentEntry entry, boolean aggregatedDelta,
								   Transformer transformer, final boolean clickable, final boolean longClickable, final String collectionId, final boolean serviceObjectLevel, final boolean considerOpenServiceObject) {
		bindTaskAttachment(v, entry, null, aggregatedDelta, transformer, clickable, longClickable, collectionId, serviceObjectLevel, considerOpenServiceObject, false);
	}

	public void bindTaskAttachment(View v, TaskAttachmentEntry entry, final TaskViewBinder.EntryExtension entryExtension, boolean aggregatedDelta,
								   Transformer transformer, final boolean clickable, final boolean longClickable, final String collectionId, final boolean serviceObjectLevel, final boolean considerOpenServiceObject, final boolean isMultiSelectMode) {
		
		// Views are looked up by id; the checkbox, createdOn and quantity views are null-checked
		// before use because a row layout may leave them out.
		CheckBox checkbox = v.findViewById(R.id.selected);
		TextView info1 = v.findViewById(R.id.taskAttachmentInfo1);
		TextView info2 = v.findViewById(R.id.taskAttachmentInfo2);
		ImageView type = v.findViewById(R.id.taskAttachmentType);
		ImageView confirmed = v.findViewById(R.id.taskAttachmentConfirmedIcon);
		TextView createdOn = v.findViewById(R.id.taskAttachmentCreatedOn);
		TextView reference = v.findViewById(R.id.taskAttachmentReference);
		TextView content = v.findViewById(R.id.taskAttachmentContent);
		TextView flow = v.findViewById(R.id.taskAttachmentProcessFlow);
		TextView quantity = v.findViewById(R.id.taskAttachmentQuantity);
		TextView extra = v.findViewById(R.id.taskAttachmentLocalExta);

		// The checkbox shows the extension's selection state and is registered with the extension
		// so it can toggle the box later; its visibility depends only on isMultiSelectMode,
		// whether or not an extension exists.
		if (checkbox != null) {
			if (entryExtension != null) {
				checkbox.setChecked(entryExtension.isSelected());
				entryExtension.setSelectedCheckBox(checkbox);
			}
			if (isMultiSelectMode) {
				checkbox.setVisibility(View.VISIBLE);
			} else {
				checkbox.setVisibility(View.GONE);
			}
		}

		setTextOrMakeInvisible(info1, getViewInfo1(v.getContext(), entry));
		setTextOrMakeInvisible(info2, getViewInfo2(v.getContext(), entry));

		// With an extension the icon view is handed over rather than drawn here, so the extension
		// decides which icon the row shows.
		if (entryExtension == null) {
			setIcon(v.getContext(), type, entry, aggregatedDelta);
		} else {
			entryExtension.setIconView(type);
		}
		setConfirmationIcon(confirmed, entry);
		if (createdOn != null) {
			Date createdOnValue = entry.getCreatedOn();
			// The creation time is hidden when it is missing or the attachment type is 6;
			// otherwise only the time of day appears, in the locale's short time format, with no
			// date.
			if (createdOnValue == null || entry.getAttachmentType() == 6) {
				createdOn.setVisibility(View.GONE);
			} else {
				DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
				setTextOrMakeInvisible(createdOn, timeFormat.format(createdOnValue));
			}			
		}

		// The unit follows the reference after one space, e.g. reference "A12" and unit "kg" give
		// "A12 kg".
		if(Common.isNotEmpty(entry.getUnitOfMeasure())) {
			setTextOrMakeInvisible(reference, entry.getReference()+" "+entry.getUnitOfMeasure());
		} else {
			setTextOrMakeInvisible(reference, entry.getReference());
		}
		setTextOrMakeInvisible(content, getViewContent(v.getContext(), entry));
		setTextOrMakeInvisible(flow, entry.getProcessFlow());
		setTextOrMakeInvisible(quantity, getViewQuantity(v.getContext(), entry));
		// Without an extension the HTML built from the local extra fills the extra view, and a
		// non-empty result replaces the quantity, which is then hidden.
		if (entryExtension == null) {
			String html = getHTML(v.getContext(), entry, aggregatedDelta, transformer);
			setTextOrMakeInvisible(extra, html);
			if (quantity != null) {
				if (Common.isNotEmpty(html)){
					quantity.setVisibility(View.GONE);
				}
			}
		} else {
			// Let the extension update the local extra view
			entryExtension.setLocalExtraView(extra);
			if (quantity != null) {
				entryExtension.setQuantityView(quantity);
				// Quantity is always hidden when an extension is present
				quantity.setVisibility(View.GONE);
			}
		}
		
		// Subtype must be non-null here because equals is called on it; materialRequest rows get
		// neither a click nor a long-click listener.
		if(!entry.getSubType().equals("materialRequest")) {

			if (clickable) {
				setOnClickListener(v, entry, entryExtension, collectionId, serviceObjectLevel, considerOpenServiceObject);
			}
			
			// Material rows get the delete dialog, and itemsPlanned rows get the popup only when
			// an extension exists; every other subtype gets no long-click listener from this
			// method.
			if (longClickable) {
				if (entry.getSubType().equals("material")) {
					setMaterialLongClickListener(v, entry);
				} else if (entry.getSubType().equals("itemsPlanned") && entryExtension != null) {
					setItemsPlannedLongClickListener(v, entryExtension);					
				}
			}

		}
	}

	/**
	 * The entry is read from the extension once, when the listener is set, and that copy drives
	 * the delivered-items check and the task lookup; the popup menus read the extension afresh
	 * when they are built.
	 */
	private void setItemsPlannedLongClickListener(final View view, final TaskViewBinder.EntryExtension entryExtension) {
		final TaskAttachmentEntry[] entryHolder = new TaskAttachmentEntry[1];
		entryHolder[0] = entryExtension.getEntry();

		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View clickedView) {

				Context context = clickedView.getContext();

				// In project configuration a row that already has delivered items is locked: the
				// long press only vibrates and is consumed.
				if (FlowPreferenceManager.isProjectConfiguration(context) && AttachmentDataManager.hasItemsDelivered(context, entryHolder[0])) {
					Common.vibrate(context);
					return true;
				}
		
				TaskEntry task = null;

				// The task is looked up only when the entry carries a task id; its process flow
				// scopes the allowMultiItemEdit preference, and without a task the preference is
				// read with a null flow.
				String taskId = entryHolder[0].getTask();
				if(Common.isNotEmpty(taskId)) {					
					task = TaskDataManager.getTaskEntry(context, taskId);
				} 

				boolean allowMultiItemEdit = FlowPreferenceManager.getBooleanValue(clickedView.getContext(),
						"allowMultiItemEdit", false, task == null ? null : task.getProcessFlow());
				String multiItemEditTaskTypes = FlowPreferenceManager.getStringValue(clickedView.getContext(),
						"multiItemEditTaskTypes", null);

				// multiItemEditTaskTypes is a comma-separated list; " A,B " trims to "A,B" and
				// splits into A and B, but spaces inside are kept, so "A, B" yields "A" and " B".
				List<String> taskTypes = null;
				if(multiItemEditTaskTypes != null && !multiItemEditTaskTypes.isEmpty()) {
					taskTypes = Arrays.asList(multiItemEditTaskTypes.trim().split(","));
				}

				// Stays true unless the task has a type, a type list is configured, and the list
				// lacks that type; e.g. list A,B with task type C gives false, while no task, an
				// empty task type or no list keeps it true.
				boolean createTask = true;
				if(task != null && !Common.isEmpty(task.getTaskType()) && taskTypes != null && !taskTypes.contains(task.getTaskType())) {
					createTask = false;
				}

				// The multi-item popup takes precedence, the clear popup is offered only in
				// project configuration, and otherwise the device vibrates; every path returns
				// true, so the long press is consumed and no ordinary click follows.
				if (allowMultiItemEdit && entryExtension.isSameProcessFlow() && createTask) {
					registerMultiItemEditPopupMenu(clickedView, entryExtension);
				} else if(FlowPreferenceManager.isProjectConfiguration(context)) {
					registerClearPopupMenu(clickedView, entryExtension);
				} else {
					Common.vibrate(clickedView.getContext());
					return true;
				}
				return true;
			}

			private void registerClearPopupMenu(View view, TaskViewBinder.EntryExtension entryExtension) {
				// Offers a single clear entry that tells the extension to clear the item.
				PopupMenu popup = new PopupMenu(view.getContext(), view);
				Menu menu = popup.getMenu();
				MenuInflater inflater = new MenuInflater(view.getContext());
				inflater.inflate(R.menu.clear_item_menu, menu);

				popup.setOnMenuItemClickListener(menuItem -> {

					if (menuItem.getItemId() == R.id.clear_item) {
						entryExtension.clearItem();
					}

					return false;
				});

				popup.show();
			}

			// Builds the selection popup and sets which entries are visible from the current
			// configuration and selection state before showing it.
			private void registerMultiItemEditPopupMenu(View view, TaskViewBinder.EntryExtension entryExtension) {

				Context context = view.getContext();
				PopupMenu popup = new PopupMenu(view.getContext(), view);
				Menu menu = popup.getMenu();
				MenuInflater inflater = new MenuInflater(context);
				inflater.inflate(R.menu.multi_item_edit_menu, menu);

				MenuItem selectItem = menu.findItem(R.id.select_item);
				MenuItem deselectItem = menu.findItem(R.id.deselect_item);
				MenuItem cancelSelection = menu.findItem(R.id.cancel_selection);
				MenuItem clearItem = menu.findItem(R.id.clear_item);

				// The clear entry is shown only in project configuration and only when the entry
				// already has a local extra; if the extension returns no entry, the clear entry
				// keeps its inflated visibility.
				if (FlowPreferenceManager.isProjectConfiguration(context)) {
					TaskAttachmentEntry tae = entryExtension.getEntry();
					if (tae != null) {
						boolean isSetAmount = Common.isNotEmpty(tae.getLocalExtra());
						clearItem.setVisible(isSetAmount);
					}
				} else {
					clearItem.setVisible(false);
				}

				// Select and deselect exclude each other: deselect appears only for a selected row
				// while edit mode is on, and select appears in every other case.
				if (entryExtension.isSelected() && entryExtension.isEditMode()) {
					selectItem.setVisible(false);
					deselectItem.setVisible(true);
				} else {
					selectItem.setVisible(true);
					deselectItem.setVisible(false);
				}

				// Cancelling the selection is offered only while edit mode is on, because leaving
				// edit mode is all it does.
				if (entryExtension.isEditMode()) {
					cancelSelection.setVisible(true);
				} else {
					cancelSelection.setVisible(false);
				}

				// Each menu id is passed to the matching extension call; select_number, select_all
				// and select_none are never hidden here, so they keep their inflated visibility.
				popup.setOnMenuItemClickListener(menuItem -> {

					int itemId = menuItem.getItemId();
					if (itemId == R.id.select_item) {
						entryExtension.setSelected(true);
					} else if (itemId == R.id.deselect_item) {
						entryExtension.setSelected(false);
					} else if (itemId == R.id.select_number) {
						entryExtension.selectNumberOfItems(view);
					} else if (itemId == R.id.select_all) {
						entryExtension.selectAllItems(view, entryExtension);
					} else if (itemId == R.id.select_none) {
						entryExtension.deselectAllItems(view);
					} else if (itemId == R.id.cancel_selection) {
						entryExtension.leaveEditMode();
					} else if (itemId == R.id.clear_item) {
						entryExtension.clearItem();
					}

					return false;
				});

				popup.show();

			}
		});
	}

	/**
	 * Returns info1 for the attachment. This is the name of the task activity or
	 * the subtype.
	 */
	protected String getViewInfo1(Context context, TaskAttachmentEntry tae) {
		// The branches are checked in order and the first match wins; type 4 maps task-state
		// subtypes and pause or play to localized labels and otherwise shows the raw subtype.
		if (tae.getAttachmentType() == 4) {

			if (TaskState.onTheWay.toString().equals(tae.getSubType())) {
				return context.getResources().getString(R.string.go);
			} else if (TaskState.onSite.toString().equals(tae.getSubType())) {
				return context.getResources().getString(R.string.onSite);
			} else if (TaskState.closed.toString().equals(tae.getSubType())) {
				return context.getResources().getString(R.string.closed);
			} else if (TaskState.canceled.toString().equals(tae.getSubType())) {
				return context.getResources().getString(R.string.noService);
			} else if ("pause".equals(tae.getSubType())) {
				return context.getResources().getString(R.string.taskPause);
			} else if ("play".equals(tae.getSubType())) {
				return context.getResources().getString(R.string.taskPlay);
			} else {
				return tae.getSubType();
			}

		} else if (tae.getAttachmentType() == 1
				&& "call".equals(tae.getSubType())) {
			return context.getResources().getString(R.string.callButton);

		} else if (tae.getAttachmentType() == 3
				&& "signature".equals(tae.getSubType())) {
			return context.getResources().getString(R.string.signature);

		} else if (tae.getAttachmentType() == 3
				&& "resourceSignature".equals(tae.getSubType())) {
			return context.getResources().getString(R.string.resourceSignature);

		} else if (tae.getAttachmentType() == 3 && "image".equals(tae.getSubType())) {
			return context.getResources().getString(R.string.camera);

		} else if (tae.getAttachmentType() == 3 && "image".equals(tae.getSubType())) {
			return context.getResources().getString(R.string.camera);

		} else if (tae.getAttachmentType() == 1
				&& "note".equals(tae.getSubType())) {
			return context.getResources().getString(R.string.note);

		} else if (tae.getAttachmentType() == 1 && "startOfTheDay".equals(tae.getSubType())) {
			return context.getResources().getString(R.string.startOfDay);

		} else if (tae.getAttachmentType() == 1 && "endOfTheDay".equals(tae.getSubType())) {
			return context.getResources().getString(R.string.endOfDay);
			
		} else if (tae.getAttachmentType() == 1
				&& "barcode".equals(tae.getSubType())) {
			return context.getResources().getString(R.string.barcode);
			
		} else if (tae.getAttachmentType() == 5 && "document".equals(tae.getSubType())) {
			// A document with no extra gets the generic document label; with an extra present the
			// label comes from Common.isNull over the content, with the link string as the
			// alternative.
			if (Common.isEmpty(tae.getExtra())) {
				return context.getResources().getString(R.string.document);
			} else {
				return Common.isNull(tae.getContent(), context.getResources().getString(R.string.link));
			}
			
		} else if (tae.getAttachmentType() == 5
				&& "returnToDeparture".equals(tae.getSubType())) {
			return context.getResources().getString(R.string.returnToDeparturePoint);

		} else if (tae.getAttachmentType() == 6) {
			// Show article id for material
			return tae.getContent();

		} else {
			// Any other type and subtype pair, including unknown types, shows the raw subtype,
			// which may be null.
			return tae.getSubType();
		}
	}

	/**
	 * Returns info2 for the attachment. This is the reference, the content or the
	 * extra information.
	 * 
	 * @return the info 2
	 */
	protected String getViewInfo2(Context context, TaskAttachmentEntry tae) {
		
		// Builds "actual / planned x reference size"; e.g. quantity 2.0, actual 1, reference "R1"
		// and size "L" give "1 / 2.0 x R1 L", while an actual quantity of -1 drops the prefix and
		// gives "2.0 x R1 L".
		if (tae.getAttachmentType() == 6) {
			String quantity = Float.toString(tae.getQuantity());
			if (tae.getActualQuantity() != -1) {
				quantity = Integer.toString(tae.getActualQuantity()) + " / " + quantity;
			}
			quantity += " x";
			if (Common.isNotEmpty(tae.getReference())) {
				quantity += (" " + tae.getReference());
			}
			if (Common.isNotEmpty(tae.getSize())) {
				quantity += (" " + tae.getSize());
			}
			return quantity;
			
		} else if (tae.getAttachmentType() == 1 && "note".equals(tae.getSubType())) {
			return tae.getContent();

		} else if (tae.getAttachmentType() == 1 && "startOfTheDay".equals(tae.getSubType())) {
			// Start- and end-of-day entries show the raw float, e.g. 12.5 as "12.5".
			return Float.toString(tae.getQuantity());

		} else if (tae.getAttachmentType() == 1 && "endOfTheDay".equals(tae.getSubType())) {
			return Float.toString(tae.getQuantity());

		} else if (tae.getAttachmentType() == 3
				&& ("signature".equals(tae.getSubType()) || "resourceSignature".equals(tae.getSubType()))) {
			return tae.getContent();

		} else if (tae.getAttachmentType() == 4 && TaskState.canceled.toString().equals(tae.getSubType())) {
			// show reason text
			if(Common.isEmpty(tae.getContent())) {
				// A cancellation shows the reference alone when there is no content, otherwise
				// "reference - content".
				return tae.getReference();
			} else {
				return tae.getReference() + " - " + tae.getContent();
			}

		} else if (tae.getAttachmentType() == 1
				&& "barcode".equals(tae.getSubType())) {
			// Content "123" with format "F" is shown as "123 (F)".
			return tae.getContent() + " (" + tae.getFormat() + ")";

		} else if (tae.getAttachmentType() == 5) {
			// For every type-5 entry the extra, when present, replaces the content, the same test
			// getViewInfo1 uses for documents.
			if (Common.isEmpty(tae.getExtra())) {
				return tae.getContent();
			} else {
				return tae.getExtra();
			}
			
		} else {
			// All other types leave info2 null for setTextOrMakeInvisible to handle.
			return null;
		}
	}

	protected String getViewContent(Context context, TaskAttachmentEntry tae) {

		// For notes the fixed note label goes in the content view, while getViewQuantity returns
		// the note text itself.
		if (tae.getAttachmentType() == 1 && "note".equals(tae.getSubType())) {
			return context.getResources().getString(R.string.note);
		} else {
			return tae.getContent();
		}
	}

	protected String getViewQuantity(Context context, TaskAttachmentEntry tae) {

		if (tae.getAttachmentType() == 1 && "note".equals(tae.getSubType())) {
			return tae.getContent();
		} else {
			// Decimal places come from the product data for the reference; e.g. precision 2 and
			// quantity 3.5 give "3.50", and precision 0 gives "4" because the formatter rounds
			// half up; the separator follows the default locale.
			int precision = ProductDataManager.getPrecision(context, tae.getReference());
			return String.format("%." + precision + "f", tae.getQuantity());
		}
	}

	public String getHTML(Context context, TaskAttachmentEntry entry, boolean aggregated, Transformer transformer) {

		// Notes return their raw content; everything else sends the tag-stripped local extra
		// through the given transformer.
		if (entry.getAttachmentType() == 1 && "note".equals(entry.getSubType())) {
			return entry.getContent();
		} else {
			return Common.getTransformationResult(getLocalExtra(context, entry, aggregated, true), transformer);
		}

	}

	/**
	 * aggregatedDelta picks the aggregated extra and passes removeTags along; otherwise removeTags
	 * picks the enriched extra, and neither flag returns the stored raw value; getHTML always asks
	 * for removed tags, the setIcon fallback never does.
	 */
	private String getLocalExtra(Context context, TaskAttachmentEntry entry, boolean aggregatedDelta, boolean removeTags) {
		if (aggregatedDelta) {
			return entry.getAggregatedLocalExtra(context, removeTags);			
		} else if (removeTags) {
			return entry.getEnrichedLocalExtra(context);
		} else {
			return entry.getLocalExtra();
		}
	}

	public void setIcon(Context context, ImageView iconView, TaskAttachmentEntry entry, boolean aggregated) {

		// Nothing is drawn for a missing view or entry.
		if (iconView == null || entry == null) {
			return;
		}
		
		// Final copies for the Runnable posted at the end.
		final Context c = context;
		final ImageView v = iconView;

		Integer source = null;

		// First match wins; a type-4 subtype not listed leaves source null, so the icon view is
		// left as it was.
		if (entry.getAttachmentType() == 4) {

			if (TaskState.onTheWay.toString().equals(entry.getSubType())) {
				source = R.drawable.navigation;
				
			} else if (TaskState.onSite.toString().equals(entry.getSubType())) {
				source = R.drawable.door;
				
			} else if (TaskState.closed.toString().equals(entry.getSubType())) {
				source = R.drawable.exit;
			} else if (TaskState.canceled.toString().equals(entry.getSubType())) {
				source = R.drawable.trafficlight_red;
			} else if ("returnToDeparture".equals(entry.getSubType())) {
				source = R.drawable.arrow_left_yellow;
			}
			
		} else if (entry.getAttachmentType() == 1
				&& "call".equals(entry.getSubType())) {
			source = R.drawable.phone;
			
		} else if (entry.getAttachmentType() == 1
				&& "startOfTheDay".equals(entry.getSubType())) {
			source = R.drawable.check;

		} else if (entry.getAttachmentType() == 1
				&& "endOfTheDay".equals(entry.getSubType())) {
			source = R.drawable.check;

		} else if (entry.getAttachmentType() == 3
				&& "signature".equals(entry.getSubType())) {
			source = R.drawable.pen_grey;

		} else if (entry.getAttachmentType() == 3
				&& "resourceSignature".equals(entry.getSubType())) {
			source = R.drawable.pen_grey;

		} else if (entry.getAttachmentType() == 3 && "image".equals(entry.getSubType())) {
			source = R.drawable.camera;
		
		} else if (entry.getAttachmentType() == 6 && "itemsPlanned".equals(entry.getSubType())
				&& Common.isNotEmpty(entry.getCreatedBy()) && Common.isNotEmpty(entry.getDevice())) {
			// only for forms
			
			String[] args = { entry.getReference(), Integer.toString(TaskDataManager.getBaseConfiguration(context)) };

			// The query runs while holding DBHelper.lock, so it does not overlap other code that
			// locks on it.
			synchronized (DBHelper.lock) {
				try {
					Cursor c1 = DBHelper.getInstance(context).getReadableDatabase()
							.rawQuery("select imageURL from MobileUI where name = ? and configuration = ?", args);
					try {
						// A row with a non-empty URL sets the bitmap directly on the calling
						// thread and returns; if loading fails, the warning is logged and source
						// stays null, so no drawable is set; with no row, the blue form icon is
						// used.
						if (c1.moveToNext() && Common.isNotEmpty(c1.getString(0))) {
							try {
								iconView.setImageBitmap(AssetManager.getBitmap(context, c1.getString(0)));
								return;
							} catch (Exception e) {
								Log.w(TAG, "Error while loading bitmap");
							}
						} else {
							source = R.drawable.form_blue;
						}
					} finally {
						// The cursor is closed in finally, so it is also closed after the early
						// return.
						c1.close();
					}

				} catch (Exception e) {
					// A failing query lands here and also leaves source null.
					Log.w(TAG, "Error while loading bitmap");
				}
			}

		} else if (entry.getAttachmentType() == 6
				&& "materialRequest".equals(entry.getSubType())) {
			source = R.drawable.shoppingcart_full;

		} else if (entry.getAttachmentType() == 6
				&& "itemsDelivered".equals(entry.getSubType())) {
			source = R.drawable.outbox;

		} else if (entry.getAttachmentType() == 1
				&& "note".equals(entry.getSubType())) {
			source = R.drawable.note_edit;
			
		} else if (entry.getAttachmentType() == 1
				&& "barcode".equals(entry.getSubType())) {
			source = R.drawable.barcode;
			
		} else if (entry.getAttachmentType() == 6
				&& "material".equals(entry.getSubType()) && "salesByService".equals(entry.getScreenType())) {
			source = R.drawable.nut_and_bolt;
		
		} else if (entry.getAttachmentType() == 5 && "returnToDeparture".equals(entry.getSubType())) {
			source = R.drawable.arrow_left_yellow;
		
		} else if (entry.getAttachmentType() == 5 && "document".equals(entry.getSubType())) {
			source = R.drawable.document;
		
		} else if ("additionalRepair".equals(entry.getScreenType())) {
			source = R.drawable.cubes_blue_add;
			
		} else if ("spareParts".equals(entry.getScreenType())) {
			source = R.drawable.replace2;
			
		} else {
			// Fallback: outbox when the row carries local data, inbox when it does not.
			if (Common.isNotEmpty(getLocalExtra(context, entry, aggregated, false))) {
				source = R.drawable.outbox;
			} else {
				source = R.drawable.inbox;
			}
		}

		// The drawable is set through a post to the main looper, so setIcon may be called from any
		// thread; even on the main thread the icon appears only on a later pass of the message
		// loop.
		if (source != null) {
			final int finalSource = source;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					v.setImageDrawable(ContextCompat.getDrawable(c, finalSource));
				}
			});
		}
	}

	protected void setConfirmationIcon(ImageView confirmedIcon, TaskAttachmentEntry tae) {
		if (confirmedIcon != null && tae != null) {
			if (Common.isNotEmpty(tae.getLocalExtra())) {
				// "unconfirmed" is tested first because it contains "confirmed"; in the other
				// order every unconfirmed entry would get the confirmed icon.
				if (tae.getLocalExtra().contains("unconfirmed")) {
					confirmedIcon.setImageResource(ChangeQuantities.unconfirmedIcon);
				} else if (tae.getLocalExtra().contains("confirmed")) {
					confirmedIcon.setImageResource(ChangeQuantities.confirmedIcon);
				} else {
					confirmedIcon.setVisibility(View.GONE);
				}
			} else {
				confirmedIcon.setVisibility(View.GONE);
			}
		}
		
	}
	
	protected void setOnClickListener(View view, TaskAttachmentEntry taskAttachmentEntry, final TaskViewBinder.EntryExtension entryExtension, final String collectionId, final boolean serviceObjectLevel, final boolean considerOpenServiceObject) {
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Context context = v.getContext();
				// In edit mode a tap toggles selection, refused with a vibration in project
				// configuration when items were already delivered; outside edit mode the tap opens
				// editing.
				if (entryExtension != null && entryExtension.isEditMode()) {
					if (FlowPreferenceManager.isProjectConfiguration(context) && AttachmentDataManager.hasItemsDelivered(context, taskAttachmentEntry)) {
						Common.vibrate(context);
						return;
					}
					boolean selected = entryExtension.isSelected();
					entryExtension.setSelected(!selected);
				} else {
					edit(v, taskAttachmentEntry, entryExtension, collectionId, serviceObjectLevel, considerOpenServiceObject);
				}
			}
		});
	}
	
	/**
	 * With no tapped entry the entry is taken from the extension, so entryExtension must not be
	 * null on this path.
	 */
	public void edit(android.view.View v, final TaskViewBinder.EntryExtension entryExtension, final String collectionId, final boolean serviceObjectLevel, final boolean considerOpenServiceObject) {
		edit(v, null, entryExtension, collectionId, serviceObjectLevel, considerOpenServiceObject);
	}

	private void edit(android.view.View v, TaskAttachmentEntry tappedEntry, final TaskViewBinder.EntryExtension entryExtension, final String collectionId, final boolean serviceObjectLevel, final boolean considerOpenServiceObject) {

		// The task scope is all tasks, narrowed to the current task alone at service-object level.
		List<String> taskIds = TaskDataManager.getAllTaskIds(v.getContext());
		if(serviceObjectLevel) {
			taskIds = new ArrayList<>();
			taskIds.add(TaskDataManager.getCurrentTaskId(v.getContext()));
		}

		// Only type-6 attachments of the scoped tasks are loaded; the argument list begins with
		// the task ids, so the parameters added next follow them in order.
		final String sqlQuery = "select " + AttachmentDataManager.getFieldNames("ta")
				+ " from TaskAttachment ta where (" + AttachmentDataManager.getTaskIdClause(taskIds, "ta", collectionId) + ")"
				+ " and ta.attachmentType = 6 ";

		// Room for the task ids plus one row id.
		ArrayList<String> argsList = new ArrayList<String>(taskIds.size() + 1);

		argsList.addAll(taskIds);

		// Get selected entry
		TaskAttachmentEntry entry = entryExtension != null ? entryExtension.getEntry() : tappedEntry;

		String query = sqlQuery;
		// Without aggregation only the selected row matches; with aggregation the returned clause
		// adds its own conditions and appends their parameters to argsList.
		if (!AttachmentDataManager.isAggregationEnabled(v.getContext())) {
			argsList.add(entry.getId());
			query += " and ta.id = ?";
		} else {
			query += AttachmentDataManager.getAggregationWhereClause(v.getContext(), entry, argsList);				
		}

		// Load all almost equal entries
		String[] args = argsList.toArray(new String[0]);

		List<TaskAttachmentEntry> entries = AttachmentDataManager
				.loadEntries(v.getContext(), query, args);

		// When nothing matches, nothing opens.
		if (entries.size() == 0) {
			return;
		}

		TaskAttachmentEntry firstEntry = entries.get(0);

		TaskEntry currentTask = TaskDataManager.getCurrentTask(v.getContext());

		// currentTask is dereferenced for its process flow only when considerOpenServiceObject is
		// true; openServiceObject is global, while openServiceObjectSingleTask is read for the
		// current task's flow.
		boolean openServiceObject = considerOpenServiceObject && FlowPreferenceManager.getBooleanValue(v.getContext(),
				"openServiceObject", false);
		boolean openServiceObjectSingleTask = considerOpenServiceObject && FlowPreferenceManager.getBooleanValue(v.getContext(),
				"openServiceObjectSingleTask", false, currentTask.getProcessFlow());
		boolean ungrouped = Common.isEmpty(TaskDataManager.getCollectionId(v.getContext(), currentTask));

		// The service-object route is used only below service-object level, and only when
		// openServiceObject is on and the current task has a collection id, or when
		// openServiceObjectSingleTask is on; one match opens the object, several open the list.
		if (!serviceObjectLevel && ((openServiceObject && !ungrouped) || openServiceObjectSingleTask)) {
			if (entries.size() == 1) {
				Intent intent = new Intent(v.getContext(), ServiceObjectActivity.class);
				intent.putExtra("serviceObjectTaskId", firstEntry.getTask());
				intent.putExtra("serviceObjectId", firstEntry.getReference());
				((Activity) v.getContext()).startActivityForResult(intent, ServiceObjectActivity.SERVICE_OBJECT_REQUEST_CODE);
			} else {
				startTaskAttachmentListActivity(v.getContext(), firstEntry, TaskAttachmentViewBinder.class.getName());
			}
		} else {
			// On the normal route one match is edited directly and several open the list.
			if (entries.size() == 1) {
				// A row with a process flow is confirmed or rejected, through the transition
				// dialog when the flow requires one, otherwise in ChangeQuantities; a row without
				// a flow is edited as material usage.
				if (Common.isNotEmpty(firstEntry.getProcessFlow())) {
					// confirm or reject entry
					if (AttachmentDataManager.requiresTransition(v.getContext(), firstEntry.getProcessFlow())) {
						AttachmentDataManager.showTransitionDialog(v.getContext(), firstEntry, TaskAttachmentViewBinder.class.getName());
					} else {
						Intent intent = new Intent(v.getContext(), ChangeQuantities.class);
						intent.putExtra("taskAttachmentId", firstEntry.getId());
						// Caller class used for the callback
						intent.putExtra("callerClass", TaskAttachmentViewBinder.class.getName());
						Activity activity = Common.getActivity(v);
						// A result is awaited only in multi-item edit mode with a resolvable
						// activity, under MULTI_ITEM_EDIT_REQUEST_CODE; otherwise the activity is
						// started plainly.
						if (activity == null || entryExtension == null || !entryExtension.isEditMode()) {
							v.getContext().startActivity(intent);
						} else {
							activity.startActivityForResult(intent, MultiItemEditor.MULTI_ITEM_EDIT_REQUEST_CODE);
						}
					}
				} else {
					// edit material usage
					Intent intent = new Intent(v.getContext(), MaterialUsageActivity.class);
					intent.putExtra("taskAttachmentId", firstEntry.getId());
					intent.putExtra("callerClass", TaskAttachmentViewBinder.class.getName());
					v.getContext().startActivity(intent);
				}
			} else {
				startTaskAttachmentListActivity(v.getContext(), firstEntry, TaskAttachmentViewBinder.class.getName());
			}
		}
	}

	/**
	 * The list activity receives the first match's reference, native content, subtype, local extra
	 * and flow, so it can show every row that shares them.
	 */
	private void startTaskAttachmentListActivity(Context context, TaskAttachmentEntry entry, String callerClass) {
		Intent intent = new Intent(context, TaskAttachmentListActivity.class);
		intent.putExtra("reference", entry.getReference());
		intent.putExtra("content", entry.getNativeContent());
		intent.putExtra("subType", entry.getSubType());
		intent.putExtra("localExtra", entry.getLocalExtra());
		intent.putExtra("processFlow", entry.getProcessFlow());
		intent.putExtra("callerClass", TaskAttachmentViewBinder.class.getName());
		context.startActivity(intent);
	}

	/**
	 * Initializes a long click listener for entries that represent materials.
	 */
	protected void setMaterialLongClickListener(View v, TaskAttachmentEntry tae) {

		// tae is used for refinement
		final String finalRef = tae.getReference();
		// Reference and flow are captured when the listener is set, so a later dialog uses the
		// values the row had at binding time.
		final String finalProcessFlow = tae.getProcessFlow();

		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
				alertDialog.setTitle(R.string.confirm);
				alertDialog.setIcon(R.drawable.delete);
				alertDialog.setMessage(R.string.deleteMaterial);
				alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// get all task ids
						List<String> taskIds = TaskDataManager.getAllTaskIds(v.getContext());

						// Get refined
						final String sqlQuery = "select " + AttachmentDataManager.getFieldNames("ta")
								+ " from TaskAttachment ta where (" + AttachmentDataManager.getTaskIdClause(taskIds, "ta") + ")"
								+ " and ta.attachmentType = 6 and ta.subType = 'material' and reference = ?";

						// One slot per task id, one for the reference, and one for the flow when
						// it exists; e.g. three tasks and a flow give five slots: ids at 0 to 2,
						// reference at 3, flow at 4. A null flow is matched with "is NULL" because
						// "= ?" never matches NULL in SQL.
						String[] args2 = new String[taskIds.size() + (finalProcessFlow != null ? 2 : 1)];

						// init array
						for (int i = 0; i < taskIds.size(); i++) {
							args2[i] = taskIds.get(i);
						}
						// add reference id
						args2[taskIds.size()] = finalRef;

						String query = sqlQuery;

						if (finalProcessFlow != null) {
							query += " and ta.processFlow = ?";
							args2[taskIds.size() + 1] = finalProcessFlow;
						} else {
							query += " and ta.processFlow is NULL";
						}

						List<TaskAttachmentEntry> entries = AttachmentDataManager.loadEntries(
								v.getContext(), query, args2);

						// Exactly one match deletes that row by its id; zero or several matches
						// open the list activity in delete mode instead.
						if (entries.size() == 1) {

							// Get refined
							final String sqlQueryTaskIds = "(" + AttachmentDataManager.getTaskIdClause(taskIds, null)
									+ ") and attachmentType = 6 and subType = 'material' and reference = ? and id = ?";

							// This delete clause is limited to the id of the row found above, so
							// material rows with this reference in other process flows are kept.
							String[] args = new String[taskIds.size() + 2];

							// init array
							for (int i = 0; i < taskIds.size(); i++) {
								args[i] = taskIds.get(i);
							}
							// add article id
							args[taskIds.size()] = finalRef;
							// add id of the row found above
							args[taskIds.size() + 1] = entries.get(0).getId();

							try {
								// delete the attachment found above
								AttachmentDataManager.deleteAttachment(v.getContext(), sqlQueryTaskIds, args);
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							Intent intent = new Intent();
							intent.setClass(v.getContext(), TaskAttachmentListActivity.class);
							intent.putExtra("reference", finalRef);
							intent.putExtra("subType", "material");
							intent.putExtra("delete", "true");
							intent.putExtra("processFlow", finalProcessFlow);
							intent.putExtra("callerClass", TaskAttachmentViewBinder.class.getName());
							v.getContext().startActivity(intent);
						}

						// The tapped row is removed from its parent on both paths.
						ViewGroup parent = (ViewGroup) v.getParent();

						parent.removeView(v);
					}
				});
				alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choosing no only closes the dialog and changes nothing.
						dialog.cancel();
					}
				});
				alertDialog.show();
				// Returning true consumes the long press, so no ordinary click follows.
				return true;
			}
		});
	}

}
