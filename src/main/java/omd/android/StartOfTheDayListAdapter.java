/*
 * Builds a two-row start-of-day list for the agenda: a header showing today's date, and a panel
 * with two configurable HTML texts, a six-box mileage counter and an editable personal name. Each
 * time row 1 is built, the panel is inflated, stored in both the instance dayView and the static
 * startOfTheDayView, and its starting mileage is split into digits by prepareMileageCounter.
 * Tapping a box rewrites all six boxes through shared static TextView fields, and getMileage reads
 * them back into one number. The agree button passes the entered mileage to the fragment. It then
 * either records it and shows the trip summary, or opens SODMobileUIActivity, sometimes after a
 * confirmation dialog.
 */
package omd.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import omd.android.communication.CommunicationService;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.widgets.WidgetEntry;
import omd.android.util.Common;

/**
 * List adapter whose rows are built directly in getView rather than from a data set.
 */
public class StartOfTheDayListAdapter extends BaseAdapter {
	
	public static final String CHANGED_MILEAGE = "changedMileage";

	static final String TAG = "omd.android.StartOfTheDayListAdapter";
	
	/**
	 * Supplies the context and hosting activity, and receives the mileage read from the counter.
	 */
	AgendaFragment agendaFragment;

	public StartOfTheDayListAdapter(AgendaFragment agendaFragment) {
		this.agendaFragment = agendaFragment;
	}

	/**
	 * Set by getView through setDayView on every build of row 1; while it is null, the instance
	 * getMileage returns -1.
	 */
	View dayView;
	Vector<WidgetEntry> widgetEntries;

	int ruleId = -1;
	String ruleName;
	String ruleListQuery;

	String rulePrompt;
	TaskAttachmentEntry entry;

	@Override
	public int getCount() {
		// Fixed layout of exactly two rows: position 0 is the date header and position 1 is the
		// start-of-day panel.
		return 2;
	}

	@Override
	public Object getItem(int position) {
		// The rows are not backed by data objects, so there is no item to return and the id is
		// always 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	MenuItem menuItem;

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The recycled view is ignored, so every call inflates a fresh layout and any counter
		// state in an earlier panel is left behind.
		if (position == 0) {
			View taskListSeparator = LayoutInflater.from(agendaFragment.getContext())
					.inflate(R.layout.task_list_separator, null);

			TextView textView = (TextView) taskListSeparator
					.findViewById(R.id.taskListSeparatorTitle);

			// The header reads as the weekday name from "EEEE", a comma, then the default locale's
			// long date format.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE");
			DateFormat dateFormat = SimpleDateFormat.getDateInstance(
					DateFormat.LONG);
			final Date today = new Date();
			String todayAsString = simpleDateFormat.format(today) + ", "
					+ dateFormat.format(today);
			textView.setText(todayAsString);

			return taskListSeparator;
		} else if (position == 1) {
			LayoutInflater inflater = LayoutInflater.from(agendaFragment.getContext());

			// Overwrites the static panel reference, so the agree listener and anything else
			// reading it always see the most recently inflated panel.
			startOfTheDayView = inflater.inflate(R.layout.start_of_the_day, null);

			setDayView(startOfTheDayView);
			SharedPreferences preferences =
					PreferenceManager.getDefaultSharedPreferences(agendaFragment.getContext());

			// A non-empty template, after Common.transform fills it from the default preferences,
			// wins over the plain sodText1 value; only when it comes out empty is the plain value
			// used, with a built-in default text.
			String sodText1Template = FlowPreferenceManager.getStringValue(agendaFragment.getContext(),
					"sodText1Template", null);
			sodText1Template = Common.transform(preferences, sodText1Template);
			String sodText1 = sodText1Template;

			if (Common.isEmpty(sodText1Template)) {
				sodText1 = FlowPreferenceManager.getStringValue(agendaFragment.getContext(), "sodText1",
						"Start of Day Text 1");
			}
			// Same template-then-fallback rule as the first text, using the sodText2 keys.
			String sodText2Template = FlowPreferenceManager.getStringValue(agendaFragment.getContext(),
					"sodText2Template", null);
			sodText2Template = Common.transform(preferences, sodText2Template);

			String sodText2 = sodText2Template;
			if (Common.isEmpty(sodText2Template)) {
				sodText2 = FlowPreferenceManager.getStringValue(agendaFragment.getContext(), "sodText2",
						"Start of Day Text 2");
			}

			WebView wv1=(WebView) startOfTheDayView.findViewById(R.id.sodText1);
			// The text is rendered as HTML with no base URL, so it should not rely on relative
			// links.
			wv1.loadDataWithBaseURL(null, sodText1, "text/html", "utf-8", null);
			wv1.setScrollBarStyle(1);
			WebView wv2=(WebView) startOfTheDayView.findViewById(R.id.sodText2);
			wv2.loadDataWithBaseURL(null, sodText2, "text/html", "utf-8", null);
			wv2.setScrollBarStyle(1);
			
			// Defaults to true; when false, the views c and linearLayout1 are hidden, and the null
			// checks let layouts that lack either view still render.
			final boolean sodAskForMileage= 
			FlowPreferenceManager.getBooleanValue(agendaFragment.getContext(),  
					"sodAskForMileage", true);
			if (sodAskForMileage==false) {
				View v=startOfTheDayView.findViewById(R.id.c);
				if (v!=null) {
					v.setVisibility(View.GONE);
				}
				View v1=startOfTheDayView.findViewById(R.id.linearLayout1);
				if (v1!=null) {
					v1.setVisibility(View.GONE);
				}
			}
			// Starts from the stored start-of-day value, default 0; a changed mileage held by
			// MainActivity replaces it unless that value is -1.
			int mileage=ParameterManager.getIntValue(agendaFragment.getContext(),
					ParameterManager.START_OF_DAY_MILEAGE, 0);

			if (agendaFragment.getActivity() instanceof MainActivity) {
				MainActivity mainActivity=(MainActivity) agendaFragment.getActivity();
				if (mainActivity.getChangedMileage()!=-1) {
					mileage=mainActivity.getChangedMileage();
				}
			}

			// Peels off one decimal digit per place from the top. For example, 123456 gives 1
			// here, leaves 23456, and continues down to 6 for the ones box. The split assumes a
			// value from 0 to 999999.
			int power5=100000;
			int mileage5=mileage/power5;
			prepareMileageCounter(startOfTheDayView, R.id.sodMileage100000,mileage5);
			mileage=mileage-mileage5*power5;

			int power4=10000;
			int mileage4=mileage/power4;
			prepareMileageCounter(startOfTheDayView, R.id.sodMileage10000,mileage4);
			mileage=mileage-mileage4*power4;

			int power3=1000;
			int mileage3=mileage/power3;
			prepareMileageCounter(startOfTheDayView, R.id.sodMileage1000,mileage3);
			mileage=mileage-mileage3*power3;

			int power2=100;
			int mileage2=mileage/power2;
			prepareMileageCounter(startOfTheDayView, R.id.sodMileage100,mileage2);
			mileage=mileage-mileage2*power2;

			int power1=10;
			int mileage1=mileage/power1;
			prepareMileageCounter(startOfTheDayView, R.id.sodMileage10,mileage1);
			mileage=mileage-mileage1*power1;

			prepareMileageCounter(startOfTheDayView, R.id.sodMileage1,mileage);

			final ImageView agreeButton=(ImageView) startOfTheDayView.findViewById(R.id.sodAgreeButton);
			agreeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Read at click time, so a preference change after the panel was built still
					// takes effect.
					final String sodMobileUI = FlowPreferenceManager.getStringValue(agendaFragment.getContext(),
							"sodMobileUI", "");
					int startOfDayMileage=ParameterManager.getIntValue(agendaFragment.getContext(),
							ParameterManager.START_OF_DAY_MILEAGE, 0);

					// Reads the boxes of the static panel and hands the total to the fragment
					// before the comparison, so the check below uses the newly entered value.
					agendaFragment.setMileage(getMileage(startOfTheDayView));
					
					// The dialog appears only when mileage is asked for and the entered value is
					// not above the stored start value. For example, stored 1200 and entered 1200
					// prompt; entered 1201 skips the dialog. Cancel changes nothing further, but
					// the fragment already holds the entered mileage.
					if (sodAskForMileage==true && startOfDayMileage>=agendaFragment.getMileage()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(startOfTheDayView.getContext());
						builder.setTitle(startOfTheDayView.getResources().getString(R.string.mileage));
						builder.setMessage(startOfTheDayView.getResources().getString(R.string.mileageCheck));
						builder.setPositiveButton(startOfTheDayView.getResources().getString(R.string.okButton), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								// On confirmation this path starts location updates before calling
								// storeMileage, the reverse of the order used in the direct path
								// below.
								if (Common.isEmpty(sodMobileUI)) {
									CommunicationService.startLocationUpdates(agendaFragment.getContext());
									agendaFragment.storeMileage();
									
									showTripSummaryAfterSOD();
								} else {
									showSODMobileUI();
								}
							}
						});
						builder.setNegativeButton(startOfTheDayView.getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						});
						
						builder.show();
					} else {
						// An empty sodMobileUI means the plain flow: record the mileage, start
						// location updates, then show the trip summary.
						if (Common.isEmpty(sodMobileUI)) {
							agendaFragment.storeMileage();
							Context ctx = agendaFragment.getContext();

							CommunicationService.startLocationUpdates(ctx);
							
							showTripSummaryAfterSOD();
						} else {
							showSODMobileUI();
						}
					}
				}

				// This path neither calls storeMileage nor starts location updates itself.
				protected void showSODMobileUI() {
					Intent sodMobileUIIntent =
							new Intent(agendaFragment.getContext(), SODMobileUIActivity.class);
					// The result is delivered to the hosting activity under request code SOD_MOBILEUI_CODE,
					// not to this adapter.
					agendaFragment.getActivity().startActivityForResult(sodMobileUIIntent, SODMobileUIActivity.SOD_MOBILEUI_CODE);
				}
			});

			TextView sodPersonalName =
					(TextView) startOfTheDayView.findViewById(R.id.sodPersonalName);
			// The name view is optional; its text is replaced only when a non-empty saved name
			// exists, otherwise the layout's own text stays.
			if (sodPersonalName != null) {
				final String personalName =
						preferences.getString("personalName", null);
				if (Common.isNotEmpty(personalName)) {
					sodPersonalName.setText(personalName);
				}
				// The name passed here is the one read at build time, so the edit dialog pre-fills
				// that value until row 1 is built again.
				sodPersonalName
						.setOnClickListener(getChangeNameButtonClickListener(startOfTheDayView, preferences,
								personalName, sodPersonalName));
			}
			return startOfTheDayView;
		}

		return null;
	}

	/**
	 * Returns a click listener that opens a dialog with a text field for the personal name and
	 * saves the result under the "personalName" preference.
	 */
	public static View.OnClickListener getChangeNameButtonClickListener(final View startOfTheDayView,
			final SharedPreferences preferences, final String personalName,
			final TextView sodPersonalName) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(startOfTheDayView.getContext());
				
				final EditText editPersonalName = new EditText(sodPersonalName.getContext());
				if (Common.isNotEmpty(personalName)) {
					editPersonalName.setText(personalName);
				}
				builder.setTitle(startOfTheDayView.getResources().getString(R.string.personalNameDescription));
				
				builder.setView(editPersonalName);
				builder.setPositiveButton(startOfTheDayView.getResources().getString(R.string.okButton), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK saves whatever was typed, including an empty string; commit writes
						// the preference synchronously before returning.
						String personalNameInput = editPersonalName.getText().toString();
						sodPersonalName.setText(personalNameInput);
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString("personalName", personalNameInput);
						edit.commit();
					}
				});
				builder.setNegativeButton(startOfTheDayView.getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				
				builder.show();
			}
		};
	}

	/**
	 * Static, so it is shared by every adapter instance and outlives any one of them.
	 */
	static View startOfTheDayView;

	/**
	 * Holds the id of the box most recently tapped; each tap handler compares it against the six
	 * box ids to choose the place value to add.
	 */
	static int counterDigitId=-1;

	/**
	 * Reassigned on every tap and every static getMileage call; each user re-fetches them from its
	 * own view first.
	 */
	static TextView viewKm100000;
	static TextView viewKm10000;
	static TextView viewKm1000;
	static TextView viewKm100;
	static TextView viewKm10;
	static TextView viewKm1;
	static String valueAsString;

	/**
	 * Padding source: a result of n digits is prefixed with 6 - n zeros taken from here, so every
	 * result fills all six boxes.
	 */
	static String zeroString="00000";

	/**
	 * Shows one digit and attaches its listeners. A tap adds that box's place value to the whole
	 * six-digit number, carrying into higher boxes; a total above 999999 resets every box to zero.
	 * A long press clears only this box.
	 */
	public static void prepareMileageCounter(final View dayView, int digitId, int val) {
		final TextView numberTextView=((TextView) dayView.findViewById(digitId));
		numberTextView.setText(Integer.toString(val));

		numberTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				counterDigitId=numberTextView.getId();

				viewKm100000=(TextView) dayView.findViewById(R.id.sodMileage100000);
				viewKm10000=(TextView) dayView.findViewById(R.id.sodMileage10000);
				viewKm1000=(TextView) dayView.findViewById(R.id.sodMileage1000);
				viewKm100=(TextView) dayView.findViewById(R.id.sodMileage100);
				viewKm10=(TextView) dayView.findViewById(R.id.sodMileage10);
				viewKm1=(TextView) dayView.findViewById(R.id.sodMileage1);
				// Concatenates the six boxes from highest to lowest, for example "012399".
				valueAsString=viewKm100000.getText().toString()+
						viewKm10000.getText().toString()+
						viewKm1000.getText().toString()+
						viewKm100.getText().toString()+
						viewKm10.getText().toString()+
						viewKm1.getText().toString();

				// Example: "012399" plus 1 gives "12400", five characters long, so
				// zeroString.substring(0, 1) adds one "0", giving "012400", which is written back
				// one character per box.
				if (counterDigitId==R.id.sodMileage1) {
					if (Integer.parseInt(valueAsString)+1>999999) {
						valueAsString="000000";
					} else {
						valueAsString=String.valueOf(Integer.parseInt(valueAsString)+1);
						valueAsString = zeroString.substring(0, (zeroString.length() + 1) - valueAsString.length())+valueAsString;
					}
					viewKm100000.setText(valueAsString.substring(0, 1));
					viewKm10000.setText(valueAsString.substring(1, 2));
					viewKm1000.setText(valueAsString.substring(2, 3));
					viewKm100.setText(valueAsString.substring(3, 4));
					viewKm10.setText(valueAsString.substring(4, 5));
					viewKm1.setText(valueAsString.substring(5, 6));
				}

				if (counterDigitId==R.id.sodMileage10) {
					// The overflow check resets to zero rather than wrapping the remainder: for
					// example, 999995 plus 10 becomes 000000, not 000005.
					if (Integer.parseInt(valueAsString)+10>999999) {
						valueAsString="000000";
					} else {
						valueAsString=String.valueOf(Integer.parseInt(valueAsString)+10);
						valueAsString = zeroString.substring(0, (zeroString.length() + 1) - valueAsString.length())+valueAsString;
					}
					viewKm100000.setText(valueAsString.substring(0, 1));
					viewKm10000.setText(valueAsString.substring(1, 2));
					viewKm1000.setText(valueAsString.substring(2, 3));
					viewKm100.setText(valueAsString.substring(3, 4));
					viewKm10.setText(valueAsString.substring(4, 5));
					viewKm1.setText(valueAsString.substring(5, 6));
				}

				if (counterDigitId==R.id.sodMileage100) {
					// Same add, pad and redistribute steps, here adding 100 for the hundreds box.
					if (Integer.parseInt(valueAsString)+100>999999) {
						valueAsString="000000";
					} else {
						valueAsString=String.valueOf(Integer.parseInt(valueAsString)+100);
						valueAsString = zeroString.substring(0, (zeroString.length() + 1) - valueAsString.length())+valueAsString;
					}
					viewKm100000.setText(valueAsString.substring(0, 1));
					viewKm10000.setText(valueAsString.substring(1, 2));
					viewKm1000.setText(valueAsString.substring(2, 3));
					viewKm100.setText(valueAsString.substring(3, 4));
					viewKm10.setText(valueAsString.substring(4, 5));
					viewKm1.setText(valueAsString.substring(5, 6));
				}

				if (counterDigitId==R.id.sodMileage1000) {
					// Same steps for the thousands box; for example, 009500 plus 1000 becomes
					// 010500, carrying into the ten-thousands box.
					if (Integer.parseInt(valueAsString)+1000>999999) {
						valueAsString="000000";
					} else {
						valueAsString=String.valueOf(Integer.parseInt(valueAsString)+1000);
						valueAsString = zeroString.substring(0, (zeroString.length() + 1) - valueAsString.length())+valueAsString;
					}
					viewKm100000.setText(valueAsString.substring(0, 1));
					viewKm10000.setText(valueAsString.substring(1, 2));
					viewKm1000.setText(valueAsString.substring(2, 3));
					viewKm100.setText(valueAsString.substring(3, 4));
					viewKm10.setText(valueAsString.substring(4, 5));
					viewKm1.setText(valueAsString.substring(5, 6));
				}

				if (counterDigitId==R.id.sodMileage10000) {
					// Same steps for the ten-thousands box.
					if (Integer.parseInt(valueAsString)+10000>999999) {
						valueAsString="000000";
					} else {
						valueAsString=String.valueOf(Integer.parseInt(valueAsString)+10000);
						valueAsString = zeroString.substring(0, (zeroString.length() + 1) - valueAsString.length())+valueAsString;
					}
					viewKm100000.setText(valueAsString.substring(0, 1));
					viewKm10000.setText(valueAsString.substring(1, 2));
					viewKm1000.setText(valueAsString.substring(2, 3));
					viewKm100.setText(valueAsString.substring(3, 4));
					viewKm10.setText(valueAsString.substring(4, 5));
					viewKm1.setText(valueAsString.substring(5, 6));
				}

				if (counterDigitId==R.id.sodMileage100000) {
					// A tap on the top box when it already shows 9 resets all six boxes to zero,
					// not just that box.
					if (Integer.parseInt(valueAsString)+100000>999999) {
						valueAsString="000000";
					} else {
						valueAsString=String.valueOf(Integer.parseInt(valueAsString)+100000);
						valueAsString = zeroString.substring(0, (zeroString.length() + 1) - valueAsString.length())+valueAsString;
					}
					viewKm100000.setText(valueAsString.substring(0, 1));
					viewKm10000.setText(valueAsString.substring(1, 2));
					viewKm1000.setText(valueAsString.substring(2, 3));
					viewKm100.setText(valueAsString.substring(3, 4));
					viewKm10.setText(valueAsString.substring(4, 5));
					viewKm1.setText(valueAsString.substring(5, 6));
				}

			}
		});

		numberTextView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Only this box is cleared and the others keep their values; for example, 123456
				// with the thousands box long-pressed becomes 120456.
				numberTextView.setText("0");
				return true;
			}
		});
	}

	/**
	 * Returns -1 if row 1 has never been built for this instance.
	 */
	public int getMileage() {
		if (dayView != null)
			return getMileage(dayView);
		return -1;
	}

	/**
	 * Multiplies each box by its place value and adds them up; for example, boxes 0,1,2,4,0,0 give
	 * 12400. Any box whose text is not an integer makes the result 0. Also overwrites the shared
	 * static TextView fields.
	 */
	public static int getMileage(View myView) {

		int mileage;

		try {		
			viewKm100000=(TextView) myView.findViewById(R.id.sodMileage100000);
			viewKm10000=(TextView) myView.findViewById(R.id.sodMileage10000);
			viewKm1000=(TextView) myView.findViewById(R.id.sodMileage1000);
			viewKm100=(TextView) myView.findViewById(R.id.sodMileage100);
			viewKm10=(TextView) myView.findViewById(R.id.sodMileage10);
			viewKm1=(TextView) myView.findViewById(R.id.sodMileage1);
			int iviewKm100000=Integer.parseInt(viewKm100000.getText().toString());
			int iviewKm10000=Integer.parseInt(viewKm10000.getText().toString());
			int iviewKm1000=Integer.parseInt(viewKm1000.getText().toString());
			int iviewKm100=Integer.parseInt(viewKm100.getText().toString());
			int iviewKm10=Integer.parseInt(viewKm10.getText().toString());
			int iviewKm1=Integer.parseInt(viewKm1.getText().toString());
			mileage=(iviewKm100000*100000)+(iviewKm10000*10000)+(iviewKm1000*1000)+(iviewKm100*100)+(iviewKm10*10)+iviewKm1;
		} catch (NumberFormatException e) {
			return 0;
		}
		return mileage;
	}

	public View getDayView() {
		return dayView;
	}

	/**
	 * Called from getView each time row 1 is inflated, so it always points at the newest panel.
	 */
	public void setDayView(View dayView) {
		this.dayView = dayView;
	}

	/**
	 * Only a MainActivity host is asked to show the trip summary; with any other host this does
	 * nothing.
	 */
	private void showTripSummaryAfterSOD() {
		if (agendaFragment.getActivity() instanceof MainActivity) {
			MainActivity mainActivity=(MainActivity) agendaFragment.getActivity();
			mainActivity.showTripSummaryAfterSOD();
		}
	}
}
