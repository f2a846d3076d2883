package omd.android.db.tasks;

import java.util.Date;

/**
 * Where a product is available: a resource's stock, contact, last update and distance in metres.
 */
public class ProductAvailabilityEntry {
	String externalId;
	String name;
	String phone;
	String email;
	/**
	 * A double, so fractional stock quantities are kept.
	 */
	double quantity;
	Date date;
	/**
	 * Boxed so that null can mean no distance. setDistance takes an int, so once it is set it
	 * cannot go back to null.
	 */
	Integer distance;

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Null when the service gave no distance.
	 */
	public Integer getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
}
