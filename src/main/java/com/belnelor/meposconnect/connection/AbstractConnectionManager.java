/*
 * Gives connection managers a shared exchange layer on top of five link primitives that subclasses
 * supply: openConnection, writeToMePOS, readFromMePOS, readFromMePOSRaw and closeConnection. Most
 * exchanges open the link, write a frame, then read fixed-size buffers until a frame of the wanted
 * type, an error frame or a time limit, and close the link in a finally block. Network queries and
 * configuration follow a fixed order: switch the network module to command mode with a
 * ResetMessage, send an AT command wrapped in a SwitchDataMessage, leave AT mode or reboot the
 * module, and switch back to normal mode. After that the single-thread pool is drained and
 * replaced. Sendables are queued on that pool so they run one at a time, and
 * terminateCommunication sets a flag that fails every queued or later sendable. Decoded frames
 * pass through notifyListeners, which reports error frames and IO state commands to the registered
 * listeners.
 */
package com.belnelor.meposconnect.connection;

import com.belnelor.meposconnect.MePOSConfigurationCallback;
import com.belnelor.meposconnect.MePOSConnectionManager;
import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.MePOSException;
import com.belnelor.meposconnect.log.MePOSLogger;
import com.belnelor.meposconnect.message.ATCommand;
import com.belnelor.meposconnect.message.ATCommandBuilder;
import com.belnelor.meposconnect.message.IOStateChangeListener;
import com.belnelor.meposconnect.message.MePOSErrorListener;
import com.belnelor.meposconnect.message.MePOSMessageResponse;
import com.belnelor.meposconnect.message.MePOSSendable;
import com.belnelor.meposconnect.message.MessageBuilder;
import com.belnelor.meposconnect.message.ResponseMatcher;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkDecoder16;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkEncoder;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;
import uk.co.ralverel.gaffa.protocol.messages.PingMessage;
import uk.co.ralverel.gaffa.protocol.messages.ResetMessage;
import uk.co.ralverel.gaffa.protocol.messages.SwitchDataMessage;

public abstract class AbstractConnectionManager implements MePOSConnectionManager {

    /**
     * Starts at -1; this class only reads it, in getConnectionStatus.
     */
    protected int connectionState = -1;
    /**
     * Single-thread executor that runs sendable exchanges and configuration progress callbacks in
     * submission order. Several methods shut it down and assign a fresh one, so a reference kept
     * from earlier may point to a shut-down executor.
     */
    public ExecutorService pool; //general thread pool.
    /**
     * Not assigned in this class, so it can be null: terminateCommunication checks for that, and
     * getPool(1) can return null.
     */
    public ExecutorService printerPool; //thread pool for printer messages.
    protected MePOSConnectionType type;
    protected boolean mWiFiRunning = false;
    protected MePOSLogger mLogger;
    protected String MePOSIPAddress = "192.168.16.254";
    protected int MePOSPort = 8080;


    //Response matcher.
    protected ResponseMatcher responseMatcher;

    // Constants
    protected final String LOG_TAG = "MePOSConnectionManager";
    /**
     * Bounds both the write attempts and the reads per attempt in writeToPrinterBuffer, so up to 5
     * writes and 25 reads there, and the attempts in writeAndResponse.
     */
    private final static int NUM_OF_RETRIES_SENT_PACKAGES = 5;
    protected final int TIMEOUT = 200;
    /**
     * Size of every read buffer and of the ByteBuffer that collects printer replies; one read can
     * hold no more than this.
     */
    protected final int MAX_PACKET_SIZE = 16384;
    protected final byte OUT_EP = 0x02;
    protected final byte IN_EP = (byte) 0x81;
    protected final int CDC_INTERFACE = 1;

    /**
     * Shared decoder that turns raw read buffers into link-layer frames for every decode here
     * except isMePOSConnected, which builds its own.
     */
    private LinkDecoder16 linkDecoder;

    /**
     * How long a sendable waits for its reply, in ms.
     */
    private static final int SENDABLE_RESPONSE_TIMEOUT = 5000;
    /**
     * Written by terminateCommunication and read by exchange on the pool thread; volatile makes
     * the write visible there without locking.
     */
    private volatile boolean terminated = false;
    /**
     * Both listeners can be set from any thread while exchanges run; notifyListeners reads each
     * one once into a local.
     */
    private volatile MePOSErrorListener meListener;
    private volatile IOStateChangeListener ioscListener;

    /**
     * One worker thread means queued sendables are exchanged one after another, so two exchanges
     * never interleave their writes and reads on the link.
     */
    protected AbstractConnectionManager() {
        pool = Executors.newSingleThreadExecutor();
        responseMatcher = new ResponseMatcher(mLogger);
        linkDecoder = new LinkDecoder16();
    }

    @Override
    public int getConnectionStatus() {
        return connectionState;
    }

    @Override
    public void setConnectionIPAddress(String ipAddress) {
        MePOSIPAddress = ipAddress;
    }

    @Override
    public void setConnectionPort(int port) {
        MePOSPort = port;
    }

    @Override
    public String getConnectionIPAddress() {
        return MePOSIPAddress;
    }

    /**
     * Only works over USB. The IP query is sent only when the net mode reads "1" or "2"; otherwise
     * the default set below is returned. From the last reply line it takes the text before the
     * first comma, so "a,b,c" gives "a". If decoding or parsing fails, it still leaves AT mode,
     * returns the module to normal mode and renews the pool before throwing.
     */
    @Override
    public String MePOSGetAssignedIP() throws MePOSException {

        checkUSBConnection();
        String assignedIp = "192.168.16.254";

        //change Wifi NIC into command mode
        resetWifiToCommandMode();

        // Only query the IP when NetMode is 1 or 2
        String currentNetMode = getCurrentNetMode();
        // getCurrentNetMode yields "0" or "NOT AVAILABLE" when no usable reply came, and both skip
        // the query.
        if ("1".equals(currentNetMode) || "2".equals(currentNetMode)) {
            // Get IP Address of the MePOS

            ATCommand command = new ATCommandBuilder().buildGetIPAddress();
            byte[] messageEncoded = encodeATCommand(command);
            byte[] responseData = writeAndResponseRaw(messageEncoded, GAFAMessage.SWITCHDATA);
            ByteLump blDecode = new ByteLump(responseData);
            // An empty result means no complete frame was in the reply, for example when the 30 s
            // wait ended with nothing read; the default is then kept.
            ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);

            // if comparison ok parse message
            if (processedByteLumps.length > 0) {

                try {
                    SwitchDataMessage decoded = new SwitchDataMessage(processedByteLumps[0].payload);
                    String messageString = new String(decoded.getMessageSpecificContent());
                    mLogger.log(messageString);
                    String parsedIp = parseATMessage(messageString);
                    String[] parsedIpSplit = parsedIp.split(",");
                    assignedIp = parsedIpSplit[0];
                } catch (Exception e){
                    e.printStackTrace();

                    //exit from AT Mode
                    sendExitATCommand();
                    resetWifiToNormalMode();

                    //wait until threads to closed
                    shutdownAndAwait();
                    // A shut-down executor rejects new tasks, so a fresh one is needed before
                    // write(MePOSSendable) or configuration callbacks can run again.
                    pool = Executors.newSingleThreadExecutor();

                    throw new MePOSException("IP was not assigned");
                }
            }
        }

        //exit from AT Mode
        sendExitATCommand();
        resetWifiToNormalMode();


        //wait until threads to closed
        shutdownAndAwait();
        pool = Executors.newSingleThreadExecutor();

        return assignedIp;
    }

    /**
     * Same command-mode round trip as the IP query, but the reply is read before AT mode is left
     * and decoded afterwards. The result is the text after the last comma of the last reply line:
     * "a,b" gives "b", and a line with no comma is returned whole. It returns "UNKNOWN" when no
     * frame decodes.
     */
    @Override
    public String getMACAddress() throws MePOSException {

        checkUSBConnection();

        String macAddress = "UNKNOWN";

        //change Wifi NIC into command mode
        resetWifiToCommandMode();

        // Get MAC Address of the MePOS

        ATCommand command = new ATCommandBuilder().buildGetMACAddress();
        byte[] messageEncoded = encodeATCommand(command);
        byte[] responseData = writeAndResponseRaw(messageEncoded, GAFAMessage.SWITCHDATA);


        //exit from AT Mode
        sendExitATCommand();
        resetWifiToNormalMode();

        ByteLump blDecode = new ByteLump(responseData);
        ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);

        // if comparison ok parse message
        if (processedByteLumps.length > 0) {
            SwitchDataMessage decoded = new SwitchDataMessage(processedByteLumps[0].payload);
            String messageString = new String(decoded.getMessageSpecificContent());
            mLogger.log(messageString);
            String parsedMac = parseATMessage(messageString);
            String[] parsedMacSplit = parsedMac.split(",");
            macAddress = parsedMacSplit[parsedMacSplit.length - 1];

        }


        //wait until threads to closed
        shutdownAndAwait();
        pool = Executors.newSingleThreadExecutor();

        return macAddress;
    }

    /**
     * Takes the text before the first comma of the last reply line. A single-line reply gives "NOT
     * AVAILABLE" through parseATMessage, and a reply with no decodable frame leaves "UNKNOWN".
     */
    @Override
    public String getSSID() throws MePOSException {

        checkUSBConnection();

        String ssid = "UNKNOWN";

        //change Wifi NIC into command mode
        resetWifiToCommandMode();

        // Get SSID of the MePOS

        ATCommand command = new ATCommandBuilder().buildGetSSID();
        byte[] messageEncoded = encodeATCommand(command);
        byte[] responseData = writeAndResponseRaw(messageEncoded, GAFAMessage.SWITCHDATA);

        //exit from AT Mode
        sendExitATCommand();
        resetWifiToNormalMode();

        ByteLump blDecode = new ByteLump(responseData);
        ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);

        // if comparison ok parse message
        if (processedByteLumps.length > 0) {

            SwitchDataMessage decoded = new SwitchDataMessage(processedByteLumps[0].payload);
            String messageString = new String(decoded.getMessageSpecificContent());
            mLogger.log(messageString);
            String parsedWifiConf = parseATMessage(messageString);
            ssid = parsedWifiConf.split(",")[0];

        }


        //wait until threads to closed
        shutdownAndAwait();
        pool = Executors.newSingleThreadExecutor();

        return ssid;
    }

    /**
     * Returns the whole last reply line, without splitting on commas.
     */
    @Override
    public String getRouterFirmware() throws MePOSException {

        checkUSBConnection();

        String routerFirmware = "UNKNOWN";

        //change Wifi NIC into command mode
        resetWifiToCommandMode();

        // Get router firmware of the MePOS

        ATCommand command = new ATCommandBuilder().buildGetRouterFirmware();
        byte[] messageEncoded = encodeATCommand(command);
        byte[] responseData = writeAndResponseRaw(messageEncoded, GAFAMessage.SWITCHDATA);

        //exit from AT Mode
        sendExitATCommand();
        resetWifiToNormalMode();

        ByteLump blDecode = new ByteLump(responseData);
        ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);

        // if comparison ok parse message
        if (processedByteLumps.length > 0) {

            SwitchDataMessage decoded = new SwitchDataMessage(processedByteLumps[0].payload);
            String messageString = new String(decoded.getMessageSpecificContent());
            mLogger.log(messageString);
            routerFirmware = parseATMessage(messageString);

        }


        //wait until threads to closed
        shutdownAndAwait();
        pool = Executors.newSingleThreadExecutor();

        return routerFirmware;
    }

    /**
     * The overloads without a callback pass a no-op one, so the progress steps are queued but do
     * nothing.
     */
    @Override
    public boolean MePOSConnectDefault() {
        return MePOSConnectDefault(getGenericCallBack());
    }

    @Override
    public boolean MePOSConnectDefault(MePOSConfigurationCallback callback) {

        ATCommand command = new ATCommandBuilder().buildResetDefault();
        return executeMePOSConfig(callback, command);
    }

    @Override
    public boolean MePOSConnectEthernet(String ipAddress, String netmask, MePOSConfigurationCallback callback) {
        ATCommand command = new ATCommandBuilder().buildConnectEthernet(ipAddress, netmask);
        return executeMePOSConfig(callback, command);
    }

    /**
     * Passes the string "DHCP" in place of an address, with no netmask.
     */
    @Override
    public boolean MePOSConnectEthernet(MePOSConfigurationCallback callback) {
        return MePOSConnectEthernet("DHCP", null, callback);
    }

    @Override
    public boolean MePOSConnectEthernet(String ipAddress, String netmask) {
        return MePOSConnectEthernet(ipAddress, netmask, getGenericCallBack());
    }

    @Override
    public boolean MePOSConnectEthernet() {
        return MePOSConnectEthernet("DHCP", null);
    }

    @Override
    public boolean MePOSConnectWiFi(String ssid, String ipAddress, String netmask, String encryption, String password) {
        return MePOSConnectWiFi(ssid, ipAddress, netmask, encryption, password, getGenericCallBack());
    }


    @Override
    public boolean MePOSConnectWiFi(String ssid, String ipAddress, String netmask, String encryption, String password, MePOSConfigurationCallback callback) {

        ATCommand command = new ATCommandBuilder().buildConnectWiFi(ssid, ipAddress, netmask, encryption, password);
        return executeMePOSConfig(callback, command);
    }

    @Override
    public boolean MePOSSetAccessPoint(String ssid, String encryption, String password, MePOSConfigurationCallback callback) {

        ATCommand command = new ATCommandBuilder().buildConnectAccessPoint(ssid, encryption, password);
        return executeMePOSConfig(callback, command);
    }

    @Override
    public boolean MePOSSetAccessPoint(String ssid, String encryption, String password) {
        return MePOSSetAccessPoint(ssid, encryption, password, getGenericCallBack());
    }

    /**
     * Runs one configuration command through the full command-mode cycle and blocks the caller
     * throughout. Only a MePOSConnectionSerialUsb instance proceeds; any other instance gets
     * false, and no callback runs. Timings: 500 ms after command mode, then the AT send loop waits
     * its full 60000 ms. The reboot takes another 60000 ms plus 6000 ms, and 30000 ms more pass at
     * the end, about 156.5 s in all. It returns true whatever the module replied.
     */
    private boolean executeMePOSConfig(MePOSConfigurationCallback callback, ATCommand command) {

        if (!(this instanceof MePOSConnectionSerialUsb)) return false;

        // Progress callbacks are queued on the pool, so they run on its thread and may trail the
        // steps they report.
        notifyCallbackProgressConfig(callback, 1, "Switching MePOS to Command mode");

        resetWifiToCommandMode();

        notifyCallbackProgressConfig(callback, 2, "Sending Network configuration");

        sendATCommand(command, 60000);

        notifyCallbackProgressConfig(callback, 3, "Rebooting Network module");

        sendRestartWifiService();

        notifyCallbackProgressConfig(callback, 4, "Switching MePOS to Normal mode");

        resetWifiToNormalMode();

        notifyCallbackProgressConfig(callback, 5, "Waiting MePOS to refresh changes");

        //shutdown pool
        pool.shutdown();

        //await terminated
        try {
            // Waiting here makes sure all five queued progress callbacks have run before the pool
            // is replaced; shutdown still runs tasks that are already queued.
            boolean terminationOk = pool.awaitTermination(180, TimeUnit.SECONDS);
            mLogger.log("pool shutdown termination ok? " + terminationOk);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //renew pool
        pool = Executors.newSingleThreadExecutor();


        //lock thread for processing MePOS configuration
        lockThread(30000);

        return true;

    }

    /**
     * Sends the net-mode query and returns the last reply line, or "0" when nothing decodes into a
     * frame; the caller compares the result with "1" and "2".
     */
    private String getCurrentNetMode() {
        ATCommand commandGetNetMode = new ATCommandBuilder().buildGetNetMode();
        byte[] responseDataNetMode = writeAndResponseRaw(encodeATCommand(commandGetNetMode), GAFAMessage.SWITCHDATA);

        ByteLump blDecodeNetMode = new ByteLump(responseDataNetMode);
        ByteLump[] processedByteLumpsNetMode = linkDecoder.processByteLump(blDecodeNetMode, 0);

        // if comparison ok parse message
        if (processedByteLumpsNetMode.length > 0) {

            SwitchDataMessage decoded = new SwitchDataMessage(processedByteLumpsNetMode[0].payload);
            String messageString = new String(decoded.getMessageSpecificContent());
            mLogger.log(messageString);
            return parseATMessage(messageString);
        }
        return "0";
    }


    /**
     * Convert Hex String to ByteArray
     */
    public byte[] hexStringToByteArray(String s) {
        // Each pair of characters makes one byte, high nibble first: "1f" gives (1 << 4) + 15 =
        // 31. The length must be even, because with an odd length charAt(i + 1) reads past the end
        // and throws StringIndexOutOfBoundsException.
        byte[] data;
        int len = s.length();
        data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    public MePOSConnectionType getType() {
        return type;
    }

    /**
     * Sends a ResetMessage with bytes 4 and 5 set to 0x02 and 0x00, from channel 0x00 node 0x03 to
     * channel 0x08 node 0x01. It goes through the plain write path, which reads no reply. The 500
     * ms pause that follows separates the switch from the next AT command write.
     */
    protected void resetWifiToCommandMode() {

        // switch to command mode
        ResetMessage resetMsg = new ResetMessage(0x22);
        resetMsg.setByteValue(4, 0x02);
        resetMsg.setByteValue(5, 0x00);

        byte[] msg;
        msg = new MessageBuilder(resetMsg)
                .withSourceChannel((byte) 0x00)
                .withSourceNode((byte) 0x03)
                .withDestinyChannel((byte) 0x08)
                .withDestinyNode((byte) 0x01)
                .build();

        write(msg);
        lockThread(500);

    }

    /**
     * Same message and addressing as resetWifiToCommandMode, but byte 4 is set to 0x12 and no
     * pause follows.
     */
    protected void resetWifiToNormalMode() {


        // switch to normal mode
        ResetMessage resetMsg = new ResetMessage(0x22);
        resetMsg.setByteValue(4, 0x12);
        resetMsg.setByteValue(5, 0x00);

        byte[] msg;
        msg = new MessageBuilder(resetMsg)
                .withSourceChannel((byte) 0x00)
                .withSourceNode((byte) 0x03)
                .withDestinyChannel((byte) 0x08)
                .withDestinyNode((byte) 0x01)
                .build();

        write(msg);

    }

    /**
     * The reboot command's send loop runs its full 60 s unless an exception ends it, and a 6 s
     * sleep follows, so each call blocks about 66 s.
     */
    private void sendRestartWifiService() {
        ATCommand command = new ATCommandBuilder().buildRebootAT();
        sendATCommand(command, 60000);

        try {
            Thread.sleep(6000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits up to 30 s for a SWITCHDATA frame and ignores what comes back, so a missing reply only
     * costs time.
     */
    private void sendExitATCommand() {

        ATCommand exitAT = new ATCommandBuilder().buildExitAT();
        writeAndResponseRaw(encodeATCommand(exitAT), GAFAMessage.SWITCHDATA);

    }


    /**
     * Each of up to five attempts opens the link, writes the whole buffer and reads up to five
     * replies 20 ms apart. It returns as soon as ResponseMatcher reports PRINT_ACKNOWLEDGED. Any
     * other reply, or an exception, leads to the next attempt, which writes the data again. After
     * five attempts without acknowledgement it returns without signalling failure.
     */
    public void writeToPrinterBuffer(byte[] data) {

        boolean ackReceived = false;
        byte[] bufferIn;

        //Number of retries to send the package when sent is not fulfilled.
        //0 to NUM_OF_RETRIES_SENT_PACKAGES
        for (int retryCount = 0; retryCount < NUM_OF_RETRIES_SENT_PACKAGES; retryCount++) {

            try {
                openConnection();

                writeToMePOS(data);


                //Number of reads to wait for an ACK for every data sent.
                for (int readCount = 0; readCount < NUM_OF_RETRIES_SENT_PACKAGES; readCount++) {

                    //max transfer unit.
                    bufferIn = new byte[MAX_PACKET_SIZE];

                    //read response
                    readFromMePOS(bufferIn);

                    //get type of response
                    MePOSMessageResponse response = responseMatcher.processResponseFromMePOS(bufferIn);

                    //process response type.
                    if (response == MePOSMessageResponse.PRINT_ACKNOWLEDGED) {
                        ackReceived = true;
                        mLogger.log("Printer says: ACKNOWLEDGED");
                    } else if (response == MePOSMessageResponse.ERROR_PRINTER_NOT_OK) {
                        mLogger.log("Printer says: IS NOT OK!");
                    } else {
                        mLogger.log("MESSAGE NOT ACKNOWLEDGED. ");
                    }

                    //If ACK, we dont process next responses.
                    if (ackReceived) {
                        return;
                    }

                    Thread.sleep(20);
                }

            } catch (Exception e) {
                e.printStackTrace();
                mLogger.log("EXCEPTION ON WRITE PACKAGE OR RESPONSE: " + e.getMessage());

            } finally {
                // The link is closed after every attempt, including the early return on
                // acknowledgement, since finally also runs on return.
                closeConnection();

            }
        }

    }

    /**
     * Writes once, with no read and no retry; failures are only logged.
     */
    public void writeSimple(byte[] data, int pool) {
        try {
            openConnection();
            writeToMePOS(data);

        } catch (Exception e) {
            e.printStackTrace();
            mLogger.log("EXCEPTION ON WRITE PACKAGE OR RESPONSE: " + e.getMessage());
        } finally {
            closeConnection();

        }

    }

    /**
     * Printing data goes through the acknowledged, retried path; everything else is written once
     * without waiting for a reply.
     */
    public void write(final byte[] buffer, boolean isPrintingData, int pool) {

        if (isPrintingData) {
            writeToPrinterBuffer(buffer);
        } else {
            writeSimple(buffer, pool);
        }
    }


    public void write(byte[] buffer, boolean isPrintingData) {
        write(buffer, isPrintingData, 0);
    }

    /**
     * The mode switches use this overload, so their writes neither retry nor read a reply.
     */
    public void write(final byte[] buffer) {
        write(buffer, false);
    }

    /**
     * Queues the exchange of the sendable on the pool, which runs exchanges one at a time. Once
     * the communication is terminated, the sendable fails at once.
     */
    public void write(final MePOSSendable sendable) {
        // execute throws RejectedExecutionException once the pool has been shut down, which is how
        // sendables sent after terminateCommunication fail without reaching exchange.
        try {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    exchange(sendable);
                }
            });
        } catch (RejectedExecutionException e) {
            sendable.trasmitionFailed(MePOSSendable.TransmitionFailureCode.TERMINATED, "Communication terminated");
        }
    }

    /**
     * Frames and writes the message, then, where a reply is awaited, reads until it arrives, an
     * error message arrives instead, or the time-out passes. The sendable is completed on every
     * path, once the link is closed.
     */
    private void exchange(MePOSSendable sendable) {
        // Tasks already queued still run after shutdown, so this check is what fails sendables
        // that were waiting in the queue when terminateCommunication ran.
        if (terminated) {
            sendable.trasmitionFailed(MePOSSendable.TransmitionFailureCode.TERMINATED, "Communication terminated");
            return;
        }
        LinkEncoder linkEncoder = new LinkEncoder();
        linkEncoder.setCRCEnable(true);
        linkEncoder.setLengthSize(1);
        // CRC on and a one-byte length field, as in the ping; only the first encoded lump is
        // written.
        byte[] frame = linkEncoder.processByteLump(sendable.getMessage(), 0)[0].payload;

        MePOSSendable.TransmitionFailureCode failure = null;
        String reason = null;
        GAFAMessage reply = null;
        try {
            openConnection();
            writeToMePOS(frame);
            // The 5000 ms limit counts from the end of the write and is checked before each read,
            // so time spent inside the last read adds to the wait.
            long t1 = System.currentTimeMillis();
            reading:
            while (sendable.isWaitResponse() && reply == null) {
                byte[] bufferIn = new byte[MAX_PACKET_SIZE];
                // A negative read count is handled the same way as running out of time.
                if (System.currentTimeMillis() - t1 > SENDABLE_RESPONSE_TIMEOUT || readFromMePOSRaw(bufferIn) < 0) {
                    failure = MePOSSendable.TransmitionFailureCode.TIMEOUT;
                    reason = "Response not received";
                    break;
                }
                // Every frame in the buffer is offered to the listeners first, so IO state changes
                // are reported even while the exchange waits for another reply.
                for (ByteLump bl : linkDecoder.processByteLump(new ByteLump(bufferIn), 0)) {
                    GAFAMessage decoded = new GAFAMessage(bl.payload);
                    // An error frame ends the whole wait through the labelled break, even if the
                    // awaited reply follows in the same buffer.
                    if (notifyListeners(decoded)) {
                        failure = MePOSSendable.TransmitionFailureCode.DEVICE_ERROR;
                        reason = "MePOS error " + decoded.getMessageSpecificContent()[0];
                        break reading;
                    }
                    if (sendable.isAwaitedReply(decoded)) {
                        reply = decoded;
                        // This plain break leaves only the frame loop; the while condition then
                        // sees reply set and stops.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A failure to open, write or read becomes CONNECTION_ERROR with the exception
            // message, which String.valueOf turns into "null" when the exception has none.
            mLogger.log("EXCEPTION ON WRITE PACKAGE OR RESPONSE: " + e.getMessage());
            failure = MePOSSendable.TransmitionFailureCode.CONNECTION_ERROR;
            reason = String.valueOf(e.getMessage());
        } finally {
            closeConnection();
        }

        // A failure outranks a reply. A sendable that waits for no reply and met no failure is
        // reported as sent.
        if (failure != null) {
            sendable.trasmitionFailed(failure, reason);
        } else if (reply != null) {
            sendable.responseReceived(reply);
        } else {
            sendable.sent();
        }
    }

    /**
     * Offers a message read from the MePOS to the listeners: an error message to the error
     * listener, an IO state the device reports to the IO state listener.
     *
     * @return true when the message is an error message
     */
    private boolean notifyListeners(GAFAMessage message) {
        // Each volatile listener is read once into a local, so a concurrent setter cannot turn it
        // null between the check and the call.
        MePOSErrorListener errorListener = meListener;
        IOStateChangeListener stateListener = ioscListener;
        // Error frames count as errors even when no listener is set; only the first content byte
        // is passed on.
        if (message.getType() == GAFAMessage.ERRORRESP) {
            if (errorListener != null) {
                errorListener.onMePOSError(message.getMessageSpecificContent()[0]);
            }
            return true;
        }
        // Only SETIOSTATE frames that are commands are reported; other frames of that type go to
        // no listener.
        if (message.getType() == GAFAMessage.SETIOSTATE && message.isCommand() && stateListener != null) {
            stateListener.onIOStateChanged(message.getMessageSpecificContent());
        }
        return false;
    }

    public void setMeListener(MePOSErrorListener meListener) {
        this.meListener = meListener;
    }

    public void setIoscListener(IOStateChangeListener ioscListener) {
        this.ioscListener = ioscListener;
    }

    /**
     * Stops the pools, so that nothing queued runs and every later sendable fails at once, and
     * disconnects the link.
     */
    @Override
    public void terminateCommunication() {
        // The flag is set before shutdown so that any exchange still queued sees it when it
        // starts. The exchange running at that moment is not interrupted and finishes normally.
        terminated = true;
        pool.shutdown();
        if (printerPool != null) {
            printerPool.shutdown();
        }
        disconnect();
    }

    public boolean isTerminated() {
        return terminated;
    }

    /**
     * Each of up to five attempts writes the buffer and does a single read. It returns the
     * ResponseMatcher classification of the first attempt that does not throw, whatever that
     * classification is. MePOSException is raised only when all five attempts throw.
     */
    public MePOSMessageResponse writeAndResponse(final byte[] buffer, int pool) throws Exception {

        byte[] bufferIn;

        //Number of retries to send the package when sent is not fulfilled.
        //0 to NUM_OF_RETRIES_SENT_PACKAGES
        for (int i = 0; i < NUM_OF_RETRIES_SENT_PACKAGES; i++) {

            //max transfer unit.
            bufferIn = new byte[MAX_PACKET_SIZE];

            try {
                openConnection();
                writeToMePOS(buffer);
                int amountRead = readFromMePOS(bufferIn);

                mLogger.log("amount read: " + amountRead);
                return responseMatcher.processResponseFromMePOS(bufferIn);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeConnection();
            }
        }

        throw new MePOSException("MePOS not connected");
    }

    /**
     * Writes the buffer, or nothing when it is empty, which makes the call a pure listen. It then
     * reads until a frame of the expected type turns up and returns that read buffer. When
     * defaultMaxTimeout ms have passed it returns the last buffer read instead, and after an
     * exception it returns a zero-filled MAX_PACKET_SIZE array. Callers therefore decode the
     * result again and treat an absence of frames as no answer.
     */
    public byte[] writeAndResponseRaw(final byte[] buffer, byte packageExpected, int pool, int defaultMaxTimeout) {
        byte[] bufferIn;
        byte[] returnedData = new byte[MAX_PACKET_SIZE];
        long t1 = System.currentTimeMillis();
        try {
            boolean timeout = true;
            openConnection();
            if (buffer.length > 0) {
                writeToMePOS(buffer);
            }

            while (timeout){
                //max transfer unit.
                bufferIn = new byte[MAX_PACKET_SIZE];
                readFromMePOSRaw(bufferIn);

                boolean matchFound = matchIncomingWithType(bufferIn, packageExpected);

                if(matchFound){
                    return bufferIn;
                }

                long t2 = System.currentTimeMillis();
                long difference = t2 - t1;
                if (difference > defaultMaxTimeout) {
                    timeout = false;
                    returnedData = bufferIn;
                }

            }

        } catch (Exception e) {
            mLogger.log("EXCEPTION ON WRITE PACKAGE OR RESPONSE: " + e.getMessage());
        } finally {
            closeConnection();
        }
        return returnedData;
    }

    /**
     * The 30000 ms default serves the AT queries and sendExitATCommand.
     */
    public byte[] writeAndResponseRaw(final byte[] buffer, byte packageExpected) {
        return writeAndResponseRaw(buffer, packageExpected, 0, 30000);
    }

    /**
     * Collects everything read in a 200 ms window after the write into one ByteBuffer; over WIFI
     * the loop ends after the first read. The whole 16384-byte backing array is returned, so bytes
     * past the collected data are zero and the amount read is not passed back. More than 16384
     * bytes makes put throw BufferOverflowException, and the catch then returns what was collected
     * so far.
     */
    public byte[] writeAndResponsePrinterMessage(final byte[] buffer) {


        byte[] bufferIn;
        int timeoutPrinterMessageRead = 200; //read window in ms. for the printer message
        final ByteBuffer bf = ByteBuffer.allocate(MAX_PACKET_SIZE);
        long t1 = System.currentTimeMillis();
        int amountRead = 0;
        try {
            boolean timeout = true;
            openConnection();
            if (buffer.length > 0) {
                writeToMePOS(buffer);
            }

            while (timeout){
                //max transfer unit.
                bufferIn = new byte[MAX_PACKET_SIZE];
                amountRead = readFromMePOSRaw(bufferIn);
                mLogger.log( String.format("Amount read: %s bytes", amountRead) );

                if (amountRead > 0) {
                    bf.put(bufferIn, 0, amountRead);
                }

                long t2 = System.currentTimeMillis();

                long difference = t2 - t1;

                // keep reading until the read window has passed; WIFI reads only once
                if (difference <= timeoutPrinterMessageRead && this.getType() != MePOSConnectionType.WIFI) {
                    continue;
                }
                else{
                    timeout = false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            mLogger.log("EXCEPTION ON WRITE PACKAGE OR RESPONSE: " + e.getMessage());
        } finally {
            closeConnection();
        }

        return bf.array();

    }

    protected void sendATCommand(ATCommand command) {
        sendATCommand(command, 25000);
    }

    /**
     * Writes the encoded command, or nothing for a timer command, then keeps reading until
     * timeoutInMilis has passed. The match result does not stop the loop, so the call lasts the
     * whole time unless an exception ends it. A timer command thus acts as a plain wait of that
     * length, during which incoming frames still reach the listeners.
     */
    protected void sendATCommand(ATCommand command, int timeoutInMilis) {

        byte[] bufferIn;
        byte[] buffer;

        long t1 = System.currentTimeMillis();

        buffer = encodeATCommand(command);


        try {
            boolean timeout = true;
            openConnection();
            if (buffer.length > 0) {
                writeToMePOS(buffer);
                mLogger.log("sending data");
            }


            //wait for MePOS AT response
            while (timeout){

                //max transfer unit.
                bufferIn = new byte[MAX_PACKET_SIZE];
                readFromMePOSRaw(bufferIn);

                //validate that incoming message is type AT command response.
                matchIncomingWithType(bufferIn, GAFAMessage.SWITCHDATA);

                long t2 = System.currentTimeMillis();
                long difference = t2 - t1;

                if (difference > timeoutInMilis) {
                    timeout = false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            mLogger.log("EXCEPTION ON WRITE PACKAGE OR RESPONSE: " + e.getMessage());
        } finally {
            closeConnection();
        }
    }

    /**
     * The type check comes first, so non-USB instances fail without a ping. isMePOSConnected can
     * take about 5 s when the device does not answer.
     */
    protected void checkUSBConnection() throws MePOSException {
        // ensure is work when is USB connected to the host
        if (!(this instanceof MePOSConnectionSerialUsb)) {
            throw new MePOSException("Only supported on USB instance.");
        }

        if (!isMePOSConnected()) {
            throw new MePOSException("USB is not connected");
        }
    }

    /**
     * Every exchange above calls openConnection, then writes and reads, and calls closeConnection
     * from a finally block, so closeConnection also runs after a failed open.
     */
    protected abstract void openConnection() throws Exception;

    protected abstract void closeConnection();

    protected abstract int writeToMePOS(final byte[] bufferOut) throws Exception;

    /**
     * readFromMePOS feeds ResponseMatcher in the printer and writeAndResponse paths.
     * readFromMePOSRaw feeds the link decoder, and exchange treats a negative return from it as a
     * time-out.
     */
    protected abstract int readFromMePOS(final byte[] bufferIn) throws Exception;

    protected abstract int readFromMePOSRaw(final byte[] bufferIn) throws Exception;

    /**
     * Queues the callback on the current pool, so it runs after any task already queued there, and
     * execute throws RejectedExecutionException if that pool is shut down.
     */
    private void notifyCallbackProgressConfig(final MePOSConfigurationCallback callback, final int step, final String message) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                callback.onConfigurationProgress(step, message);
            }
        };

        pool.execute(r);
    }

    /**
     * Timer commands encode to an empty array, which the write paths skip, leaving only the read
     * wait. Other commands are wrapped in a SwitchDataMessage from channel 0x00 node 0x03 to
     * channel 0x01 node 0x01, with tag 1.
     */
    private byte[] encodeATCommand(ATCommand command) {

        if (command.isTimer()) {
            return new byte[]{};
        }

        SwitchDataMessage message = new SwitchDataMessage(command.byteBuild());

        return new MessageBuilder(message)
                .withSourceChannel((byte) 0x00)
                .withSourceNode((byte) 0x03)
                .withDestinyChannel((byte) 0x01)
                .withDestinyNode((byte) 0x01)
                .withTagNumber(1)
                .withLogger(mLogger)
                .build();
    }

    /**
     * Decodes every frame in the buffer and offers each to the listeners until one has the
     * expected type; frames after that match in the same buffer are neither notified nor examined.
     */
    private boolean matchIncomingWithType(byte[] buffer, byte packageTypeExpected) {

        ByteLump blDecode = new ByteLump(buffer);
        ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);

        // if comparison ok parse message
        if (processedByteLumps.length > 0) {

            for (ByteLump bl : processedByteLumps) {
                GAFAMessage decoded = new GAFAMessage(bl.payload);
                notifyListeners(decoded);
                byte type = decoded.getType();

                if (type == packageTypeExpected) {
                    String messageString = new String(decoded.getMessageSpecificContent());
                    mLogger.log("Buffer reads: " + messageString);
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Returns the last line of an AT command response,
     * or "NOT AVAILABLE" when the response has a single line.
     */
    private String parseATMessage(String message) {

        // split drops trailing empty strings, so "a\r\nb\r\n" still gives "b"; empty lines in the
        // middle are kept.
        String lines[] = message.split("\\r?\\n");

        if (lines.length > 1) {
            return lines[lines.length - 1];
        }

        return "NOT AVAILABLE";
    }


    /**
     * 0 and any unknown number give the general pool; 1 gives printerPool, which can be null.
     */
    public ExecutorService getPool(int poolNumber) {
        switch (poolNumber) {
            case 0:
                return pool;
            case 1:
                return printerPool;
            default:
                return pool;
        }
    }

    boolean isMePOSConnected() {
        // Pings destination channel 0x08, node 0x01 with CRC on and a one-byte length field. It
        // tries up to five times with a 1 s listen each, looking for a reply of type 0x70.
        // A read that times out decodes to no frame and counts as a ping with no reply.
        LinkEncoder linkEncoder = new LinkEncoder();
        linkEncoder.setCRCEnable(true);
        linkEncoder.setLengthSize(1);

        PingMessage pingMessage = new PingMessage();
        pingMessage.setDestChannel((byte) 0x08);
        pingMessage.setDestNode((byte) 0x01);

        ByteLump[] bl = linkEncoder.processByteLump(pingMessage, 0);

        PingMessage incoming = null;

        //Number of retries to send the ping.
        for (int i = 0; i < 5; i++) {
            byte[] message = writeAndResponseRaw(bl[0].payload, GAFAMessage.PING, 0, 1000);

            ByteLump blDecode = new ByteLump(message);
            // Uses a fresh LinkDecoder16 for each attempt rather than the shared linkDecoder
            // field.
            LinkDecoder16 linkDecoder = new LinkDecoder16();
            ByteLump[] processedByteLumps = linkDecoder.processByteLump(blDecode, 0);
            if (processedByteLumps.length == 0) {
                continue;
            }

            incoming = new PingMessage(processedByteLumps[0].payload);

            // writeAndResponseRaw returns early on a PING match, but on time-out it hands back the
            // last buffer read, so the type is checked again here; only the first decoded frame is
            // examined.
            if (incoming.getType() == GAFAMessage.PING) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shutdown and await termination for Executor pool.
     *
     * @return true when pool was terminated successfully, otherswise false.
     */
    private boolean shutdownAndAwait() {
        // shutdown lets queued tasks finish, and up to 60 s is spent waiting for them. An
        // interrupt or time-out gives false, but every caller replaces the pool regardless.
        try {
            pool.shutdown();
            return pool.awaitTermination(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

    }

    /**
     * No-op callback for the overloads without one, so executeMePOSConfig still has a callback to
     * queue its progress steps on.
     */
    private MePOSConfigurationCallback getGenericCallBack() {
        return new MePOSConfigurationCallback() {
            @Override
            public void onConfigurationProgress(int step, String message) {

            }
        };
    }

    /**
     * An interrupt ends the sleep early and is only printed; the caller carries on as if the full
     * time had passed.
     */
    private void lockThread(int timeInMilis){
        try {
            Thread.sleep(timeInMilis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
