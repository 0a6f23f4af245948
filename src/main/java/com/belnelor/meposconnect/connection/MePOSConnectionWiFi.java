package com.belnelor.meposconnect.connection;

import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.log.MePOSLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * MePOSConnectionWiFi is a state machine that connects to ConnectionManager
 * and performs the WiFi specific code
 */
class MePOSConnectionWiFi extends AbstractConnectionManager {

	/**
	 * Read timeout in milliseconds; a read that waits longer throws SocketTimeoutException.
	 * Connecting has its own 200 ms limit.
	 */
	private static final int TIMEOUT_MESSAGING = 1000; 
	
	private Socket socket;

	// constructor
	MePOSConnectionWiFi(MePOSLogger log) {
		mLogger = log;
		connectionState = 1; // wifi is treated as connected from the start
		type = MePOSConnectionType.WIFI;
	}

	MePOSConnectionWiFi() {
		this(new MePOSLogger());
	}

	MePOSConnectionWiFi asGeneric() {
		type = MePOSConnectionType.GENERIC_WIFI;
		return this;
	}

	/**
	 * Only a connect timeout is logged before being rethrown; other connect errors propagate
	 * unlogged. Reads and writes need state 2, which is set only here.
	 */
	@Override
	protected synchronized void openConnection() throws Exception {		
		mLogger.log(String.format("open Connection method with IP: %s and Port: %s", MePOSIPAddress, MePOSPort));

		socket = new Socket();
		socket.setSoTimeout(TIMEOUT_MESSAGING);
		try {
			socket.connect(new InetSocketAddress(MePOSIPAddress, MePOSPort), 200);
		} catch (SocketTimeoutException e) {
			mLogger.log("Unable to connect to peer");
			throw e;
		}

		mWiFiRunning = true;
		connectionState = 2;
		mLogger.log("Opened connection successfully");
	}

	@Override
	protected synchronized int writeToMePOS(byte[] input) throws Exception {
		if (connectionState == 2) {
			mLogger.log(String.format("sending %s bytes",input.length));

			// PrintStream does not throw IOException, so its error flag is checked to report a
			// failed send.
			PrintStream printStream = new PrintStream(socket.getOutputStream());
			printStream.write(input);
			if (printStream.checkError()) {
				throw new IOException("Writing failed.");
			}

			mLogger.log("Bytes sent");

			return input.length;
		} else {
			return 0;
		}
	}

	@Override
	protected synchronized int readFromMePOS(byte[] output) throws Exception {
		if (connectionState == 2) {
			mLogger.log("Reading from mepos");

			InputStream inputStream = socket.getInputStream();
			// Returns -1 at end of stream.
			int bytesRead = inputStream.read(output);

			mLogger.log(String.format("Read %s bytes", bytesRead));

			return bytesRead;
		}
		
		return 0;
	}

	@Override
	protected synchronized int readFromMePOSRaw(byte[] output) throws Exception {
		return readFromMePOS(output);
	}

	@Override
	protected synchronized void closeConnection() {
		// Closing before openConnection hits a null socket; the catch logs it and the state still
		// becomes 1, idle between exchanges as the constructor starts it.
		try {
			socket.close();
		} catch (Exception e) {
			mLogger.log("Exception at closing a wifi socket");
			e.printStackTrace();
		}
		connectionState = 1;
	}

	@Override
	public void disconnect() {
		closeConnection();
	}
}
