/*
 * Declares what a MePOS connection manager offers: connection status codes, pool identifiers, ways
 * to connect (default, Ethernet, WiFi or as an access point), disconnecting, ending communication,
 * and reading network details such as the assigned IP, MAC address, SSID and router firmware.
 */
package com.belnelor.meposconnect;

public interface MePOSConnectionManager {
	public final static String IP_AS_DHCP = "DHCP"; 
	
	/**
	 * Status codes range from -1 (not initialised) and 0 (not connected) to 1 (USB) and 2 (WiFi).
	 */
	public final static int STATUS_NOT_INITIALISED = -1;
	public final static int STATUS_NOT_CONNECTED = 0;
	public final static int STATUS_CONNECTED_USB = 1;
	public final static int STATUS_CONNECTED_WIFI = 2;
	
	public final static int DEFAULT_POOL = 0;
	public final static int PRINTER_POOL = 1;
	
	int getConnectionStatus();

	void setConnectionIPAddress(String ipAddress);

	void setConnectionPort(int port);

	String getConnectionIPAddress();

	String MePOSGetAssignedIP() throws MePOSException;

	void disconnect();

	/**
	 * Ends the communication for good: what is queued is not sent, and later messages fail.
	 */
	void terminateCommunication();
	

	/**
	 * Each way to connect comes both with and without a MePOSConfigurationCallback and returns a
	 * boolean. The Ethernet and WiFi forms can also take the address and netmask to use.
	 */
	boolean MePOSConnectDefault();

	boolean MePOSConnectDefault(MePOSConfigurationCallback callback);

	boolean MePOSConnectEthernet(String ipAddress, String netmask);

	boolean MePOSConnectEthernet(String ipAddress, String netmask, MePOSConfigurationCallback callback);

	boolean MePOSConnectEthernet(MePOSConfigurationCallback callback);

	boolean MePOSConnectEthernet();

	boolean MePOSConnectWiFi(String ssid, String ipAddress, String netmask,
			String encryption, String password, MePOSConfigurationCallback callback);

	boolean MePOSConnectWiFi(String ssid, String ipAddress, String netmask,
			String encryption, String password);

	boolean MePOSSetAccessPoint(String ssid, String encryption,
			String password, MePOSConfigurationCallback callback);

	boolean MePOSSetAccessPoint(String ssid, String encryption, String password);
	
	/**
	 * These network queries can fail with a MePOSException instead of returning a value.
	 */
	String getMACAddress() throws MePOSException;

	String getSSID() throws MePOSException;

	String getRouterFirmware() throws MePOSException;
}
