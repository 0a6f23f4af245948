package com.belnelor.meposconnect.connection;

/**
 * The vendor and product ids that the USB probe looks for. The code held none; these are the
 * pid.codes vendor id 0x1209 with its test product id 0x0001, to be set to the device's own.
 */
enum UsbTypes {
	MePOS(0x1209, 0x0001);

	private final int vendorId;
	private final int productId;

	UsbTypes(int vendorId, int productId) {
		this.vendorId = vendorId;
		this.productId = productId;
	}

	int getVendorId() {
		return vendorId;
	}

	int getProductId() {
		return productId;
	}
}
