package omd.android.db.tasks;

import java.util.Date;
import java.util.List;

import android.content.Context;
import android.location.Address;

import omd.android.db.FlowPreferenceManager;
import omd.android.util.Common;
import omd.mobile.map.Geocode;

/**
 * One row of the Task table; TaskDataManager fills the fields directly.
 */
public class TaskEntry {
	String id, name, city, street, externalId, taskGroupId, geocode, positionInTrip;
	String openingHoursMon, openingHoursTue, openingHoursWed, openingHoursThu, openingHoursFri, openingHoursSat,
			openingHoursSun;
	String department, accountNumber, phone, email, skill, contractType, postalCode, country, processFlow,
			debtorNumber, locale, taskType;
	String remarks, extra;
	Date scheduled, earliest, latest, assignedDateTime, fixed, actualDateTime, lastUpdate;
	/**
	 * Boxed so a missing estimate is null. actualDuration is a primitive float and defaults to 0.
	 */
	Float estimatedDuration;
	float actualDuration;
	int status;
	Integer configuration;
	TaskState mobileState;
	/**
	 * Holds null rather than 0 for a task without a parent; see setParentTask.
	 */
	Integer parentTask;

	/**
	 * The states in which a task counts as closed, as in AgendaFragment's closed-task query.
	 */
	public static boolean isClosedState(TaskState state) {
		// Every other state, including null, counts as open.
		return state == TaskState.closed || state == TaskState.canceled || state == TaskState.deleted
				|| state == TaskState.backToPlanner;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public String getStreet() {
		return street;
	}

	public String getExternalId() {
		return externalId;
	}

	public String getTaskGroupId() {
		return taskGroupId;
	}

	public String getGeocode() {
		return geocode;
	}

	public String getPositionInTrip() {
		return positionInTrip;
	}

	public String getOpeningHoursMon() {
		return openingHoursMon;
	}

	public String getOpeningHoursTue() {
		return openingHoursTue;
	}

	public String getOpeningHoursWed() {
		return openingHoursWed;
	}

	public String getOpeningHoursThu() {
		return openingHoursThu;
	}

	public String getOpeningHoursFri() {
		return openingHoursFri;
	}

	public String getOpeningHoursSat() {
		return openingHoursSat;
	}

	public String getOpeningHoursSun() {
		return openingHoursSun;
	}

	public String getDepartment() {
		return department;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getSkill() {
		return skill;
	}

	public String getContractType() {
		return contractType;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCountry() {
		return country;
	}

	public String getProcessFlow() {
		return processFlow;
	}

	public String getDebtorNumber() {
		return debtorNumber;
	}

	public String getLocale() {
		return locale;
	}

	public String getTaskType() {
		return taskType;
	}

	public Date getScheduled() {
		return scheduled;
	}

	public Date getEarliest() {
		return earliest;
	}

	public Date getLatest() {
		return latest;
	}

	public Date getAssignedDateTime() {
		return assignedDateTime;
	}

	public Date getFixed() {
		return fixed;
	}

	public Date getActualDateTime() {
		return actualDateTime;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setGeocode(String geocode) {
		this.geocode = geocode;
	}

	public String getTaskId() {
		return id;
	}

	public Float getEstimatedDuration() {
		return estimatedDuration;
	}

	public int getStatus() {
		return status;
	}

	public Integer getConfiguration() {
		return configuration;
	}

	/**
	 * Null when the task has no parent.
	 */
	public Integer getParentTask() {
		return parentTask;
	}

	/**
	 * The cursor gives 0 for NULL, so 0 (or less) means no parent.
	 */
	public void setParentTask(int parentTask) {
		// For example, 0 and -1 become null, while 42 stays 42.
		this.parentTask = parentTask > 0 ? parentTask : null;
	}

	public TaskState getMobileState() {
		return mobileState;
	}

	/**
	 * cache also puts the state into TaskDataManager's mobile-state cache.
	 */
	public void setMobileState(TaskState mobileState, boolean cache) {
		this.mobileState = mobileState;
		// Without an id there is no cache key, so the state is then set on this entry only.
		if (cache && id != null) {
			TaskDataManager.getMobileStateCache().put(id, mobileState);
		}
	}

	public String getRemarks(Context context) {
		return remarks;
	}

	public String getExtra(Context context) {
		return extra;
	}

	public float getActualDuration(Context context) {
		return actualDuration;
	}

	/**
	 * "accountNumber name", or the name alone without account number.
	 */
	public String getAccountNumberAndName() {
		// For example, accountNumber "1001" and name "Shop" give "1001 Shop". Both null give "".
		return (Common.isNotEmpty(accountNumber) ? accountNumber + " " : "") + Common.isNull(name, "");
	}

	/**
	 * The email column, a ";"-separated list; never null.
	 */
	public String getCustomerEmails() {
		return Common.isNull(email, "");
	}

	/**
	 * Street, postal code, city, country, phone and the geocode's coordinates; null without any
	 * address or geocode.
	 */
	public Address getAddress(Context context) {
		// Only a task with none of these returns null. A phone number alone does not produce an
		// Address.
		if (Common.isEmpty(street) && Common.isEmpty(postalCode) && Common.isEmpty(city)
				&& Common.isEmpty(country) && Common.isEmpty(geocode)) {
			return null;
		}
		// Uses the locale of the current resource configuration.
		Address address = new Address(context.getResources().getConfiguration().locale);
		address.setAddressLine(0, street);
		address.setPostalCode(postalCode);
		address.setLocality(city);
		address.setCountryName(country);
		address.setPhone(phone);
		// Latitude and longitude are set only when the geocode yields both. Otherwise the Address
		// carries none.
		if (Common.isNotEmpty(geocode)) {
			Geocode coordinates = new Geocode(geocode);
			if (coordinates.getLatitude() != null && coordinates.getLongitude() != null) {
				address.setLatitude(coordinates.getLatitude());
				address.setLongitude(coordinates.getLongitude());
			}
		}
		return address;
	}

	/**
	 * As for the signature buttons (TaskAcceptActivity.updateButtonStates): no rule of the task
	 * is unconfirmed and, when items are checked and the location is not big, no item is untouched
	 * or unconfirmed. premature allows finishing always. Both callers pass (false, true).
	 */
	public boolean isFinishAllowed(Context context, boolean premature, boolean checkItems) throws Exception {
		if (premature) {
			return true;
		}
		// Rules and items are checked across every task id TaskDataManager returns for this task,
		// not only this task's own id.
		List<String> taskIds = TaskDataManager.getAllTaskIds(context, this);
		if (TaskDataManager.hasUnconfirmedRules(context, taskIds)) {
			return false;
		}
		// With checkItems false or bigLocation set for this flow, no item query runs.
		// hasUnconfirmedItems runs only when no item is untouched.
		return !checkItems || FlowPreferenceManager.getBooleanValue(context, "bigLocation", false, processFlow)
				|| !(AttachmentDataManager.hasUntouchedItems(taskIds, context)
						|| AttachmentDataManager.hasUnconfirmedItems(taskIds, context));
	}
}
