/*
 * Holds the agenda's selected day and the header view that shows it, with a MapView that shows the
 * device location once permission is granted. The owner must call inflateView before initialize,
 * which uses the map view, and must forward resume, pause, destroy and low-memory calls, which
 * MapView requires. Every date change, whether from the day-step methods or the date picker, goes
 * through setCurrentDate, which updates the labels and then tells the listener. The listener
 * requests location permission, and the result comes back through handleLocationPermissionResult.
 */
package omd.android.ui.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import omd.android.R;
import omd.android.db.tasks.TaskEntry;
import omd.android.util.Common;

/**
 * The agenda's header: holds the day the agenda shows (today at first), shows it with a date
 * picker, and hosts the map of date_selector_header, to which the fragment's lifecycle calls are
 * forwarded.
 */
public class AgendaHeader implements OnMapReadyCallback {

	/**
	 * This class calls onDateChanged and requestLocationPermissions; it does not call
	 * onTaskSelected.
	 */
	public interface DateSelectorListener {
		void onDateChanged(Date newDate);
		void requestLocationPermissions();
		void onTaskSelected(TaskEntry task);
	}

	/**
	 * The owner must request permission with this code, or handleLocationPermissionResult ignores
	 * the result.
	 */
	private static final int LOCATION_PERMISSION_REQUEST = 5;

	private final Activity activity;
	private final DateSelectorListener listener;
	/**
	 * The field starts at the moment of creation, time of day included.
	 */
	private Date currentDate = new Date();
	private View view;
	private MapView mapView;
	/**
	 * The map stays null until onMapReady, because the map arrives asynchronously.
	 */
	private GoogleMap map;

	public AgendaHeader(Activity activity, DateSelectorListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public View inflateView(LayoutInflater inflater, ViewGroup container) {
		view = inflater.inflate(R.layout.date_selector_header, container, false);
		mapView = view.findViewById(R.id.map_view);
		view.findViewById(R.id.calendar_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		return view;
	}

	public void initialize(Bundle savedInstanceState) {
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		updateDisplay();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// If the permission is granted before the map is ready, showMyLocation does nothing at
		// that point. onMapReady enables the location later because it checks the permission
		// again.
		if (hasLocationPermission()) {
			showMyLocation();
		} else {
			listener.requestLocationPermissions();
		}
	}

	public void handleLocationPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permission is checked afresh instead of reading grantResults.
		if (requestCode == LOCATION_PERMISSION_REQUEST && hasLocationPermission()) {
			showMyLocation();
		}
	}

	private boolean hasLocationPermission() {
		return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	private void showMyLocation() {
		if (map != null) {
			map.setMyLocationEnabled(true);
		}
	}

	public void onResume() {
		mapView.onResume();
	}

	public void onPause() {
		mapView.onPause();
	}

	public void onDestroy() {
		mapView.onDestroy();
	}

	public void onLowMemory() {
		mapView.onLowMemory();
	}

	public Date getCurrentDate() {
		return currentDate;
	}

	public void navigateToNextDay() {
		moveDays(1);
	}

	public void navigateToPreviousDay() {
		moveDays(-1);
	}

	/**
	 * Calendar.add carries over month and year ends, so a step forward from the 31st of January
	 * gives the 1st of February, at the same time of day.
	 */
	private void moveDays(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		setCurrentDate(calendar.getTime());
	}

	private void setCurrentDate(Date date) {
		currentDate = date;
		updateDisplay();
		// The listener is told only after the labels show the new day.
		listener.onDateChanged(currentDate);
	}

	private void showDatePicker() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
				Calendar picked = Calendar.getInstance();
				// set replaces year, month and day only, so the time of day of the moment of
				// picking stays. The month is zero-based, as the picker delivers it.
				picked.set(year, month, dayOfMonth);
				setCurrentDate(picked.getTime());
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	public void updateDisplay() {
		updateDateDisplay();
	}

	/**
	 * Shows the day in full, and under it today, yesterday or tomorrow where that applies.
	 */
	public void updateDateDisplay() {
		// Before inflateView there is no view to update.
		if (view == null) {
			return;
		}
		((TextView) view.findViewById(R.id.selected_date_text))
				.setText(DateFormat.getDateInstance(DateFormat.FULL).format(currentDate));
		// The difference in milliseconds is divided by one day, 86,400,000 ms, and rounded, so a
		// gap of 23 hours still counts as 1 day.
		long days = Math.round((Common.truncate(currentDate).getTime()
				- Common.truncate(new Date()).getTime()) / 86400000d);
		// Only -1, 0 and 1 get a word. The value 0 means no word, which hides the description
		// line.
		int description = days == 0 ? R.string.today : days == -1 ? R.string.yesterday
				: days == 1 ? R.string.tomorrow : 0;
		TextView descriptionText = view.findViewById(R.id.date_description_text);
		descriptionText.setText(description == 0 ? "" : activity.getString(description));
		descriptionText.setVisibility(description == 0 ? View.GONE : View.VISIBLE);
	}
}
