/*
 * Drives the MePOS over libusb. Construction probes the bus for the device's vendor and product
 * ids and sets connectionState from the result, without opening the device. openConnection then
 * opens it, detaches any active kernel driver and claims the CDC interface; reads and writes are
 * bulk transfers that run only while the state is STATUS_CONNECTED_USB. disconnect undoes the
 * open, and closeConnection wraps it so the probe's result survives. The probe pairs its own
 * libusb init with an exit, while the init in openConnection stays open until disconnect releases
 * the handle.
 */
package com.belnelor.meposconnect.connection;

import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.log.MePOSLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;

/**
 * connectionState is -1 after disconnect or a failed libusb init, 0 when the probe did not find
 * the device, and 1 when it did, after openConnection claims the interface and after an exchange
 * closes it again. Reads and writes need 1.
 */
class MePOSConnectionSerialUsb extends AbstractConnectionManager {

	private DeviceHandle handle;
	/**
	 * Records whether a kernel driver was detached, so disconnect reattaches it.
	 */
	private boolean detach = false;

	MePOSConnectionSerialUsb(MePOSLogger logger) {
		mLogger = logger;

		// initialiseUSB always returns true, so the probe always runs.
		if (initialiseUSB())
			connectUSB();

		type = MePOSConnectionType.USB;
		mWiFiRunning = false;
	}

	MePOSConnectionSerialUsb() {
		this(new MePOSLogger());
	}

	MePOSConnectionSerialUsb asGeneric() {
		type = MePOSConnectionType.GENERIC_USB;
		return this;
	}

	@Override
	protected void openConnection() throws Exception {
		int result = LibUsb.init(null);

		if (result != 0) {
			mLogger.log("Unable to initialize libusb.");
			throw new Exception("Unable to initialize libusb.");
		}

		// The ids are cast to short because usb4java takes them that way; the probe casts the same
		// way, so both compare the same 16 bits.
		handle = LibUsb.openDeviceWithVidPid(null, (short) UsbTypes.MePOS.getVendorId(), (short) UsbTypes.MePOS.getProductId());

		if (handle == null) {
			mLogger.log("MePOS not found.");
			// Nothing was opened for disconnect to close, so libusb is released here.
			LibUsb.exit(null);
			throw new Exception("MePOS not found.");
		}

		// A result of 1 means a kernel driver holds the interface; any other value, including an
		// error code, leaves it attached.
		detach = LibUsb.kernelDriverActive(handle, CDC_INTERFACE) == 1;

		if (detach) {
			result = LibUsb.detachKernelDriver(handle, CDC_INTERFACE);

			if (result != 0) {
				throw new Exception("Unable to detach kernel driver.");
			}
		}

		result = LibUsb.claimInterface(handle, CDC_INTERFACE);

		// A failure here or at the detach leaves the handle open, and disconnect closes it later
		// because handle is set.
		if (result != 0) {
			throw new Exception("Error claiming the interface.");
		}
		
		connectionState = STATUS_CONNECTED_USB;
	}

	/**
	 * Releases the device but keeps the status, which disconnect resets.
	 */
	@Override
	protected void closeConnection(){
		int status = connectionState;
		disconnect();
		connectionState = status;
	}

	@Override
	protected synchronized int writeToMePOS(byte[] input) throws IOException {
		if (connectionState == STATUS_CONNECTED_USB) {
			// usb4java's bulk transfer needs a direct buffer, hence the copy of input.
			ByteBuffer payload = ByteBuffer.allocateDirect(input.length).put(input);
			IntBuffer transfered = IntBuffer.allocate(1);

			// bulk OUT endpoint 2
			int result = LibUsb.bulkTransfer(handle, OUT_EP, payload, transfered, TIMEOUT);

			if (result != 0) {
				throw new IOException("Writing failed.");
			}

			mLogger.log(String.format("Bytes sent: %d", transfered.get(0)));
			return transfered.get(0);
		} else {
			return 0;
		}
	}

	@Override
	protected synchronized int readFromMePOS(byte[] output) throws IOException {
		// Recieve the result
		if (connectionState == STATUS_CONNECTED_USB) {
			ByteBuffer read = ByteBuffer.allocateDirect(MAX_PACKET_SIZE);
			IntBuffer transfered = IntBuffer.allocate(1);

			// bulk IN endpoint 1 (0x81)
			int result = LibUsb.bulkTransfer(handle, IN_EP, read, transfered, TIMEOUT);

			if (result != 0) {
				throw new IOException("Reading failed.");
			}
			mLogger.log(String.format("Bytes recieved: %d", transfered.get(0)));
			// Only the received bytes are copied; output must hold that many, up to
			// MAX_PACKET_SIZE, or the copy throws.
			read.get(output, 0, transfered.get(0));
			return transfered.get(0);
		} else {
			return 0;
		}
	}

	@Override
	protected synchronized int readFromMePOSRaw(byte[] output) throws Exception {
		return readFromMePOS(output);
	}

	private boolean connectUSB() {
		int result = LibUsb.init(null);

		if (result != 0) {
			mLogger.log("Unable to initialize libusb.");
			connectionState = STATUS_NOT_INITIALISED;
			return false;
		}

		try {
			// Read the USB devices
			DeviceList list = new DeviceList();
			result = LibUsb.getDeviceList(null, list);
			if (result < 0) {
				System.out.println(String.format("Unable to get device list. %s", LibUsb.errorName(result)));
				connectionState = STATUS_NOT_CONNECTED;
				// disconnect runs after the assignment, so the state ends at
				// STATUS_NOT_INITIALISED. handle is still null here, so disconnect does not call
				// exit, and the finally below stays the only exit.
				disconnect();
				return false;
			}

			try {
				for (Device device : list) {
					DeviceDescriptor descriptor = new DeviceDescriptor();
					result = LibUsb.getDeviceDescriptor(device, descriptor);

					if (result < 0) {
						System.out.println(String.format("Unable to read device descriptor. %s", LibUsb.errorName(result)));
						// A device whose descriptor can't be read is skipped rather than ending
						// the search.
						continue;
					}

					if (descriptor.idVendor() == (short) UsbTypes.MePOS.getVendorId() && descriptor.idProduct() == (short) UsbTypes.MePOS.getProductId()) {
						mLogger.log("MePOS is connected and ready");
						connectionState = STATUS_CONNECTED_USB;
						// Returning here still runs both finally blocks, freeing the list and then
						// exiting libusb.
						return true;
					}
				}
			} finally {
				LibUsb.freeDeviceList(list, true);
			}

			mLogger.log("MePOS not found.");
			connectionState = STATUS_NOT_CONNECTED;
			return false;
		} finally {
			// Deinitialize the libusb context
			LibUsb.exit(null);
		}
	}

	@Override
	public void disconnect() {		
		// Without an open handle, disconnect only resets the state and logs.
		if(handle != null){
			LibUsb.releaseInterface(handle, CDC_INTERFACE);
			
			if (detach) {
				LibUsb.attachKernelDriver(handle, CDC_INTERFACE);				
			}
			
			LibUsb.close(handle);
			handle = null;
			// libusb is released only where openConnection left it initialised for the handle; a
			// second release throws.
			LibUsb.exit(null);
		}
		connectionState = STATUS_NOT_INITIALISED;
		
		mLogger.log("MePOS disconnected.");
	}
	
	private boolean initialiseUSB(){
		return true;
	}
}
