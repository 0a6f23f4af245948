/*
 * Renders each AT command to ISO-8859-1 text and compares it with the exact lines the network
 * module gets.
 */
package com.belnelor.meposconnect.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The AT text that the network module gets.
 */
public class ATCommandBuilderTest {

    private static String text(ATCommand command) {
        return new String(command.byteBuild(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void connectCommandsAndQueries() {
        // Both set-ups end with this same block, which finishes with the commit line.
        String serverSettings = "at+remoteip=192.168.11.245\r\nat+remoteport=8080\r\nat+remotepro=tcp\r\n"
                + "at+timeout=0\r\nat+mode=server\r\nat+uart=115200,8,n,1\r\nat+uartpacklen=64\r\nat+uartpacktimeout=10\r\n"
                + "at+net_commit=1\r\n";
        // WiFi mode is 2 and DHCP gives dhcpc=1; the security text WPA2_AES is sent lowercased.
        assertEquals("at+netmode=2\r\nat+wifi_conf=Shop,wpa2_aes,pw\r\nat+dhcpc=1\r\n" + serverSettings,
                text(new ATCommandBuilder().buildConnectWiFi("Shop", "DHCP", null, "WPA2_AES", "pw")));
        assertEquals("at+netmode=1\r\nat+dhcpc=0\r\nat+net_ip=10.0.0.5,255.255.255.0,192.168.11.1\r\n" + serverSettings,
                text(new ATCommandBuilder().buildConnectEthernet("10.0.0.5", "255.255.255.0")));
        assertEquals("at+wifi_conf=?\r\n", text(new ATCommandBuilder().buildGetSSID()));
        // A freshly built command reports isTimer as true.
        assertTrue(new ATCommand().isTimer());
    }
}
