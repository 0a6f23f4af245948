package com.belnelor.meposconnect;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.log.MePOSLogger;
import com.belnelor.meposconnect.message.MePOSSendable;
import com.belnelor.meposconnect.message.MessageBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;
import uk.co.ralverel.gaffa.protocol.messages.SwitchDataMessage;

/**
 * Contains all the logic required to print a receipt on the MePOS.
 * The printer is reached through the connection manager (USB or Wi-Fi) using the GAFA protocol.
 */
class MePOSPrinterController {
    private AbstractConnectionManager mPort; //connection port (usb or wifi)
    private MePOSLogger mLogger; //logger manager
    private PrinterIDs printerID;
    private static final char GS = 0x1D ;//group separator
    /**
     * Starts at 12000 bytes, and every replacement buffer is also MAX_PRINTER_BUFFER bytes.
     */
    private ByteBuffer printBuffer = ByteBuffer.allocate(MAX_PRINTER_BUFFER); // buffer holding the data to send to the printer
    private static final int PACKET_SIZE_TCP = 1024; // size in bytes for the packet on each GAFA message, this is used for the Wi-Fi;
    private static final int MAX_PRINTER_BUFFER = 12000; // maximum packet size for non Wi-Fi connections
    /**
     * Reset to 0 before each print, image load or command. getNextSequenceNumber keeps it between
     * 1 and 15.
     */
    private byte tagNumber;// increase this counter every time a packet is send to the printer's buffer, max. 15

    MePOSPrinterController(AbstractConnectionManager mePOSConnectionManager,
                                 MePOSLogger mePOSLogger) {
        mPort = mePOSConnectionManager;
        mLogger = mePOSLogger;
    }

    /**
     * @return true once the communication of the connection manager has been terminated
     */
    boolean isCommunicationTerminated() {
        return mPort.isTerminated();
    }

    /**
     * Returns the logger for this instance
     * @return MePOSLogger logger
     */
    MePOSLogger getLogger() {
        return mLogger;
    }

    /**
     * Send the print order through the connection manager and print a receipt content
     *
     * @param meposReceipt Receipt to print
     * @param meposPrinterCallback callback
     */
    void print(MePOSReceipt meposReceipt, MePOSPrinterCallback meposPrinterCallback) throws Exception {
        // This static flag is shared by every controller. The queue thread will not start another
        // receipt while it is true.
        PrinterQueue.IS_PRINTING = true;
        notifyPrinterStarted(meposPrinterCallback);
        ReceiptComposer composer = new ReceiptComposer(mLogger)
                .withPrinterId(printerID)
                .withMePOSConnectionType(mPort.getType());
        List<byte[]> byteArray = composer.compose(meposReceipt);
        // Wi-Fi packets carry at most 1024 bytes, other connections at most 12000.
        if(mPort.getType() == MePOSConnectionType.WIFI || mPort.getType() == MePOSConnectionType.GENERIC_WIFI){
            // if Wi-Fi then we wrap packets using the predefined size
            byteArray = wrapContent(byteArray,PACKET_SIZE_TCP);
        }else{
            byteArray = wrapContent(byteArray,MAX_PRINTER_BUFFER);
        }
        // Each print restarts tagging, so its first packet carries tag 1.
        resetTagNumber();
        // A failed packet stops the remaining packets and is thrown on after it is logged, so the
        // queue keeps the receipt and tells the caller. Only a receipt whose packets all went out
        // is reported completed.
        try {
            for( byte[] instruction: byteArray){
                sendToPrinterBuffer(instruction, (byte) 2);
            }
        }
        catch (Exception e) {
            mLogger.debug(String.format("Exception while printing receipt %s",e.getMessage()));
            mLogger.debug("Printing was interrupted because one of the packages was not delivered successfully");
            throw e;
        }
        finally {
            sendMessageFinished();
            PrinterQueue.IS_PRINTING = false;
        }
        notifyPrinterCompleted(meposPrinterCallback);
    }

    /**
     * Sends the rawText converted into Bytes to the printer's buffer
     * @param rawText String text to print
     * @return 0 on success, 2 if the printer is busy
     * @throws Exception if the sendToPrinterBuffer method throws exception
     */
    int printRaw(String rawText) throws Exception {
        // Returns 2 before writing anything. The byte[] overload does not make this check.
        if(isPrinterBusy()){
            return 2;
        }
        resetTagNumber();
        // getBytes uses the platform default charset.
        sendToPrinterBuffer(rawText.getBytes(),
                (byte) 2);
        sendMessageFinished();
        return 0;
    }


    /**
     * Sends the rawBytes to the printer's buffer
     * @param rawBytes content to print
     * @return 0 on success
     * @throws Exception if the sendToPrinterBuffer method throws exception
     */
    int printRaw(byte[] rawBytes) throws Exception {
        resetTagNumber();
        sendToPrinterBuffer(rawBytes,
                (byte) 2);
        sendMessageFinished();
        return 0;
    }

    /**
     * Sends the raw text to the printer's buffer
     * @param rawText String Raw text to print
     * @return 0 if success, 1 if exception was thrown
     */
    int sendRAW(String rawText) {
        // This method does not reset the tag or send a finish message, so tags continue from the
        // previous send. Failures are returned as 1, not thrown.
        try{
            sendToPrinterBuffer(rawText.getBytes(),
                    (byte) 4);
            return 0;
        }
        catch (Exception e) {
            mLogger.debug(String.format("Exception while printing the raw receipt %s",e.getMessage()));
            return 1;
        }
    }


    /**
     * Returns false for a null stream or a read error, and throws when the stream holds no
     * decodable image.
     */
    boolean loadImage(InputStream inputStream) throws MePOSException {
        if(inputStream == null){
            return false;
        }
        final BufferedImage bMap;
        try {
            // ImageIO.read returns null when no reader recognises the data. The null then reaches
            // loadImagePrinter and becomes a MePOSException, not false.
            bMap = ImageIO.read(inputStream);
        } catch (IOException e) {
            mLogger.error(String.format("Unable to read stream. %s",e.getMessage()));
            return  false;
        }
        return loadImagePrinter(bMap);
    }
    boolean loadImage(Path fileName) throws MePOSException {
        if(fileName == null){
            return false;
        }
        final BufferedImage bMap;
        // A missing file returns false without throwing.
        if(Files.notExists(fileName)){
            mLogger.error(String.format("Unable to find file %s",fileName));
            return false;
        }
        try {
            bMap = ImageIO.read(new File(fileName.toString()));
        } catch (IOException e) {
            mLogger.error(String.format("Unable to open file %s. %s",fileName, e.getMessage()));
            return  false;
        }
        return loadImagePrinter(bMap);
    }
    boolean loadImage(BufferedImage bMap) throws MePOSException {
        return loadImagePrinter(bMap);
    }
    /**
     * Load the image to the printer memory
     * @param bMap image to load
     * @return true if success, false if the image cannot be loaded
     * @throws MePOSException if there is any GAFA problem
     */
    private boolean loadImagePrinter(BufferedImage bMap) throws MePOSException {
        // A null image throws instead of returning false. This includes streams or files ImageIO
        // could not decode.
        if (bMap == null){
            throw new MePOSException("Image can't be null");
        }
        // send as image buffer to printer
        PrinterQueue.IS_PRINTING = true;
        requestPrinterID();
        // generate special transaction
        ReceiptComposer composer = new ReceiptComposer(mLogger)
                .withPrinterId(printerID)
                .withMePOSConnectionType(mPort.getType());
        byte[] message = composer.composeLoadImage(bMap);
        // The flag set above is cleared when composing yields no message.
        if(message==null){
            PrinterQueue.IS_PRINTING = false;
            return false;
        }
        List<byte[]> messageFrames;
        if(mPort.getType() == MePOSConnectionType.WIFI || mPort.getType() == MePOSConnectionType.GENERIC_WIFI){
            // Image frames are 100 bytes shorter than print packets: 924 bytes on Wi-Fi and 11900
            // otherwise.
            messageFrames = wrapContent(message,PACKET_SIZE_TCP-100);
        }
        else{
            messageFrames = wrapContent(message, MAX_PRINTER_BUFFER-100);
        }
        // sending the frames
        resetTagNumber();
        // blocking command for each frame
        for (byte[] messageFrame : messageFrames) {
            // Frames are sent one at a time. Each one waits for an acknowledge of type 78 before
            // the next is written, and tags run 1 to 15 and then wrap.
            MessageBuilder builder = new MessageBuilder(new SwitchDataMessage(messageFrame))
                    .withDestinyChannel((byte) 2)
                    .withDestinyNode((byte) 1)
                    .withTagNumber(getNextSequenceNumber());
            final AtomicBoolean recieved = new AtomicBoolean(false);
            MePOSSendable sendable = new MePOSSendable(builder.constructed(), true,
                    GAFAMessage.SWITCHDATA, new MePOSSendable.ResponseCallback() {
                @Override
                public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason) {
                    recieved.set(false);
                    mLogger.trace("MePOS did not respond to the load image frame command");
                }
                @Override
                public void responseReceived(GAFAMessage message) {
                    recieved.set(true);
                    mLogger.trace("MePOS responded correctly to the load image frame command");
                }
            });
            mPort.write(sendable);
            try {
                sendable.blocking().join();
            } catch (Exception exception) {
                mLogger.debug("Exception while waiting for acknowledge");
            }
            finally {
                // Runs even when join throws. A missing acknowledge clears the flag, sends the
                // finish message and aborts, so no later frame is sent.
                if (!recieved.get()) {
                    PrinterQueue.IS_PRINTING = false;
                    sendMessageFinished();
                    throw new MePOSException("Exception while sending image frame information, acknowledge not received");
                }
            }
        }
        try {
            // Gives the printer one second after the last frame before the image counts as loaded
            // and the flag is cleared.
            Thread.sleep(1000);
        } catch (Exception e) {
            mLogger.debug("Exception while giving time for the upload");
        }
        PrinterQueue.IS_PRINTING = false;
        mLogger.info("Image loaded correctly");
        return true;
    }
    /**
     * validates if the printer is busy
     * @return true if busy, throws exception
     */
    boolean isPrinterBusy() throws Exception {
        // check if printer variable IS_PRINTING is true
        if (PrinterQueue.IS_PRINTING){
            return true;
        }
        // Generic connections report not busy unless the flag is set, and the printer is never
        // queried on them.
        if(mPort.getType() == MePOSConnectionType.GENERIC_USB || mPort.getType() == MePOSConnectionType.GENERIC_WIFI){
            // generic connections do not query whether the printer is ready
            return false;
        }
        // checks if printer responds to the query is printer ready
        MessageBuilder builder = new MessageBuilder(new SwitchDataMessage(new byte[]{}))
                .withDestinyChannel((byte) 2)
                .withDestinyNode((byte) 1)
                .withType(GAFAMessage.GETPCONTROL);
        final AtomicBoolean recieved = new AtomicBoolean(false);
        // Starts as true, so a reply that never reaches the status check still reports busy.
        final AtomicBoolean busy = new AtomicBoolean(true);
        MePOSSendable sendable = new MePOSSendable(builder.constructed(), true,
                GAFAMessage.GETPCONTROL, new MePOSSendable.ResponseCallback() {
            @Override
            public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason) {
                recieved.set(false);
                mLogger.trace("MePOS did not respond to the is printer busy command");
            }
            @Override
            public void responseReceived(GAFAMessage message) {
                recieved.set(true);
                // Reads bit 2 of byte 6 of the reply, where 1 means ready, so busy is false only
                // then. For example, byte 0x04 gives 1 (not busy) and 0x00 gives 0 (busy). The
                // reply must hold at least seven bytes.
                int printerStatus = (message.getMessageSpecificContent()[6] >> 2) & 1;
                busy.set(printerStatus != 1);
                mLogger.trace("MePOS responded correctly to the is printer busy command: " + (printerStatus != 1));
            }
        });
        mPort.write(sendable);
        try {
            sendable.blocking().join();
        } catch (Exception exception) {
            mLogger.error(String.format ("Operation failed. %s", exception.getMessage ()));
        }
        if (!recieved.get()) {
            throw new MePOSException("Is printer busy response not received.");
        }
        return busy.get();
    }

    /**
     * Prints the current printer configuration page
     */
    void printConfigPage() {
        try {
            sendToPrinterBuffer(new byte[]{0x1F,'t'},(byte) 2);
        }
        catch (Exception e) {
            mLogger.debug(String.format("Exception while sending the config receipt %s",e.getMessage()));
        }
        finally {
            sendMessageFinished();
            PrinterQueue.IS_PRINTING = false;
        }
        sendMessageFinished();
    }

    /**
     * Wrapper to notify the calling application in case of problems printing
     * @param meposPrinterCallback callback instance
     * @param exception during operation
     */
    void notifyPrinterError(MePOSPrinterCallback meposPrinterCallback, MePOSException exception){
        // Exceptions from the callback are swallowed so that a failing callback cannot end the
        // caller's loop.
        if(meposPrinterCallback == null){
            return;
        }
        try{
            meposPrinterCallback.onPrinterError(exception);
        }catch (Exception e){
            mLogger.debug("Exception on callback.notifyPrinterError method:" + e.toString());
        }
    }

    /**
     * Puts the data into the printer's buffer and sends it as a task
     * @param data2Print byte array to print
     * @param channel GAFA channel
     * @throws MePOSException when the printer does not acknowledge the task
     */
    private void sendToPrinterBuffer(byte[] data2Print, byte channel) throws MePOSException {
        // put throws BufferOverflowException if the data exceeds the space left in the 12000-byte
        // buffer. print splits its data into packets of at most 12000 bytes first.
        printBuffer.put(data2Print);
        // time to send
        if(printBuffer.position()>0){
            try{
                addTask(channel);
            }catch (Exception e){
                // throw the exception
                throw e;
            }
            finally {
                // The buffer is emptied and replaced after every send attempt, whether it succeeds
                // or fails, so data from a failed attempt is never resent.
                printBuffer.clear();
                printBuffer = ByteBuffer.allocate(MAX_PRINTER_BUFFER);
            }
        }
    }

    /**
     * Sends the content of the printer's buffer into the printer
     *
     * @throws MePOSException if the printer does not acknowledge the task
     */
    private void addTask(byte channel) throws MePOSException {
        byte[] b = copyBuffer(printBuffer);
        if (!instanceNeedEncoding()) {
            // Generic printers take the bytes as they are, and do not acknowledge them.
            mPort.write(b);
            return;
        }
        MessageBuilder builder = new MessageBuilder(new SwitchDataMessage(b))
                .withDestinyChannel(channel)
                .withDestinyNode((byte) 1)
                .withTagNumber(getNextSequenceNumber());
        final AtomicBoolean recieved = new AtomicBoolean(false);
        MePOSSendable sendable = new MePOSSendable(builder.constructed(), true,
                GAFAMessage.SWITCHDATA, new MePOSSendable.ResponseCallback() {
            @Override
            public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason) {
                recieved.set(false);
                mLogger.trace("MePOS did not respond to the add task to printer command");
            }
            @Override
            public void responseReceived(GAFAMessage message) {
                recieved.set(true);
                mLogger.trace("MePOS responded correctly to the add task to printer command");
            }
        });
        mPort.write(sendable);
        try {
            sendable.blocking().join();
        } catch (Exception exception) {
            mLogger.error(String.format ("Operation failed. %s", exception.getMessage ()));
        }
        // An exception from join is only logged. What throws is the missing acknowledge.
        if (!recieved.get()) {
            throw new MePOSException("Add task to printer acknowledge not received");
        }
        mLogger.trace("printer written " + b.length + " bytes.");
        printBuffer.position(0);
    }

    /**
     * Handles the copy of the byte buffer to an byte array
     * @param source byte buffer
     * @return byte[] containing the copy of the buffer content
     */
    private byte[] copyBuffer(ByteBuffer source){
        // Copies bytes 0 to position - 1 and leaves the position at the copied length. addTask
        // resets it to 0 afterwards.
        final byte b[] = new byte[source.position()];
        source.position(0);
        source.get(b, 0, b.length);
        return b;
    }

    /**
     * The current tag remains between 1 and 15
     * @return a int the between 1 and 15
     */
    private byte getNextSequenceNumber() {
        // Counts 1, 2, ..., 15 and then back to 1. After a reset, the first call returns 1.
        tagNumber ++;
        if(tagNumber > 15){
            tagNumber = 1;
        }
        return tagNumber;
    }
    /**
     * Reset the tagNumber to 0
     */
    private void resetTagNumber(){
        tagNumber = 0;
    }

    /**
     * Confirm the end of the message
     */
    private void sendMessageFinished() {
        // Only USB and Wi-Fi connections get this empty message. It is written without waiting for
        // an acknowledge.
        if(instanceNeedEncoding()){
            MessageBuilder messageBuilder = new MessageBuilder(new SwitchDataMessage(new byte[0]))
                    .withDestinyNode((byte) 1)
                    .withDestinyChannel((byte) 2);
            MePOSSendable sendable = new MePOSSendable(messageBuilder.constructed(), false,
                    GAFAMessage.SWITCHDATA, null);
            mPort.write(sendable);
        }
        mLogger.trace("Print thread finished");
    }

    /**
     * Wrapper to notify the calling application after the printing request
     * @param meposPrinterCallback callback instance
     */
    private void notifyPrinterStarted(MePOSPrinterCallback meposPrinterCallback){
        if(meposPrinterCallback == null){
            return;
        }
        try{
            meposPrinterCallback.onPrinterStarted(
                    mPort.getType(),
                    mPort.getConnectionIPAddress()
            );
        }catch (Exception e){
            mLogger.debug("Exception on callback.notifyPrinterStarted method:" + e.toString());
        }
    }

    /**
     * Wrapper to notify the calling application after the printing request
     * @param meposPrinterCallback callback instance
     */
    private void notifyPrinterCompleted(MePOSPrinterCallback meposPrinterCallback){
        if(meposPrinterCallback == null){
            return;
        }
        try{
            meposPrinterCallback.onPrinterCompleted(
                    mPort.getType(),
                    mPort.getConnectionIPAddress()
            );
        }catch (Exception e){
            mLogger.debug("Exception on callback.onPrinterCompleted method:" + e.toString());
        }
    }

    /**
     * Get the printer ID number
     * @return 0 if not able to receive the printer ID , any other is valid
     */
    int getPrinterId() {
        byte[] command = new byte[]{GS,'I',1};
        byte[] result;
        try {
            result = sendAndResponsePrinterCommand(command);
            // Any reply that is not exactly one byte is reported as 0, the same as a failure.
            if(result.length != 1){
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
        // The byte is signed, so reply values above 127 come back negative. For example, 0x90
        // returns -112.
        return result[0];
    }
    /**
     * Get the printer status byte
     * @return 0 if not able to receive the printer status , any other is valid
     */
    int getPrinterStatus() {
        byte[] command = new byte[]{GS,'r',1};
        byte[] result;
        try {
            result = sendAndResponsePrinterCommand(command);
            if(result.length != 1){
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
        return result[0];
    }

    /**
     * Handles the commands send and receive to the printer
     * @param commandToSend commands byte to send to the printer
     * @return Printer command response
     * @throws Exception any GAFA exception
     */
    private byte[] sendAndResponsePrinterCommand(byte[] commandToSend) throws Exception {
        // Each command restarts tagging, so it always carries tag 1.
        resetTagNumber();
        MessageBuilder builder = new MessageBuilder(new SwitchDataMessage(commandToSend))
                .withDestinyChannel((byte) 2)
                .withDestinyNode((byte) 1)
                .withTagNumber(getNextSequenceNumber());
        final AtomicBoolean recieved = new AtomicBoolean(false);
        final AtomicReference<SwitchDataMessage> result = new AtomicReference<>(null);
        MePOSSendable sendable = new MePOSSendable(builder.constructed(), true, true,
                GAFAMessage.SWITCHDATA, new MePOSSendable.ResponseCallback() {
            @Override
            public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason) {
                recieved.set(false);
                mLogger.trace("MePOS did not respond to the specific printer command");
            }
            @Override
            public void responseReceived(GAFAMessage message) {
                recieved.set(true);
                result.set(new SwitchDataMessage(message.getMessageSpecificContent()));
                mLogger.trace("MePOS responded correctly to specific printer command");
            }
        });
        mPort.write(sendable);
        try {
            sendable.blocking().join();
        } catch (Exception exception) {
            mLogger.error(String.format ("Operation failed. %s", exception.getMessage ()));
        }
        // The finish message goes out before the reply is checked, so it is sent on failure as
        // well.
        sendMessageFinished();
        if (!recieved.get()) {
            throw new MePOSException("Printer command reply not received.");
        }
        // A value is always present here, because received is set only together with result.
        return result.get().getMessageSpecificContent();
    }

    /**
     * Wrapper the byte array to a maximum packet size
     * @param msg byte array to redimension
     * @param packetSize to redimension the message
     * @return List<byte[]> list of the fixed size wrapper byte content
     */
    private List<byte[]> wrapContent(byte[] msg, int packetSize)
    {
        List<byte[]> contents = new ArrayList<>();
        // Splits the array into packetSize chunks, and the last chunk holds the remainder. For
        // example, 2500 bytes at 1024 give chunks of 1024, 1024 and 452, and 2048 bytes two chunks.
        for(int count=0;count*packetSize <msg.length;count++)
        {
            int expectedSize = ((count+1)*packetSize>msg.length)? (msg.length -(count*packetSize)) : packetSize;
            byte[] tmpmsg=new byte[expectedSize];
            System.arraycopy(msg,count*packetSize,tmpmsg,0,expectedSize);
            contents.add(tmpmsg);
        }
        return contents;
    }
    /**
     * Wrapper the byte array to a maximum packet size
     * @param msg byte array to redimension
     * @param packetSize to redimension the message
     * @return List<byte[]> list of the fixed size wrapper byte content
     */
    private List<byte[]> wrapContent(List<byte[]> msg, int packetSize)
    {
        List<byte[]> contents = new ArrayList<>();
        byte[] tmpmsg = new byte[packetSize];
        int index = 0;
        // Pieces are packed whole and in order, and a piece is never split across packets. For
        // example, pieces of 600, 300 and 200 bytes at 1024 give packets of 900 and 200, because
        // 900 + 200 > 1024.
        for(byte[] segment : msg){
            if((segment.length + index) <= packetSize){
                System.arraycopy(segment,0,tmpmsg, index ,segment.length);
                index += segment.length;
            }
            else{
                byte[] copy = new byte[index];
                System.arraycopy(tmpmsg,0,copy,0,index);
                contents.add(copy);
                // create a new message
                tmpmsg = new byte[packetSize];
                System.arraycopy(segment,0,tmpmsg, 0 ,segment.length);
                index = segment.length;
            }
        }
        if(index > 0){
            byte[] copy = new byte[index];
            System.arraycopy(tmpmsg,0,copy,0,index);
            contents.add(copy);
        }
        return contents;
    }

    /**
     * Request the printer ID to the printer
     */
    void requestPrinterID() {
        // The ID is cached, so the query and the configuration command go out only on the first
        // call. Generic connections never query, and printerID stays null there.
        if(printerID == null && instanceNeedEncoding()){
            int printerIDInt = getPrinterId();
            printerID = PrinterIDs.getForPrinterId(printerIDInt);
            mLogger.trace(String.format("Printer ID detected: %s (%s)",printerID.getPrinterID(),printerID.toString()));
            // send the GS 0x03 0x02 configuration command
            MessageBuilder messageBuilder = new MessageBuilder(
                    new SwitchDataMessage(new byte[]{GS,0x03,0x02}))
                    .withDestinyNode((byte) 1)
                    .withDestinyChannel((byte) 2);
            MePOSSendable sendable = new MePOSSendable(messageBuilder.constructed(), false,
                    GAFAMessage.SWITCHDATA, null);
            mPort.write(sendable);
        }
    }

    /**
     * Validates if the print needs to do any encoding or printer configuration operation
     * @return true if usb or wi-fi
     */
    private boolean instanceNeedEncoding(){
        return mPort.getType() == MePOSConnectionType.USB || mPort.getType() == MePOSConnectionType.WIFI;
    }
}
