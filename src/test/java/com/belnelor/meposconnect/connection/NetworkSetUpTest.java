/*
 * Connects a USB connection manager to a MePOSDeviceStandIn through MePOSConnectionUsbStandIn,
 * which takes the device's port, and runs the WiFi set-up before querying the network settings.
 * The USB manager refuses network queries with "USB is not connected" once the device stops. A
 * WiFi manager from MePOSConnectionFactory declines the Ethernet set-up and refuses network
 * queries outright.
 */
package com.belnelor.meposconnect.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnelor.meposconnect.MePOSConnectionManager;
import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.MePOSException;
import com.belnelor.meposconnect.log.MePOSLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import standin.MePOSDeviceStandIn;

/**
 * The network set-up of the MePOS, which only a USB connection manager does, over the USB link
 * stand-in to the device stand-in.
 */
public class NetworkSetUpTest {

    @Test(timeout = 120000)
    public void wifiSetUpOverUsbThenQueries() throws Exception {
        MePOSDeviceStandIn device = new MePOSDeviceStandIn(1000, false).start(0);
        try {
            MePOSConnectionManager usb = new MePOSConnectionUsbStandIn(device.port());
            List<String> progress = new CopyOnWriteArrayList<>();

            // The set-up reports each step with its number through the listener. It returns true
            // only after all five steps have run.
            assertTrue(usb.MePOSConnectWiFi("ShopNet", "DHCP", null, "WPA2", "secret",
                    (step, message) -> progress.add(step + " " + message)));

            assertEquals(List.of("1 Switching MePOS to Command mode", "2 Sending Network configuration",
                    "3 Rebooting Network module", "4 Switching MePOS to Normal mode", "5 Waiting MePOS to refresh changes"),
                    progress);
            // The security type arrives lowercased in the device's AT configuration line.
            assertTrue(device.events().contains("AT wifi_conf set to ShopNet,wpa2,secret"));
            assertEquals("ShopNet", usb.getSSID());
            // The queries read back what the device holds; its assigned address is the loopback
            // address it listens on.
            assertEquals("127.0.0.1", usb.MePOSGetAssignedIP());
            assertEquals("02:00:00:00:00:01", usb.getMACAddress());
            assertEquals("STANDIN-1.0", usb.getRouterFirmware());
        } finally {
            device.stop();
        }
    }

    @Test(timeout = 20000)
    public void usbManagerRefusesNetworkCallsWhenTheDeviceDoesNotAnswer() throws Exception {
        MePOSDeviceStandIn device = new MePOSDeviceStandIn(1000, false).start(0);
        MePOSConnectionManager usb = new MePOSConnectionUsbStandIn(device.port());
        // The manager was built while the device was up, so the error comes from the query itself.
        device.stop();
        try {
            usb.getSSID();
            fail();
        } catch (MePOSException e) {
            assertEquals("USB is not connected", e.getMessage());
        }
    }

    @Test(timeout = 20000)
    public void wifiManagerRefusesNetworkCalls() throws Exception {
        // No port is set and nothing listens here, yet both calls fail at once: they are refused
        // for being on a WiFi instance.
        MePOSConnectionManager wifi = MePOSConnectionFactory.getConnectionManagerInstance(MePOSConnectionType.WIFI,
                new MePOSLogger());
        wifi.setConnectionIPAddress("127.0.0.1");
        // The Ethernet set-up returns false instead of throwing.
        assertFalse(wifi.MePOSConnectEthernet());
        try {
            wifi.getSSID();
            fail();
        } catch (MePOSException e) {
            assertEquals("Only supported on USB instance.", e.getMessage());
        }
    }
}
