/*
 * Checks that writing to a MePOSConnectionWiFi throws IOException after the peer has reset the TCP
 * connection. The peer is a loopback ServerSocket that accepts once.
 */
package com.belnelor.meposconnect.connection;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The WiFi link's error path that every exchange rests on.
 */
public class WiFiLinkTest {

    @Test(timeout = 20000)
    public void writeToAPeerThatDroppedTheConnectionFails() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MePOSConnectionWiFi wifi = new MePOSConnectionWiFi();
            wifi.setConnectionIPAddress("127.0.0.1");
            wifi.setConnectionPort(peer.getLocalPort());
            wifi.openConnection();
            Socket accepted = peer.accept();
            // Closing with no linger resets the connection.
            accepted.setSoLinger(true, 0);
            accepted.close();
            // Gives the reset time to reach the client socket before the write.
            Thread.sleep(200);
            try {
                wifi.writeToMePOS(new byte[]{1, 2, 3});
                fail();
            } catch (IOException expected) {
            } finally {
                wifi.closeConnection();
            }
        }
    }
}
