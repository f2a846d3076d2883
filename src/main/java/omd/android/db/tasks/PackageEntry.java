/*
 * Describes one package by scan code, type and code type, tracks whether it has been scanned and
 * whether it stays with the customer, and defines a sort order for packages.
 */
package omd.android.db.tasks;

public class PackageEntry implements Comparable {
	String scanCode;
	String type;
	String codeType;
	boolean remainsWithCustomer;
	boolean scanned = false;

	public boolean isScanned() {
		return scanned;
	}

	public void setScanned(boolean scanned) {
		this.scanned = scanned;
	}

	public String getScanCode() {
		return scanCode;
	}

	public void setScanCode(String scanCode) {
		this.scanCode = scanCode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCodeType() {
		return codeType;
	}

	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}
        
        public boolean isRemainsWithCustomer() {
		return remainsWithCustomer;
	}

	public void setRemainsWithCustomer(boolean remainsWithCustomer) {
		this.remainsWithCustomer = remainsWithCustomer;
	}

	@Override
	public int compareTo(Object another) {
		PackageEntry packageEntry = (PackageEntry)another;
		if (isScanned()) {
			if (packageEntry.isScanned()) {
				return getScanCode().compareTo(packageEntry.getScanCode());
			} else {
				return 1;
			}
		} else {
			if (!packageEntry.isScanned()) {
				return getScanCode().compareTo(packageEntry.getScanCode());
			} else {
				return -1;
			}
		}
	}
}
