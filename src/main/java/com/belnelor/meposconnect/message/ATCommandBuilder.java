/*
 * Builds ATCommand objects by chaining add calls with key and value pairs. Query builders pair a
 * single key with "?". The three connect builders set a netmode, the WiFi settings where used,
 * addressing, and the fixed remote, mode and uart entries, then add net_commit after all of them.
 * Reset, reboot and exit each send one key set to 1 or 0.
 */
package com.belnelor.meposconnect.message;

public class ATCommandBuilder {

	public ATCommandBuilder() {
		
	}
	
	public ATCommand buildGetNetMode() {
		ATCommand command = new ATCommand();
		command.add("netmode", "?");

		return command;
	}
	
	public ATCommand buildGetIPAddress() {
		ATCommand command = new ATCommand();
		command.add("net_wanip", "?");

		return command;
	}
	
	public ATCommand buildGetMACAddress() {
		ATCommand command = new ATCommand();
		command.add("Get_MAC", "?");

		return command;
	}
	
	public ATCommand buildGetSSID() {
		ATCommand command = new ATCommand();
		command.add("wifi_conf", "?");

		return command;
	}
	
	public ATCommand buildGetRouterFirmware() {
		ATCommand command = new ATCommand();
		command.add("ver", "?");

		return command;
	}

	public ATCommand buildResetDefault() {
		ATCommand command = new ATCommand();
		command.add("default", 1);
		return command;
	}
	
	public ATCommand buildConnectEthernet(String ipAddr, String netmask) {
		ATCommand command = new ATCommand();
		command.add("netmode", "1");
		if("DHCP".equals(ipAddr)) {
			command.add("dhcpc", 1);
		} else {
			command.add("dhcpc", 0);
			command.add("net_ip", buildNetIp(ipAddr, netmask));
		}
		command.add("remoteip", "192.168.11.245")
		.add("remoteport", "8080")
		.add("remotepro", "tcp");
		command.add("timeout", 0);
		command.add("mode", "server");
		command.add("uart", buildDefaultUartConf())
		.add("uartpacklen", 64)
		.add("uartpacktimeout", 10);
		command.add("net_commit", 1);
		
		return command;
	}
	
	public ATCommand buildConnectWiFi(String ssid, String ipAddr, String netmask, String encryption, String password) {
		ATCommand command = new ATCommand();
		// Same entries as the Ethernet builder, with netmode 2 and the wifi_conf entry added
		// before addressing.
		command.add("netmode", "2");
		command.add("wifi_conf", buildWifiCommandConfig(ssid, encryption, password));
		if("DHCP".equals(ipAddr)) {
			command.add("dhcpc", 1);
		} else {
			command.add("dhcpc", 0);
			command.add("net_ip", buildNetIp(ipAddr, netmask));
		}
		command.add("remoteip", "192.168.11.245")
		.add("remoteport", "8080")
		.add("remotepro", "tcp");
		command.add("timeout", 0);
		command.add("mode", "server");
		command.add("uart", buildDefaultUartConf())
		.add("uartpacklen", 64)
		.add("uartpacktimeout", 10);
		command.add("net_commit", 1);
		
		return command;
	}
	
	public ATCommand buildConnectAccessPoint(String ssid, String encryption, String password) {
		ATCommand command = new ATCommand();
		command.add("netmode", "3");
		command.add("wifi_conf", buildWifiCommandConfig(ssid, encryption, password));
		// The access point entries use fixed DHCP server and address values, so the caller
		// supplies only the network name and security.
		command.add("dhcpd", 1);
		command.add("dhcpd_ip", "192.168.16.100,192.168.16.200,255.255.255.0,192.168.16.254")
		.add("dhcpd_dns", "192.168.16.254,8.8.8.8")
		.add("dhcpd_time", "86400");
		command.add("net_ip", "192.168.16.254,255.255.255.0,192.168.16.254");
		command.add("net_dns", "192.168.16.254,8.8.8.8");
		command.add("remoteip", "192.168.11.245")
		.add("remoteport", "8080")
		.add("remotepro", "tcp");
		command.add("timeout", 0);
		command.add("mode", "server");
		command.add("uart", buildDefaultUartConf())
		.add("uartpacklen", 64)
		.add("uartpacktimeout", 10);
		command.add("net_commit", 1);
		
		return command;
	}
	
	public ATCommand buildExitAT() {
		ATCommand command = new ATCommand();
		command.add("out_trans", 0);
		return command;
	}
	
	public ATCommand buildRebootAT() {
		ATCommand command = new ATCommand();
		command.add("reboot", 1);
		return command;
	}
	
	/**
	 * Joins the three values with commas and lowercases only encryption; for example, Shop,
	 * WPA2PSK and pw give Shop,wpa2psk,pw. A null encryption throws.
	 */
	private String buildWifiCommandConfig(String ssid, String encryption, String password) {
		return new StringBuilder()
		.append(ssid)
		.append(",")
		.append(encryption.toLowerCase())
		.append(",")
		.append(password).toString();
	}
	
	private String buildNetIp(String ipAddr, String netMask) {
		return new StringBuilder().append(ipAddr)
		.append(",")
		.append(netMask)
		.append(",")
		.append("192.168.11.1").toString();
	}

	/**
	 * Every connect builder uses this same fixed uart string.
	 */
	private String buildDefaultUartConf() {
		return "115200,8,n,1";
	}
}
