/*
 * Plain holder that only takes values: every listed setter stores its argument unchanged, and
 * there are no getters, so only code in this package reads the fields.
 */
package omd.android.db.tasks;

import java.util.Date;

/**
 * One row of the TripAttachment table, as TripAttachmentDataManager.loadEntries reads it.
 */
public class TripAttachmentEntry {
	String id;
	int trip;
	String content;
	/**
	 * Null until setCreatedOn runs.
	 */
	Date createdOn;
	String createdBy;
	String subType;
	String device;
	String format;
	String version;
	/**
	 * No setter; only code in this package can fill it through the field.
	 */
	byte[] binaryContent;
	/**
	 * Primitive, so it reads 0 when never set.
	 */
	int attachmentType;
	String extra;
	String reference;
	String unitOfMeasure;
	/**
	 * quantity and size stay text, just as the setter receives them; nothing parses them as
	 * numbers.
	 */
	String quantity;
	String externalId;
	String size;
	String processFlow;

	public void setId(String id) {
		this.id = id;
	}

	public void setTrip(int trip) {
		this.trip = trip;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setAttachmentType(int attachmentType) {
		this.attachmentType = attachmentType;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setUnitOfMeasure(String unitOfMeasure) {
		this.unitOfMeasure = unitOfMeasure;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setProcessFlow(String processFlow) {
		this.processFlow = processFlow;
	}
}
