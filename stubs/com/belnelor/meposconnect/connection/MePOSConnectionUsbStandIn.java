package com.belnelor.meposconnect.connection;

import com.belnelor.meposconnect.log.MePOSLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * STAND-IN for the USB link to the device, as this machine has no USB. It is the library's USB
 * connection manager with the bytes carried over TCP to the device stand-in on 127.0.0.1 instead
 * of libusb, so that the USB-only calls (network set-up and queries) run through the library's own
 * code. Like the WiFi link, a read waits at most 1000 ms.
 */
public class MePOSConnectionUsbStandIn extends MePOSConnectionSerialUsb {

	private static final int TIMEOUT_MESSAGING = 1000;

	private final int devicePort;
	private Socket socket;

	/**
	 * The probe of the library runs and finds no device; the stand-in then stands for a found one.
	 */
	public MePOSConnectionUsbStandIn(int devicePort) {
		super(new MePOSLogger());
		this.devicePort = devicePort;
		connectionState = STATUS_CONNECTED_USB;
	}

	@Override
	protected synchronized void openConnection() throws Exception {
		socket = new Socket();
		socket.setSoTimeout(TIMEOUT_MESSAGING);
		socket.connect(new InetSocketAddress("127.0.0.1", devicePort), 200);
		connectionState = STATUS_CONNECTED_USB;
	}

	@Override
	protected synchronized void closeConnection() {
		try {
			socket.close();
		} catch (Exception e) {
			mLogger.log("Exception at closing the USB stand-in socket");
		}
	}

	@Override
	protected synchronized int writeToMePOS(byte[] input) throws IOException {
		socket.getOutputStream().write(input);
		return input.length;
	}

	@Override
	protected synchronized int readFromMePOS(byte[] output) throws IOException {
		return socket.getInputStream().read(output);
	}

	@Override
	protected synchronized int readFromMePOSRaw(byte[] output) throws IOException {
		return readFromMePOS(output);
	}
}
