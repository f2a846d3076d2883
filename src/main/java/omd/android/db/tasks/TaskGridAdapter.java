/*
 * Builds the grid of action icons for one task. The constructor chooses an ordered list of
 * drawable ids from a mobile state and a set of flow preferences. When a lead task is found for
 * the task's collection, that lead task's state is used; otherwise the task's own state is used.
 * The list is then trimmed by filter, and standalone form entries from the MobileUI table may be
 * added after it. The arrays images, textReferences and onClickListeners are parallel by index, so
 * finding a drawable id in images also selects its label and its action. getCount and getView
 * serve the chosen icons first and the forms after them, and clear detaches the listeners from
 * every button getView built.
 */
package omd.android.db.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import omd.android.R;
import omd.android.db.AssetManager;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.material.ProductDataManager;
import omd.android.db.widgets.MobileUIEntry;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.ui.Debouncer;
import omd.android.ui.task.TaskWorkflowAdapter;
import omd.android.util.Common;

/**
 * Grid adapter whose first positions are the chosen fixed actions and whose remaining positions
 * are standalone forms. It exposes no item objects, only views.
 */
public class TaskGridAdapter extends BaseAdapter {
	// references to our images
	    private int[] availableActivities;
	    /**
	     * Every button that getView has returned, kept so clear can remove their click listeners.
	     * convertView is never reused, so this grows by one on each getView call.
	     */
	    private Vector<View> views = new Vector<>();
		private Context context;		
		/**
		 * Id of the task given to the constructor. It is passed to each standalone form listener,
		 * so an opened form belongs to this task.
		 */
		private String taskId;
		/**
		 * Standalone MobileUI entries shown after the fixed actions. It starts empty so getCount
		 * stays correct when retrieveStandalone is skipped.
		 */
		private Vector<MobileUIEntry> standaloneMobileUIs = new Vector<>();
		/**
		 * Receives every grid action. Listeners read it through TaskGridAdapter.this when clicked,
		 * not when they are built.
		 */
		private TaskWorkflowAdapter taskWorkflowAdapter;
		
	    /**
	     * Catalogue of all fixed action icons, 30 entries; textReferences has the same 30 entries
	     * in the same order. A slot index here is the key into textReferences and
	     * onClickListeners. Adding an action means appending to all three arrays at the same
	     * position.
	     */
	    private int[] 
	            images = { R.drawable.phone,
	        		R.drawable.navigation,
	        		R.drawable.door,
	        		R.drawable.barcode,
					R.drawable.rfid,
	        		R.drawable.camera,
	        		R.drawable.pen_grey,
	        		R.drawable.document,
	        		R.drawable.nut_and_bolt,
	        		R.drawable.exit,
	        		R.drawable.alarm,
	        		R.drawable.nfc_icon,
	        		R.drawable.printer,
	        		R.drawable.about,
	        		R.drawable.trafficlight_green,
	        		R.drawable.map,
	        		R.drawable.note_edit,
	        		R.drawable.trafficlight_red,
	        		R.drawable.pen_grey_warning,
	        		R.drawable.arrow_right_green,
	        		R.drawable.replace2,
	        		R.drawable.cubes_blue_add,
	        		R.drawable.shoppingcart_full,
	        		R.drawable.shoppingcart_nut,
	        		R.drawable.pause,
	        		R.drawable.play,
	        		R.drawable.briefing,
					R.drawable.location,
					R.drawable.sigma,
					R.drawable.copy
					},
	        textReferences = { R.string.callButton,
	        		R.string.navigationButton,        		
	        		R.string.onSite,
	        		R.string.barcode,
					R.string.rfidScan,
	        		R.string.camera,
	        		R.string.signature,
	        		R.string.attachments,
	        		R.string.materialUsage,
	        		R.string.finished,
	        		R.string.alarm,
	        		R.string.tag,
	        		R.string.printServiceReport,
	        		R.string.taskDetails,
	        		R.string.go,
	        		R.string.map,
	        		R.string.note,
					R.string.noService,
					R.string.signature,
					R.string.followOn,
					R.string.spareParts,
					R.string.additionalRepair,
					R.string.materialRequest,
					R.string.usageRequest,
					R.string.taskPause,
					R.string.taskPlay,
					R.string.briefing,
					R.string.location,
					R.string.totals,
					R.string.documents
					};
	    
	    /**
	     * One listener per images slot, filled in by the constructor. Sizing it from images.length
	     * works only because images is declared above, since field initializers run in textual
	     * order.
	     */
	    @SuppressWarnings({ "unchecked", "rawtypes" })
		private View.OnClickListener[] onClickListeners = 
	    	new View.OnClickListener[ this.images.length ];  
	    
	    /**
	     * Log tag for the warning written when a form image cannot be loaded.
	     */
	    private static final String TAG = TaskGridAdapter.class.getName();
	    
	    /**
	     * Builds all 30 listeners, then chooses the activity list for forTask. If findLeadTask is
	     * set and the task has a non-empty collection id, the collection's lead task decides the
	     * list; otherwise forTask's own mobile state does. Both branches pass through filter using
	     * forTask's flow and type. Standalone forms are added only when TaskDataManager.isEditable
	     * holds. forTask must not be null, because its id, flow, state and type are all read.
	     */
	    public TaskGridAdapter(final Context c, 
	    		TaskWorkflowAdapter taskWorkflowAdapter, 
	    		TaskEntry forTask, boolean findLeadTask ) {	    	
	    	// Each listener follows the same pattern. It asks the shared debouncer first, then
	    	// gives visual feedback on the tapped view, then calls the TaskWorkflowAdapter action
	    	// that matches its slot. Slot 0 is the phone icon and places a call.
	    	onClickListeners[0] = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The tap continues only when the debouncer's start returns true. A refused
					// start drops the tap with no feedback and no action.
					if (Debouncer.getSingleDebouncer().start()) {
						// Feedback is applied to the same view that is then handed to the workflow
						// action.
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.call(view);
					}
				}
			};
			// Slot 1 is the navigation icon and starts navigation.
			onClickListeners[1] = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.navigateTo(view);
					}
				}
			};
			// Slot 2 is the door icon, labelled on site. It records arrival through onSite.
			onClickListeners[2] = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.onSite(view);
					}
				}
			};
			// Slots 3 and 4 start a barcode scan and an RFID scan.
			onClickListeners[3] = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.barcode(view);						
					}
				}
			};
			onClickListeners[4] = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.scanRFID(view);
					}
				}
			};

			onClickListeners[5] = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.camera(view);
					}
				}
			};
			onClickListeners[6] = new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.signature(view);
					}
				}
			};
			onClickListeners[7] = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						// Slot 7 is the document icon, labelled attachments, and calls documents.
						// The copy icon in slot 29 calls documentHub instead.
						TaskGridAdapter.this.taskWorkflowAdapter.documents(view);
					}
				}
			};
			onClickListeners[8] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.material(view);
					}
				}
			};
			onClickListeners[9] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						// Slot 9 is the exit icon, labelled finished. It calls close.
						TaskGridAdapter.this.taskWorkflowAdapter.close(view);
					}
				}
			};
			onClickListeners[10] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.alarm(view);
					}
				}
			};
			onClickListeners[11] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
				}
			};
			onClickListeners[12] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						// Unlike the other actions, print receives the view's Context instead of
						// the view.
						TaskGridAdapter.this.taskWorkflowAdapter.print(view.getContext());
					}
				}
			};
			onClickListeners[13] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.info(view);						
					}
				}
			};
			onClickListeners[14] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						// Slot 14 is the green traffic light, labelled go. It calls go with false
						// as the second argument.
						TaskGridAdapter.this.taskWorkflowAdapter.go(view, false);				
					}
				}
			};
			onClickListeners[15] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.map(view);				
					}
				}
			};
			onClickListeners[16] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.note( view );				
					}
				}
			};
			onClickListeners[17] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						// Slot 17 is the red traffic light, labelled no service.
						TaskGridAdapter.this.taskWorkflowAdapter.noService( view );				
					}
				}
			};
			onClickListeners[18] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						// Slot 18 is the warning pen, shown when a customer signature is required.
						// It runs the same signature action as slot 6.
						TaskGridAdapter.this.taskWorkflowAdapter.signature( view );				
					}
				}
			};
			onClickListeners[19] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						// Slot 19 is the green arrow, labelled follow-on.
						TaskGridAdapter.this.taskWorkflowAdapter.followOn( view );				
					}
				}
			};
			onClickListeners[20] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.spareParts(view);				
					}
				}
			};
			onClickListeners[21] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.additionalRepair(view);				
					}
				}
			};
			onClickListeners[22] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.materialRequest(view);				
					}
				}
			};
			onClickListeners[23] = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.usageRequest(view);				
					}
				}
			};
			onClickListeners[24] = new View.OnClickListener() {
				@Override
	            public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						// Slots 24 and 25 pause and resume the task. A paused task's list holds
						// only the play icon.
						TaskGridAdapter.this.taskWorkflowAdapter.pause(view);				
					}
	            }
			};
			onClickListeners[25] = new View.OnClickListener() {
				@Override
	            public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.play(view);				
					}
	            }
			};
			onClickListeners[26] = new View.OnClickListener() {
				@Override
	            public void onClick(View view) {
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.briefing(view);
					}
	            }
			};

			onClickListeners[27] = new View.OnClickListener() {
				@Override
				public void onClick (View view){
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						// Slot 27 is the location icon; it calls relocate, not a map.
						TaskGridAdapter.this.taskWorkflowAdapter.relocate(view);
					}
				}
			};
			onClickListeners[28] = new View.OnClickListener() {
				@Override
				public void onClick (View view){
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.totals(view);
					}
				}
			};
			onClickListeners[29] = new View.OnClickListener() {
				@Override
				public void onClick (View view){
					if (Debouncer.getSingleDebouncer().start()) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.documentHub(view);
					}
				}
			};

			// Both fields are assigned only after the listeners exist. This is fine because the
			// listeners read the workflow adapter only when clicked.
			context = c;
			this.taskWorkflowAdapter = taskWorkflowAdapter;			
	 
			// get image for each group / status
			
			TaskDataManager.setCurrentTask(c, forTask);
			// Kept for the standalone form listeners built in getView.
			taskId = forTask.getId();
			
			// An empty collection id means no lead-task lookup. It also sets collectionIdEmpty in
			// the own-state branch below.
			String collectionId = TaskDataManager.getCollectionId(c, forTask);
			// The lead task is fetched only when the caller asks for it and a collection id
			// exists. Example: findLeadTask is true but the collection id is empty, so leadTask is
			// null and forTask's own state is used.
			TaskEntry leadTask = findLeadTask && !Common.isEmpty(collectionId) ?
					TaskDataManager.getLeadTask(c, collectionId, true) : null;
			
			// When a lead task is found, its state alone chooses one of six short lists. forTask's
			// signature, pause and open-service-object settings are not consulted.
			if (leadTask != null) {
				TaskState mobileState = leadTask.getMobileState();
                // When openServiceObjectSingleTask is set for forTask's flow, every lead-task list
                // leaves out the location icon.
                boolean singleTaskOpen = FlowPreferenceManager.getBooleanValue(c, "openServiceObjectSingleTask", false, forTask.getProcessFlow());
				// A lead task with no mobile state still offers details, note and document hub,
				// plus location outside single-task mode.
				if (mobileState == null) {
					if (singleTaskOpen) {
						this.availableActivities = new int[]{
								R.drawable.about,
								R.drawable.note_edit,
								R.drawable.copy};
					} else {
						this.availableActivities = new int[]{
								R.drawable.about,
								R.drawable.location,
								R.drawable.note_edit,
								R.drawable.copy};
					}
				} else {
        			// Only a lead task that is on site gets the work icons (barcode, rfid, camera,
        			// material, spare parts, additional repair, the two requests) and the red
        			// traffic light. filter may still remove any of them.
        			if (TaskState.onSite.equals(mobileState)) {
        				if (singleTaskOpen) {
        					this.availableActivities = new int[]{
            						R.drawable.about,        						
            						R.drawable.barcode,
									R.drawable.rfid,
            						R.drawable.camera,
            						R.drawable.nut_and_bolt,
            						R.drawable.replace2,
            						R.drawable.cubes_blue_add,
            						R.drawable.shoppingcart_full,
            						R.drawable.shoppingcart_nut,
            						R.drawable.note_edit,
            						R.drawable.trafficlight_red,
									R.drawable.copy
            				};	
        				} else {
        					this.availableActivities = new int[]{
            						R.drawable.about,
            						R.drawable.location,
            						R.drawable.barcode,
									R.drawable.rfid,
            						R.drawable.camera,
            						R.drawable.nut_and_bolt,
            						R.drawable.replace2,
            						R.drawable.cubes_blue_add,
            						R.drawable.shoppingcart_full,
            						R.drawable.shoppingcart_nut,
            						R.drawable.note_edit,
            						R.drawable.trafficlight_red,
									R.drawable.copy
            				};
        				}
        			} else {
        				// Any other lead-task state leaves details, note and, outside single-task
        				// mode, location. The copy icon is absent from these two lists.
        				if (singleTaskOpen) {
        					this.availableActivities = new int[]{        						
            						R.drawable.about,
            						R.drawable.note_edit};	
        				} else {
        					this.availableActivities = new int[]{
            						R.drawable.about,
            						R.drawable.location,
            						R.drawable.note_edit};
        				}
        			}
				}
			} else {
				// From here on, the list comes from forTask's own state and the flags read below.
				TaskState mobileState = forTask.getMobileState();
				// True when a customer signature is required. In the onSite case it swaps pen_grey
				// for pen_grey_warning and keeps the follow-on and finish icons out.
				boolean hasCustomerSignature = TaskDataManager.isCustomerSignatureRequired(c, forTask);
                // These three flags use the overload without forTask's process flow, unlike
                // openServiceObjectSingleTask and every flag in filter.
                boolean allowPrematureSignature = FlowPreferenceManager.getBooleanValue(c, "allowPrematureSignature", false);
                boolean allowPause = FlowPreferenceManager.getBooleanValue(c, "allowPausingTask", false);
				boolean followOpenServiceObject = FlowPreferenceManager.getBooleanValue(c, "openServiceObject", false);
				boolean followOpenServiceObjectSingleTask = FlowPreferenceManager.getBooleanValue(c, "openServiceObjectSingleTask", false, forTask.getProcessFlow());
				// True exactly when Common.isNotEmpty rejects the collection id.
				boolean collectionIdEmpty = !Common.isNotEmpty(collectionId);

	        	// Stays false unless the onSite case computes it. Only that case reads it.
	        	boolean finishAllowed = false;

				//---check if task has been replicated or not to deactivate On site 
				boolean hasEntitySync = TaskDataManager.isReplicatedStatus(c, forTask.getStatus());				

	        	// Switching on a null enum would throw, so a null mobileState is treated like an
	        	// unhandled state and leaves an empty activity list.
	        	if ( mobileState == null ) {
	        		this.availableActivities = new int[0];
	        	} else switch ( mobileState ) {
	        	
	        	// The backToPlanner, closed and canceled lists contain no go, on-site, pause,
	        	// follow-on or finish icon. closed adds map and printer to backToPlanner's set,
	        	// and canceled adds only map.
	        	case backToPlanner:
					this.availableActivities = new int[]{
							R.drawable.phone,
							R.drawable.about,
							R.drawable.document,
							R.drawable.sigma,
							R.drawable.location,
							R.drawable.note_edit,
							R.drawable.copy
					};
	        		break;
	        	case closed:
					this.availableActivities = new int[]{
							R.drawable.phone,
							R.drawable.about,
							R.drawable.document,
							R.drawable.sigma,
							R.drawable.map,
							R.drawable.location,
							R.drawable.note_edit,
							R.drawable.printer,
							R.drawable.copy
					};
	        		break;
	        	case canceled:
					this.availableActivities = new int[]{
							R.drawable.phone,
							R.drawable.about,
							R.drawable.document,
							R.drawable.sigma,
							R.drawable.map,
							R.drawable.location,
							R.drawable.note_edit,
							R.drawable.copy
					};
	        		break;
	        	case planned:
	        		// When set for the flow, hideOnSiteBeforeGo removes the door icon from a
	        		// planned task that is not yet replicated.
	        		boolean hidden = FlowPreferenceManager.getBooleanValue(c, "hideOnSiteBeforeGo", false, forTask.getProcessFlow());
	        		// A task whose status counts as replicated loses go, on-site and no-service.
	        		// It keeps the informational icons, note and briefing.
	        		if ( ! hasEntitySync ) {
						if (hidden) {
							// && binds tighter than ||, so this reads (openServiceObject and a
							// collection id exists) or openServiceObjectSingleTask. Example:
							// openServiceObject true, empty collection id and single-task false
							// give false, so the general list is used. Wherever this test appears,
							// a true result omits note_edit, along with any work icons the general
							// list has.
							if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										R.drawable.trafficlight_green,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.trafficlight_red,
										R.drawable.briefing,
										R.drawable.copy
								};
							} else {//General case with hiding of OnSite
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										R.drawable.trafficlight_green,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.note_edit,
										R.drawable.trafficlight_red,
										R.drawable.briefing,
										R.drawable.copy
								};
							}
						} else {
							// Same choice as in the hidden case, but both lists keep the door
							// icon.
							if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										R.drawable.trafficlight_green,
										R.drawable.door,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.trafficlight_red,
										R.drawable.briefing,
										R.drawable.copy
								};
							} else { //General case with no hiding of OnSite
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										R.drawable.trafficlight_green,
										R.drawable.door,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.note_edit,
										R.drawable.trafficlight_red,
										R.drawable.briefing,
										R.drawable.copy
								};
							}
						}
					} else {//when entity synced
						this.availableActivities = 
								new int[]{
							R.drawable.phone,
							R.drawable.about,
							R.drawable.document,	
							R.drawable.sigma,
							R.drawable.map,
							R.drawable.location,
							R.drawable.note_edit,
							R.drawable.briefing,
							R.drawable.copy
						};
			        }
	        		break;
	        	// An on-the-way task adds navigation and door. allowPause only inserts the pause
	        	// icon before briefing.
	        	case onTheWay:
					if (allowPause) {
						if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
							this.availableActivities = new int[]{
									R.drawable.phone,
									R.drawable.about,
									R.drawable.navigation,
									R.drawable.door,
									R.drawable.document,
									R.drawable.sigma,
									R.drawable.map,
									R.drawable.location,
									R.drawable.trafficlight_red,
									R.drawable.pause,
									R.drawable.briefing,
									R.drawable.copy
							};
						} else {
							this.availableActivities = new int[]{
									R.drawable.phone,
									R.drawable.about,
									R.drawable.navigation,
									R.drawable.door,
									R.drawable.document,
									R.drawable.sigma,
									R.drawable.map,
									R.drawable.location,
									R.drawable.note_edit,
									R.drawable.trafficlight_red,
									R.drawable.pause,
									R.drawable.briefing,
									R.drawable.copy
							};
						}
					} else {
						if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
							this.availableActivities = new int[]{
									R.drawable.phone,
									R.drawable.about,
									R.drawable.navigation,
									R.drawable.door,
									R.drawable.document,
									R.drawable.sigma,
									R.drawable.map,
									R.drawable.location,
									R.drawable.trafficlight_red,
									R.drawable.briefing,
									R.drawable.copy
							};
						} else {
							this.availableActivities = new int[]{
									R.drawable.phone,
									R.drawable.about,
									R.drawable.navigation,
									R.drawable.door,
									R.drawable.document,
									R.drawable.sigma,
									R.drawable.map,
									R.drawable.location,
									R.drawable.note_edit,
									R.drawable.trafficlight_red,
									R.drawable.briefing,
									R.drawable.copy
							};
						}
					}
	        		break;
	        	case onSite:
	        		// If isFinishAllowed throws, the error is reported through Common.alert and
	        		// finishAllowed stays false. The grid is still built, just without the
	        		// follow-on and finish icons.
	        		try {
	        			finishAllowed = forTask.isFinishAllowed(c, false, true);
	        		} catch (Exception e) {
	        			Common.alert(c, R.string.please_send_support_info, new Exception("Exception when displaying onSite icon grid.", e));
	        		}

				    // In the onSite case, allowPause changes nothing but adding the pause icon to
				    // each list.
				    if ( allowPause ) {
				    	// Follow-on and finish appear only when finishing is allowed and no
				    	// customer signature is required, and filter can still drop finish.
				    	// Example: finishAllowed true with a required signature takes the else
				    	// branch and shows the warning pen instead.
				    	if ( finishAllowed && ! hasCustomerSignature ) {
							if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										R.drawable.pen_grey,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.trafficlight_red,
										R.drawable.arrow_right_green,
										R.drawable.pause,
										R.drawable.briefing,
										R.drawable.exit,
										R.drawable.copy
								};
							} else {
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										R.drawable.barcode,
										R.drawable.rfid,
										R.drawable.camera,
										R.drawable.pen_grey,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.nut_and_bolt,
										R.drawable.replace2,
										R.drawable.cubes_blue_add,
										R.drawable.shoppingcart_full,
										R.drawable.shoppingcart_nut,
										R.drawable.note_edit,
										R.drawable.trafficlight_red,
										R.drawable.arrow_right_green,
										R.drawable.pause,
										R.drawable.briefing,
										R.drawable.exit,
										R.drawable.copy
								};
							}
		        		} else{			
							// These lists choose the warning pen inline when a signature is
							// required, and carry neither follow-on nor finish.
							if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										hasCustomerSignature ? R.drawable.pen_grey_warning : R.drawable.pen_grey,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.trafficlight_red,
										R.drawable.pause,
										R.drawable.briefing,
										R.drawable.copy
								};
							} else {
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										R.drawable.barcode,
										R.drawable.rfid,
										R.drawable.camera,
										hasCustomerSignature ? R.drawable.pen_grey_warning : R.drawable.pen_grey,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.nut_and_bolt,
										R.drawable.replace2,
										R.drawable.cubes_blue_add,
										R.drawable.shoppingcart_full,
										R.drawable.shoppingcart_nut,
										R.drawable.note_edit,
										R.drawable.trafficlight_red,
										R.drawable.pause,
										R.drawable.briefing,
										R.drawable.copy
								};
							}
				        }
					} else {						
						if ( finishAllowed && ! hasCustomerSignature ) {							
							if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										R.drawable.pen_grey,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.trafficlight_red,
										R.drawable.arrow_right_green,
										R.drawable.briefing,
										R.drawable.exit,
										R.drawable.copy
								};
							} else {
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										R.drawable.barcode,
										R.drawable.rfid,
										R.drawable.camera,
										R.drawable.pen_grey,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.nut_and_bolt,
										R.drawable.replace2,
										R.drawable.cubes_blue_add,
										R.drawable.shoppingcart_full,
										R.drawable.shoppingcart_nut,
										R.drawable.note_edit,
										R.drawable.trafficlight_red,
										R.drawable.arrow_right_green,
										R.drawable.briefing,
										R.drawable.exit,
										R.drawable.copy
								};
							}
		        		} else {
							if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										hasCustomerSignature ? R.drawable.pen_grey_warning : R.drawable.pen_grey,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.trafficlight_red,
										R.drawable.briefing,
										R.drawable.copy
								};
							} else {
								this.availableActivities = new int[]{
										R.drawable.phone,
										R.drawable.about,
										R.drawable.barcode,
										R.drawable.rfid,
										R.drawable.camera,
										hasCustomerSignature ? R.drawable.pen_grey_warning : R.drawable.pen_grey,
										R.drawable.document,
										R.drawable.sigma,
										R.drawable.map,
										R.drawable.location,
										R.drawable.nut_and_bolt,
										R.drawable.replace2,
										R.drawable.cubes_blue_add,
										R.drawable.shoppingcart_full,
										R.drawable.shoppingcart_nut,
										R.drawable.note_edit,
										R.drawable.trafficlight_red,
										R.drawable.briefing,
										R.drawable.copy
								};
							}
		        		}
					}
	        		break;
	        	case signed:
					// The signed lists nest on allowPause, then allowPrematureSignature, then this
					// flag, then the open-service-object test. Wherever this flag changes a list
					// at all, it only adds the barcode and rfid icons. It defaults to true, so it
					// applies unless the flow turns it off.
					boolean showBarcodeIconWhenSigned = FlowPreferenceManager.getBooleanValue(c, "showBarcodeIconWhenSigned", true, forTask.getProcessFlow());

					    // The pause icon appears in a signed list only under this branch.
					    if ( allowPause ) {
					    	if (!allowPrematureSignature) {
				    			if (!showBarcodeIconWhenSigned) {
									if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.pause,
												R.drawable.copy
										};
									} else {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.camera,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.note_edit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.pause,
												R.drawable.copy
										};
									}
							    } else {
									if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.pause,
												R.drawable.copy
										};
									} else {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.camera,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.note_edit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.pause,
												R.drawable.copy
										};
									}
							    }
				    		} else {
				    			// With allowPrematureSignature, every signed list gets the red
				    			// traffic light. The general lists also get the material,
				    			// spare-part, additional-repair and request icons.
				    			if (!showBarcodeIconWhenSigned) {
									if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.pause,
												R.drawable.trafficlight_red,
												R.drawable.copy
										};
									} else {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.camera,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.note_edit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.cubes_blue_add,
												R.drawable.nut_and_bolt,
												R.drawable.shoppingcart_full,
												R.drawable.shoppingcart_nut,
												R.drawable.replace2,
												R.drawable.pause,
												R.drawable.trafficlight_red,
												R.drawable.copy
										};
									}
				    			} else {
									if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.pause,
												R.drawable.trafficlight_red,
												R.drawable.copy
										};
									} else {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.camera,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.note_edit,
												R.drawable.barcode,
												R.drawable.rfid,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.cubes_blue_add,
												R.drawable.nut_and_bolt,
												R.drawable.shoppingcart_full,
												R.drawable.shoppingcart_nut,
												R.drawable.replace2,
												R.drawable.pause,
												R.drawable.trafficlight_red,
												R.drawable.copy
										};
									}
				    			}
				    		}
					    } else {
					    	// Without allowPause these mirror the lists above, minus pause. The
					    	// general list with the barcode flag also moves location ahead of
					    	// camera.
					    	if (!allowPrematureSignature) {
				    			if (!showBarcodeIconWhenSigned) {
									if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.copy
										};
									} else {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.camera,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.note_edit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.copy
										};
									}
							    } else {
									if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.copy
										};
									} else {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.location,
												R.drawable.camera,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.exit,
												R.drawable.note_edit,
												R.drawable.barcode,
												R.drawable.rfid,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.copy
										};
									}
							    }
				    		} else {
				    			if (!showBarcodeIconWhenSigned) {
									if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.trafficlight_red,
												R.drawable.copy
										};
									} else {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.camera,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.note_edit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.cubes_blue_add,
												R.drawable.nut_and_bolt,
												R.drawable.shoppingcart_full,
												R.drawable.shoppingcart_nut,
												R.drawable.replace2,
												R.drawable.trafficlight_red,
												R.drawable.copy
										};
									}
				    			} else {
									if (followOpenServiceObject && !collectionIdEmpty || followOpenServiceObjectSingleTask) {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.trafficlight_red,
												R.drawable.copy
										};
									} else {
										this.availableActivities = new int[]{
												R.drawable.phone,
												R.drawable.about,
												R.drawable.camera,
												R.drawable.document,
												R.drawable.sigma,
												R.drawable.map,
												R.drawable.location,
												R.drawable.exit,
												R.drawable.note_edit,
												R.drawable.barcode,
												R.drawable.rfid,
												R.drawable.arrow_right_green,
												R.drawable.printer,
												R.drawable.cubes_blue_add,
												R.drawable.nut_and_bolt,
												R.drawable.shoppingcart_full,
												R.drawable.shoppingcart_nut,
												R.drawable.replace2,
												R.drawable.trafficlight_red,
												R.drawable.copy
										};
									}
				    			}
				    		}
					    }
	        		break;
				// A paused task offers only play, and filter has no rule that removes it.
				case paused:
					this.availableActivities = new int[]{R.drawable.play};
					break;
				// A deleted task gets a wide fixed list without go, pause, briefing or printer.
				// filter applies to it as to any other list.
				case deleted:
					this.availableActivities = new int[]{
							R.drawable.phone,
							R.drawable.about,
							R.drawable.navigation,
							R.drawable.door,
							R.drawable.barcode,
							R.drawable.rfid,
							R.drawable.camera,
							R.drawable.pen_grey,
							R.drawable.document,
							R.drawable.sigma,
							R.drawable.map,
							R.drawable.location,
							R.drawable.nut_and_bolt,
							R.drawable.replace2,
							R.drawable.cubes_blue_add,
							R.drawable.exit,
							R.drawable.note_edit,
							R.drawable.copy};
					break;
				// States without a case get no fixed icons, so only standalone forms can appear.
				default: this.availableActivities = new int[0];
	        	}
			}
			// Filtering runs on whichever list was chosen, including a lead-task list, using
			// forTask's flow and type.
			this.availableActivities = filter(c, this.availableActivities, forTask.getProcessFlow(), forTask.getTaskType());

			// Read from MobileUI table
			if ( TaskDataManager.isEditable(c) ) {				
				// Only for editable task data are standalone forms loaded. Otherwise
				// standaloneMobileUIs stays empty and the grid holds fixed actions only.
				retrieveStandalone(c, forTask.getProcessFlow());
			}	    	

	    }
	    
	    /**
	     * Cells are the fixed actions followed by the forms. Example: 4 filtered icons and 2 forms
	     * give 6. A null list would instead count the whole catalogue.
	     */
	    public int getCount() {
	    	// The constructor always assigns the list, so this branch is reached only if that
	    	// changes.
	    	if (this.availableActivities == null) {
	    		return this.images.length;
	    	} else {
	    		return this.availableActivities.length + this.standaloneMobileUIs.size();
	    	}
	    }
	 
	    /**
	     * The grid is driven entirely by getView, so every position yields a null item and id 0.
	     */
	    public Object getItem(int arg0) {
	        return null;
	    }
	 
	    public long getItemId(int position) {
	        return 0;
	    }
	    
	    /**
	     * Maps a grid position to its slot in images by searching linearly for the drawable id.
	     * Example: availableActivities {about, note_edit} and position 1 find note_edit at slot
	     * 16, which selects the note label and the note listener. An id not in images returns 0,
	     * the phone slot. The position must be below availableActivities.length.
	     */
	    private int getIndex(int i) {
	    	if (availableActivities == null) {
	    		return i;
	    	}
	    	for (int n = 0; n < images.length; n++) {
	    		if (availableActivities[i] == images[n]) {
	    			return n;
	    		}
	    	}
	    	return 0;
	    }
	 
	    /**
	     * Positions below availableActivities.length are fixed actions, and the rest are
	     * standalone forms in load order. Button size comes from Common.getButtonSize on every
	     * call. convertView is ignored, so each call builds a new button.
	     */
	    @SuppressWarnings({ "deprecation" })
		public View getView(int position, View convertView, final ViewGroup parent) {
	    	View button = null;
	    	//
	    	// Use responsive button size
	    	//	    	
	    	final int maxSize = Common.getButtonSize( context );
	    	
	    	// Example: 3 fixed icons and 2 forms give 5 cells, and position 4 reads standalone
	    	// entry 4 - 3 = 1.
	    	if ( position >= availableActivities.length ) {
	    		
	    		final MobileUIEntry entry = standaloneMobileUIs.get( position - availableActivities.length );	    		
	    		// Each form button gets its own listener, capturing its entry and the task id, so
	    		// the form opened matches the tapped cell.
	    		View.OnClickListener onClickListener = new View.OnClickListener() {					
					@Override
					public void onClick( View view ) {
						Common.setVisualResponse(view);
						TaskGridAdapter.this.taskWorkflowAdapter.openOrAskAboutExistingForm( view, taskId, entry );
					}
				};
				
				//
				// Try to retrieve image from MobileUI entry, default image otherwise
				//
				if ( Common.isNotEmpty( entry.getImageURL() ) ) {
					// Any exception while loading the bitmap or building the button is only
					// logged. button stays null and falls through to the default form icon.
					try {
						Bitmap bitmap = AssetManager.getBitmap(context, entry.getImageURL());
						button = Common.createIconButton( context, bitmap, entry.getDescription(), onClickListener, maxSize );		        			        			        		        	        	
					} catch (Exception e) {
						Log.w( TAG, "Error while loading bitmap" );
					}
				}
				
				//
				// We could not read the image, so take a default form image
				//
				if ( button == null ) {
					// Reached when the entry has no image URL or loading it failed. The entry's
					// description is still used as the label.
					button = Common.createIconButton( context, R.drawable.form_blue, entry.getDescription(), onClickListener, maxSize );
	        	}
		        	        	        	
	    	} else {

	    		// The slot found by getIndex selects the icon, label and listener from the three
	    		// parallel arrays.
	    		int x = getIndex(position);
	        	button = Common.createIconButton( context, images[x], getText(x), this.onClickListeners[x], maxSize);	        	
	        }
	    	
	    	// Recorded so clear can detach the listener. clear sets views to null, so getView must
	    	// not run after clear.
	    	views.add( button );
	        return button;
	    }
	    
	    /**
	     * position here is a slot in textReferences, as returned by getIndex, not a grid position.
	     */
	    protected String getText(int position) {
	    	return context.getResources().getString( textReferences[position] );	    	
	    }
	    
	    /**
	     * Drops each icon whose show flag for the flow is off, keeping the rest in their original
	     * order. door, the green light, the warning pen, pause and play have no rule and always
	     * pass. Example: values {phone, barcode, about} with showBarcodeIcon false returns {phone,
	     * about}.
	     */
	    protected int[] filter(Context c, int[] values, String flow, String taskType) {
	    	// Defaults differ by icon. rfid, spare parts, additional repair, material request,
	    	// relocate, usage request, briefing, totals and document hub are hidden unless the
	    	// flow enables them. The other show flags default to shown.
	    	boolean showBarcodeIcon = FlowPreferenceManager.getBooleanValue(c, "showBarcodeIcon", true, flow);
			boolean showRFIDIcon = FlowPreferenceManager.getBooleanValue(c, "showRFIDIcon", false, flow);
	    	boolean showCameraIcon = FlowPreferenceManager.getBooleanValue(c, "showCameraIcon", true, flow);
	    	boolean showSignatureIcon = FlowPreferenceManager.getBooleanValue(c, "showSignatureIcon", true, flow);
	    	boolean showMaterialIcon = FlowPreferenceManager.getBooleanValue(c, "showMaterialIcon", true, flow);
	    	boolean showSparePartsIcon = FlowPreferenceManager.getBooleanValue(c, "showSparePartsIcon", false, flow);
			boolean showAdditionalRepairIcon = FlowPreferenceManager.getBooleanValue(c, "showAdditionalRepairIcon", false, flow);
			// Additional repair needs its flag, a non-empty task type, and ProductDataManager
			// reporting that type as a product. Failing either check turns the flag off.
			if ( showAdditionalRepairIcon ) {
				if ( Common.isNotEmpty( taskType ) && ProductDataManager.hasProduct( c, taskType ) ) {
					showAdditionalRepairIcon = true;
				} else {
					showAdditionalRepairIcon = false;
				}					
			}			
			
	    	boolean showMaterialRequestIcon= FlowPreferenceManager.getBooleanValue(c, "showMaterialRequestIcon", false, flow);
	    	boolean showNoteIcon = FlowPreferenceManager.getBooleanValue(c, "showNoteIcon", true, flow);
	    	boolean showNavigationIcon = FlowPreferenceManager.getBooleanValue(c, "showNavigationIcon", true, flow);
	    	boolean showRelocateIcon = FlowPreferenceManager.getBooleanValue( c, "showRelocateIcon", false, flow );
	    	boolean showFinishWithoutOpenForms = FlowPreferenceManager.getBooleanValue(c, "showFinishIcon", true, flow );
			boolean showFollowOnIcon = FlowPreferenceManager.getBooleanValue(c, "showFollowOnIcon", true, flow );
			boolean showCallIcon = FlowPreferenceManager.getBooleanValue(c, "showCallIcon", true, flow );
			boolean showDocuments = FlowPreferenceManager.getBooleanValue(c, "showDocumentsIcon", true, flow );
			boolean showMapIcon = FlowPreferenceManager.getBooleanValue(c, "showMapIcon", true, flow );
			boolean showDetailsIcon = FlowPreferenceManager.getBooleanValue(c, "showDetailsIcon", true, flow );
			boolean showNoService = FlowPreferenceManager.getBooleanValue(c, "showNoServiceIcon", true, flow );
			boolean showPrint = FlowPreferenceManager.getBooleanValue(c, "showPrintIcon", true, flow);
			boolean showUsageRequest = FlowPreferenceManager.getBooleanValue( c, "showUsageRequestIcon", false, flow);
			boolean bigLocation = FlowPreferenceManager.getBooleanValue(c, "bigLocation", false, flow);
			boolean briefing = FlowPreferenceManager.getBooleanValue( c, "showBriefingIcon", false, flow);
			boolean totals = FlowPreferenceManager.getBooleanValue( c, "showTotalsIcon", false, flow);
			boolean documenthub = FlowPreferenceManager.getBooleanValue( c, "showDocumentHub", false, flow);
			
			
			// Print also needs the default shared preference printer set to something other than
			// "none". A missing key counts as "none".
			if ( showPrint ) {
				//Do we have a printer at all?
				showPrint = ! "none".equals( PreferenceManager.getDefaultSharedPreferences( c ).getString("printer", "none"));
			}
			
			final List<Integer> filtered = new ArrayList<>( values.length );
			for ( int value : values ) {
				// Each rule compares the icon's drawable id, so a rule covers that icon in every
				// state's list.
				if ( value == R.drawable.barcode && ! showBarcodeIcon ) {
					continue;
				}
				if ( value == R.drawable.rfid && ! showRFIDIcon ) {
					continue;
				}
				if ( value == R.drawable.camera && ! showCameraIcon ) {
					continue;
				}
				// Only the plain pen is filtered. The warning pen stays even when
				// showSignatureIcon is off.
				if ( value == R.drawable.pen_grey && ! showSignatureIcon ) {
					continue;
				}
				if ( value == R.drawable.nut_and_bolt && ! showMaterialIcon ) {
					continue;
				}
				if ( value == R.drawable.replace2 && ! showSparePartsIcon ) {
					continue;
				}
				if ( value == R.drawable.shoppingcart_full && ! showMaterialRequestIcon) {
					continue;
				}
				if ( value == R.drawable.cubes_blue_add && ! showAdditionalRepairIcon) {
					continue;
				}
				if ( value == R.drawable.note_edit && ! showNoteIcon) {
					continue;
				}
				if ( value == R.drawable.navigation && ! showNavigationIcon) {
					continue;
				}
				// With bigLocation on, finish is always kept. Otherwise it is dropped when
				// showFinishIcon is off or when AttachmentDataManager.hasOpenItems reports open
				// items. Example: bigLocation false, showFinishIcon true and open items present
				// drop it.
				if ( value == R.drawable.exit && !bigLocation &&
						( ! showFinishWithoutOpenForms || AttachmentDataManager.hasOpenItems( c ) ) ) {
					continue;
				}
				if ( value == R.drawable.phone && ! showCallIcon) {
					continue;
				}
				if ( value == R.drawable.document && ! showDocuments) {
					continue;
				}				
				if ( value == R.drawable.map && ! showMapIcon) {
					continue;
				}
				if ( value == R.drawable.arrow_right_green && ! showFollowOnIcon) {
					continue;
				}
				if ( value == R.drawable.printer && ! showPrint) {
					continue;
				}
				if ( value == R.drawable.shoppingcart_nut && ! showUsageRequest) {
					continue;
				}
				if ( value == R.drawable.briefing && ! briefing) {
					continue;
				}
				if ( value == R.drawable.about && ! showDetailsIcon) {
					continue;
				} 
				if ( value == R.drawable.trafficlight_red && ! showNoService ) {
					continue;
				}
				// The location icon opens relocate, and it is hidden unless showRelocateIcon is
				// set.
				if ( value == R.drawable.location && ! showRelocateIcon) {
					continue;
				}
				if (value == R.drawable.sigma && ! totals) {
					continue;
				}
				if (value == R.drawable.copy && ! documenthub) {
					continue;
				}
				
				
								
				filtered.add( value );				
			}
			// A new array is built only when something was removed. Otherwise the caller gets the
			// same array back.
			if ( ! ( filtered.size() == values.length ) ) {
				final int[] faster = new int[ filtered.size() ];
				for ( int cnt = 0; cnt < filtered.size(); cnt++ ) {
					faster[ cnt ] = filtered.get( cnt );
				}
				return faster;
			} else {
				return values;
			}
	    }
	    
	    /**
	     * Replaces standaloneMobileUIs with MobileUI rows whose standaloneAllowed column is the
	     * text 'true' and whose configuration matches the base configuration. A row also needs
	     * either no process flows or a list that includes this flow.
	     */
	    @SuppressWarnings("deprecation")
		private void retrieveStandalone( Context ctxt, String flow ) {
	    	//
	    	// Read widgets
	    	// 
			List<String> parameter = new ArrayList<>();
			// The base configuration number is bound as text through Integer.toString.
			parameter.add( Integer.toString( TaskDataManager.getBaseConfiguration( ctxt ) ) );
			// A null or empty flow becomes "". It then matches only rows whose processFlows is
			// null, empty or contains an empty element.
			parameter.add( Common.isEmpty( flow ) ? "" : flow );
			
			// Wrapping both sides in commas matches whole list items only. Example: processFlows
			// "A,B" and flow "B" give ",A,B," like "%,B,%", a match, while flow "AB" does not
			// match.
			this.standaloneMobileUIs =
				WidgetDataManager.loadMobileUIEntries(ctxt,
						 "select id, name, description, imageURL, form from MobileUI where standaloneAllowed = 'true' and configuration = ? and"
								+ " (processFlows is null or processFlows = '' or ',' || processFlows || ',' like '%,' || ? || ',%')",
								 parameter.toArray( new String[ parameter.size() ] )

		);
		}

	/**
	 * Detaches the listener from every button built so far, then drops the list. views becomes
	 * null, so a later getView or clear would throw NullPointerException.
	 */
	public void clear() {
		for (View view : views) {
			view.setOnClickListener(null);
		}
		views = null;
		}
	}
