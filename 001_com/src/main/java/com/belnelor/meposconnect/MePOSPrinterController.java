package com.belnelor.meposconnect;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.message.MePOSMessageResponse;
import com.belnelor.meposconnect.message.MessageBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkDecoder16;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;
import uk.co.ralverel.gaffa.protocol.messages.SwitchDataMessage;

/**
 *         This class manages all send functions to MEPOS Printer.
 */
class MePOSPrinterController {

    /**
     * Every chunk handed to sendToPrinterBuffer must fit in this many bytes, otherwise
     * ByteBuffer.put throws BufferOverflowException. The 12000-byte packets made in print stay
     * below it.
     */
    private static int MAX_BUFFER = 16000;
    private AbstractConnectionManager mPort;
    private MePOSLogger mLogger;
    private LinkDecoder16 linkDecoder;

    private PrinterIDs printerID;

    /**
     * Per-frame tag: 0 is used by the end-of-message and status frames, and getNextSequenceNumber
     * hands out 1 to 15.
     */
    private byte tagNumber;
    private ByteBuffer printBuffer = ByteBuffer.allocate(MAX_BUFFER);

    private static final char GS = 0x1D;

    private static final int PACKET_SIZE_TCP = 1024;
    private static final int MAX_PRINTER_BUFFER = 12000;

    MePOSPrinterController(AbstractConnectionManager port, MePOSLogger logger) {
        this.mPort = port;
        this.mLogger = logger;

        this.linkDecoder = new LinkDecoder16();
    }

    /**
     * Sends the details of the instance Receipt to MePOS for printing.
     *
     * @throws Exception when an error occurs.
     */
    int print(final MePOSReceipt receipt, final MePOSPrinterCallback callback) throws Exception {
        // A fresh executor is created for each job and shut down below, so its termination marks
        // the end of the job.
        mPort.printerPool = Executors.newSingleThreadExecutor();

        // Set before composing so that isPrinterBusy reports busy for the whole job.
        PrinterQueue.IS_PRINTING = true;

        notifyPrinterStarted(callback);

        ReceiptComposer composer = new ReceiptComposer()
                .withPrinterId(printerID)
                .withMePOSConnectionType(mPort.getType());

        List<byte[]> byteArray = composer.compose(receipt);
        // Network connections are cut into 1024-byte packets, while other connections are cut into
        // packets of up to 12000 bytes.
        if (mPort.getType() == MePOSConnectionType.WIFI ||
                mPort.getType() == MePOSConnectionType.GENERIC_WIFI) {
            byteArray = wrapContent(byteArray, PACKET_SIZE_TCP);
        } else {
            byteArray = wrapContent(byteArray, MAX_PRINTER_BUFFER);
        }
        // Tags restart for each job, so the first data frame carries tag 1.
        resetTagNumber();
        for (byte[] instruction : byteArray) {
            sendToPrinterBuffer(instruction, (byte) 2);
        }

        sendMessageFinished();

        mPort.printerPool.shutdown();

        // The Runnable is invoked directly, so it runs on the calling thread and print does not
        // return until the executor terminates or 30 seconds pass.
        new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mPort.printerPool.awaitTermination(30, TimeUnit.SECONDS)) {
                        mLogger.log("await termination of 30 secs. shutdown now...");

                        notifyPrinterError(callback, new MePOSException("Timeout of 30 seconds."));
                    } else {
                        notifyPrinterCompleted(callback);
                    }
                    PrinterQueue.IS_PRINTING = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.run();

        return 0;
    }

    int printRaw(String rawData) throws Exception {
        // Returns 2 without sending when busy. isPrinterBusy may itself throw, which propagates to
        // the caller.
        if (isPrinterBusy())
            return 2;

        resetTagNumber();
        // String.getBytes uses the platform default charset.
        sendToPrinterBuffer(rawData.getBytes(), (byte) 2);
        sendMessageFinished();
        return 0;
    }

    int printRaw(byte[] data) throws Exception {
        if (isPrinterBusy())
            return 2;

        resetTagNumber();
        sendToPrinterBuffer(data, (byte) 2);
        sendMessageFinished();
        return 0;
    }

    int sendRAW(String rawData) {
        // Goes to channel 4 with no busy check, no tag reset and no end-of-message frame, so tags
        // keep counting from the previous job.
        sendToPrinterBuffer(rawData.getBytes(), (byte) 4);
        return 0;
    }

    /**
     * Upload an image file to Mepos.
     *
     * @param stream Stream open to read the image data
     */
    void loadImage(InputStream stream) throws MePOSException {
        // The whole stream is read into memory and sent as one frame. Any read failure is rethrown
        // as MePOSException carrying only the message text.
        final int dataBytesSize = 16384; // Read chunk size
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            //writing ESC character
            buffer.write(new byte[]{27});
            //writing image byte sequence
            int nRead;
            byte[] data = new byte[dataBytesSize];
            while ((nRead = stream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            stream.close();
        } catch (Exception e) {
            throw new MePOSException(e.getMessage());
        }

        SwitchDataMessage message = new SwitchDataMessage(buffer.toByteArray());
        byte[] messageEncoded = new MessageBuilder(message)
                .withDestinyChannel((byte) 2)
                .withDestinynode((byte) 1)
                .withTagNumber(getNextSequenceNumber())
                .withLogger(mLogger)
                .build();

        int numBytes = 0;
        mPort.write(messageEncoded, true, 1);
        mLogger.log("printer written " + numBytes + " bytes.");
    }


    /**
     * This function checks for the MePOS printer status before send a document. This is a blocking function,
     * then should be used inside a background task.
     *
     * @return true if the printer is busy, false otherwise. When there is any error then an Exception is thrown.
     * @throws Exception
     */
    boolean isPrinterBusy() throws Exception {
        // The local flag wins over asking the device. Generic connections are never queried and
        // always count as idle.
        if (PrinterQueue.IS_PRINTING) return true;
        if (mPort.getType() == MePOSConnectionType.GENERIC_USB ||
                mPort.getType() == MePOSConnectionType.GENERIC_WIFI) return false;
        byte[] reservedByteArray = {0x61, 0, 0, 0, 0};
        SwitchDataMessage message = new SwitchDataMessage(new byte[]{});
        byte[] messageEncoded = new MessageBuilder(message)
                .withDestinyChannel((byte) 2)
                .withDestinynode((byte) 1)
                .withType(reservedByteArray[0])
                .withTagNumber(0)
                .withLogger(mLogger)
                .build();
        try {
            // Up to three status queries are sent. The first OK reply means idle, and three non-OK
            // replies mean busy.
            for (int i = 0; i < 3; i++) {
                MePOSMessageResponse response = mPort.writeAndResponse(messageEncoded, 0);
                if (response == MePOSMessageResponse.PRINTER_STATUS_OK) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            mLogger.log(e.getMessage());
            throw new Exception(e.getMessage());
        }
    }


    void printConfigPage() {
        sendToPrinterBuffer(new byte[]{0x1F, 't'}, (byte) 2);
        sendMessageFinished();
    }

    void notifyPrinterError(MePOSPrinterCallback callback, final MePOSException meposException) {
        if (null == callback) {
            return;
        }
        try {
            callback.onPrinterError(meposException);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendToPrinterBuffer(byte[] b, byte channel) {
        printBuffer.put(b);
        // A chunk of one byte or less stays buffered and goes out with the next call. Example:
        // putting a 1-byte array sends nothing, and then putting 3 more bytes sends all 4.
        if (printBuffer.position() > 1) {
            addTask(channel);
            printBuffer.clear();
            printBuffer = ByteBuffer.allocate(MAX_BUFFER);
        }
    }


    private void addTask(byte channel) {
        byte[] b = copyBuffer(printBuffer);
        byte[] messageToSend;
        // Only USB and WIFI wrap the data in a SwitchDataMessage; generic connections receive the
        // raw bytes.
        boolean needsEncoding = instanceNeedEncoding();
        if (needsEncoding) {
            SwitchDataMessage message = new SwitchDataMessage(b);
            messageToSend = new MessageBuilder(message)
                    .withDestinyChannel(channel)
                    .withDestinynode((byte) 1)
                    .withTagNumber(getNextSequenceNumber())
                    .withLogger(mLogger)
                    .build();
        } else {
            messageToSend = b;
        }

        int numBytes = 0;
        mPort.write(messageToSend, needsEncoding, 1);
        mLogger.log("printer written " + numBytes + " bytes.");
        printBuffer.position(0);
    }

    private byte[] copyBuffer(ByteBuffer buffer) {
        byte[] b = new byte[buffer.position()];
        buffer.position(0);
        buffer.get(b, 0, b.length);
        return b;
    }

    private byte getNextSequenceNumber() {
        tagNumber++;
        // Tags run 1 to 15 and wrap back to 1, so 0 is never returned.
        if (tagNumber > 15) tagNumber = 1;
        return tagNumber;
    }

    private void resetTagNumber() {
        tagNumber = (byte) 0;
    }

    private void sendMessageFinished() {
        // Send a 0 length message to indicate end of message
        if (instanceNeedEncoding()) {
            byte[] b = {};
            SwitchDataMessage message = new SwitchDataMessage(b);
            byte[] messageEncoded = new MessageBuilder(message)
                    .withDestinyChannel((byte) 2)
                    .withDestinynode((byte) 1)
                    .withTagNumber(0)
                    .withLogger(mLogger)
                    .build();

            mPort.write(messageEncoded, false, 1);
        }
        mLogger.log("Print thread finished");
    }

    private void notifyPrinterStarted(MePOSPrinterCallback callback) {
        if (null == callback) {
            return;
        }
        try {
            callback.onPrinterStarted(mPort.getType(), mPort.getConnectionIPAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyPrinterCompleted(MePOSPrinterCallback callback) {
        if (null == callback) {
            return;
        }
        try {
            callback.onPrinterCompleted(mPort.getType(), mPort.getConnectionIPAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int getPrinterId() {
        byte[] b = {0x1D, 'I', 1};

        try {
            byte[] response = sendAndResponsePrinterCommand(b);
            // Any reply that is not exactly one byte, including no reply, reads as 0.
            if (response.length != 1) {
                return 0;
            }
            return response[0];
        } catch (Exception e) {
            return 0;
        }
    }

    int getPrinterStatus() {
        byte[] b = {0x1D, 'r', 1};

        try {
            byte[] response = sendAndResponsePrinterCommand(b);
            if (response.length != 1) {
                return 0;
            }
            return response[0];
        } catch (Exception e) {
            return 0;
        }
    }

    private byte[] sendAndResponsePrinterCommand(byte[] command) throws Exception {
        mPort.printerPool = Executors.newSingleThreadExecutor();

        // The command always goes out with tag 1.
        resetTagNumber();
        byte[] messageToSend;
        if (instanceNeedEncoding()) {
            SwitchDataMessage message = new SwitchDataMessage(command);
            messageToSend = new MessageBuilder(message)
                    .withDestinyChannel((byte) 2)
                    .withDestinynode((byte) 1)
                    .withTagNumber(getNextSequenceNumber())
                    .withLogger(mLogger)
                    .build();

        } else {
            messageToSend = command;
        }
        byte[] response = mPort.writeAndResponsePrinterMessage(messageToSend);
        ByteLump bl = new ByteLump(response);
        ByteLump[] messages = linkDecoder.processByteLump(bl, 0);

        sendMessageFinished();

        mPort.printerPool.shutdown();

        for (ByteLump blMessage : messages) {
            GAFAMessage gafaMessage = new GAFAMessage(blMessage.payload);
            mLogger.log(String.format("message type: %s", gafaMessage.getType()));
            mLogger.log(String.format("Source node: %s", gafaMessage.getSourceNode()));
            mLogger.log(String.format("Destiny node: %s", gafaMessage.getDestNode()));
            mLogger.log(String.format("Message: %s", toHexString(gafaMessage.getMessageSpecificContent())));
            // Only a message of type 0x4e addressed to node 3 is taken as the answer. When no
            // message matches, an empty array is returned, which the callers turn into 0.
            if (gafaMessage.getType() == 0x4e && gafaMessage.getDestNode() == 3) {
                return gafaMessage.getMessageSpecificContent();
            }
        }
        return new byte[]{};
    }


    /**
     * Warps a list of byte arrays into a new list of byte arrays but correctly packaged to have a max size of contents for package
     *
     * @param messages      List<byte[]> raw data of instructions
     * @param maxPacketSize max size of packet for transmission ej. network max response size
     * @return List<byte [ ]> new data correctly packaged:
     */
    private List<byte[]> wrapContent(List<byte[]> messages, int maxPacketSize) {
        // Packs messages in order into packets of at most maxPacketSize bytes without splitting
        // any message. Example: with 1024 and lengths 600, 500 and 300, the packets are 600 and
        // 800. A single message longer than maxPacketSize makes arraycopy throw
        // IndexOutOfBoundsException.
        List<byte[]> contents = new ArrayList<>();
        byte[] buffer = new byte[maxPacketSize];
        int index = 0;
        for (byte[] msg : messages) {
            if ((msg.length + index) <= maxPacketSize) {
                System.arraycopy(msg, 0, buffer, index, msg.length);
                index += msg.length;
            } else {
                byte[] copyBuffer = new byte[index];
                System.arraycopy(buffer, 0, copyBuffer, 0, index);
                contents.add(copyBuffer);
                buffer = new byte[maxPacketSize];
                System.arraycopy(msg, 0, buffer, 0, msg.length);
                index = msg.length;
            }
        }
        // Flushes the partly filled last packet. An empty input list yields an empty list.
        if (index > 0) {
            byte[] copyBuffer = new byte[index];
            System.arraycopy(buffer, 0, copyBuffer, 0, index);
            contents.add(copyBuffer);
        }
        return contents;
    }

    void requestPrinterID() {
        // The ID is asked for only once, and only on framed connections. A failed query gives ID
        // 0, which is still passed to getForPrinterId.
        if (null == printerID && instanceNeedEncoding()) {
            int printerIDInt = getPrinterId();
            printerID = PrinterIDs.getForPrinterId(printerIDInt);
            String formatPrinterIDLog = String.format(
                    "Printer ID detected: %s (%s)",
                    printerID.getPrinterID(), printerID.toString());
            mLogger.log(formatPrinterIDLog);
            mLogger.log(formatPrinterIDLog);
            mPort.write(new byte[]{0x1D, 0x03, 0x02});
        }
    }

    private String toHexString(byte[] byteArray) {
        StringBuilder strBuilder = new StringBuilder();
        for (byte b : byteArray) {
            // Integer.toHexString sign-extends negative bytes. Example: -1 prints as ffffffff.
            strBuilder.append(Integer.toHexString(b)).append('-');
        }
        return strBuilder.toString();
    }

    private boolean instanceNeedEncoding() {
        if (mPort.getType() == MePOSConnectionType.USB ||
                mPort.getType() == MePOSConnectionType.WIFI) {
            return true;
        }
        return false;
    }

}
