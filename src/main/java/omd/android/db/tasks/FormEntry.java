/*
 * Plain holder with no logic: each field is set through its setter and read back through a getter
 * where one exists. formExtra, formMobileUIId and formProvince have setters only, so outside this
 * package they can be written but not read.
 */
package omd.android.db.tasks;

/**
 * A form (TaskAttachment row) with its task's customer and address, as FormDataManager loads it.
 */
public class FormEntry {
	/**
	 * Kept as a String, unlike the int task and MobileUI ids beside it.
	 */
	String formId;
	String formExtra;
	/**
	 * Primitive, so an entry whose setter never ran reads 0 rather than null; formMobileUIId
	 * behaves the same.
	 */
	int formTaskId;
	int formMobileUIId;
	String formMobileUIName;
	/**
	 * The customer and address fields are stored exactly as given; no setter trims, checks or
	 * replaces null.
	 */
	String formCustomerName;
	String formProvince;
	String formPostalCode;
	String formCity;
	String formStreet;
	String formCountry;
	String formExternalId;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setFormExtra(String formExtra) {
		this.formExtra = formExtra;
	}

	public int getFormTaskId() {
		return formTaskId;
	}

	public void setFormTaskId(int formTaskId) {
		this.formTaskId = formTaskId;
	}

	public void setFormMobileUIId(int formMobileUIId) {
		this.formMobileUIId = formMobileUIId;
	}

	public String getFormMobileUIName() {
		return formMobileUIName;
	}

	public void setFormMobileUIName(String formMobileUIName) {
		this.formMobileUIName = formMobileUIName;
	}

	public String getFormCustomerName() {
		return formCustomerName;
	}

	public void setFormCustomerName(String formCustomerName) {
		this.formCustomerName = formCustomerName;
	}

	public void setFormProvince(String formProvince) {
		this.formProvince = formProvince;
	}

	public String getFormPostalCode() {
		return formPostalCode;
	}

	public void setFormPostalCode(String formPostalCode) {
		this.formPostalCode = formPostalCode;
	}

	public String getFormCity() {
		return formCity;
	}

	public void setFormCity(String formCity) {
		this.formCity = formCity;
	}

	public String getFormStreet() {
		return formStreet;
	}

	public void setFormStreet(String formStreet) {
		this.formStreet = formStreet;
	}

	public String getFormCountry() {
		return formCountry;
	}

	public void setFormCountry(String formCountry) {
		this.formCountry = formCountry;
	}

	public String getFormExternalId() {
		return formExternalId;
	}

	public void setFormExternalId(String formExternalId) {
		this.formExternalId = formExternalId;
	}
}
