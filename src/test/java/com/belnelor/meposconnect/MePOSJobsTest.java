package com.belnelor.meposconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnelor.meposconnect.connection.AbstractConnectionManager;
import com.belnelor.meposconnect.connection.MePOSConnectionFactory;
import com.belnelor.meposconnect.log.MePOSLogger;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.MePOSDeviceStandIn;

/**
 * One test a job, through MePOS as a caller uses it, against the device stand-in on 127.0.0.1.
 */
public class MePOSJobsTest {

    /**
     * Rebuilt before each test, so neither its events nor its drawer or I/O state carry over from
     * one test to the next.
     */
    private MePOSDeviceStandIn device;

    @Before
    public void startDevice() throws Exception {
        // The 1000 comes back as the serial number "7-1000", and
        // deviceErrorReachesTheErrorListener sets the false flag to true. Port 0 lets the system
        // pick a free port, which connect reads back through port().
        device = new MePOSDeviceStandIn(1000, false).start(0);
    }

    @After
    public void stopDevice() throws Exception {
        // Runs even when a test has already stopped the device itself.
        device.stop();
    }

    /**
     * Only sets the address and port on the new instance's manager. Because building a MePOS ends
     * the previous instance's communication, a second call in one test leaves the first instance
     * failing.
     */
    static MePOS connect(MePOSConnectionType type, MePOSDeviceStandIn device) {
        MePOS mePOS = new MePOS(type);
        mePOS.getConnectionManager().setConnectionIPAddress("127.0.0.1");
        mePOS.getConnectionManager().setConnectionPort(device.port());
        return mePOS;
    }

    /**
     * Each call builds a new instance, so connectionCheck and firmwareVersion get a fresh one
     * after stopping the device.
     */
    private MePOS wifi() {
        return connect(MePOSConnectionType.WIFI, device);
    }

    /**
     * Checks up to 100 times with 50 ms between checks, which is about five seconds, then asserts
     * the condition once more. A condition that never holds therefore fails as an assertion before
     * the test's own timeout.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Matches a whole recorded line, not a substring, so the expected text must run from the start
     * of a printed line to its end.
     */
    private boolean printed(String line) {
        return device.events().contains("printed: " + line);
    }

    /**
     * Counts live threads in the whole JVM by class-name suffix, so the print queue thread of any
     * still-live instance counts too.
     */
    private static long printingThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().endsWith("PrinterQueue$PrintingThread")).count();
    }

    /**
     * The TRACE logger records every message, which proves that printerBusy logged its call.
     * Returning false here shows the exchange with the device worked.
     */
    @Test(timeout = 20000)
    public void newInstanceEndsTheEarlierOnesCommunication() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        MePOS first = new MePOS(MePOSConnectionType.WIFI, MePOSLogger.LOG_LEVEL.LEVEL_TRACE,
                (level, message) -> logged.add(message));
        first.getConnectionManager().setConnectionIPAddress("127.0.0.1");
        first.getConnectionManager().setConnectionPort(device.port());
        assertFalse(first.printerBusy());
        assertTrue(logged.contains("Calling to method printerBusy"));

        // Builds a second instance and discards it; building it is all this step needs.
        wifi();
        // The earlier instance's messages now fail at once, and its print queue thread has ended.
        assertTrue(first.printerBusy());
        // The one thread left belongs to the newest instance.
        await(() -> printingThreads() == 1);

        // Instances built at once on two threads each find the one before them whole, and one stays live.
        ExecutorService builders = Executors.newFixedThreadPool(2);
        // 40 builds share 2 threads, so builds run side by side. each.get rethrows anything a
        // build threw, which fails the test.
        List<Future<MePOS>> built = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            built.add(builders.submit(() -> connect(MePOSConnectionType.WIFI, device)));
        }
        for (Future<MePOS> each : built) {
            each.get();
        }
        builders.shutdown();
        await(() -> printingThreads() == 1);
    }

    @Test(timeout = 30000)
    public void connectionCheck() throws Exception {
        // The instance is connected, yet the no-argument availability check is false while the
        // device is not on the port that availabilityOnTheDefaultPort uses.
        MePOS mePOS = wifi();
        assertTrue(mePOS.isMePOSConnected());
        assertFalse(MePOS.isMePOSAvailable());
        // The probe leaves the instance in use as it was.
        assertFalse(mePOS.printerBusy());
        // After the stop, a fresh instance finds nothing to connect to.
        device.stop();
        assertFalse(wifi().isMePOSConnected());
    }

    @Test(timeout = 30000)
    public void availabilityOnTheDefaultPort() throws Exception {
        MePOSDeviceStandIn onDefaultPort;
        try {
            // The argument-taking availability check finds a device on port 8080, so the device
            // must listen there.
            onDefaultPort = new MePOSDeviceStandIn(1000, false).start(8080);
        } catch (java.io.IOException e) {
            // An unusable port skips the test instead of failing it. The return is never reached
            // because assumeNoException throws, but the compiler needs it to treat onDefaultPort
            // as assigned below.
            org.junit.Assume.assumeNoException("port 8080 is taken", e);
            return;
        }
        try {
            assertTrue(MePOS.isMePOSAvailable("127.0.0.1"));
        } finally {
            onDefaultPort.stop();
        }
    }

    @Test(timeout = 20000)
    public void firmwareVersion() throws Exception {
        // The three labelled lines are built from the device's system information; startsWith
        // allows more text after them.
        assertTrue(wifi().getFWVersion().startsWith("FW Doc number: SIDN\nFW Article Code: STANDIN\nFW Revision: REV0001\n"));
        device.stop();
        try {
            wifi().getFWVersion();
            fail();
        } catch (MePOSException e) {
            // Unlike getSerialNumber, which returns null when the device is gone, this call
            // throws.
            assertEquals("System information not received.", e.getMessage());
        }
    }

    @Test(timeout = 20000)
    public void serialNumberChangesAndReadsBack() throws Exception {
        MePOS mePOS = wifi();
        // The text before the dash comes from the reply, and 1000 is the number given to the
        // device's constructor.
        assertEquals("7-1000", mePOS.getSerialNumber());
        mePOS.changeSerialNumber("4242");
        // The change returns before the device applies it, so the test waits for the device's
        // event before reading the serial back.
        await(() -> device.events().contains("serial number set to 4242"));
        assertEquals("7-4242", mePOS.getSerialNumber());
        device.stop();
        assertNull(mePOS.getSerialNumber());
    }

    @Test(timeout = 20000)
    public void cashDrawer() throws Exception {
        MePOS mePOS = wifi();
        // Opening returns true while the drawer is closed. A second plain open returns false once
        // the status reads opened. openCashDrawer(false) still returns true, and the device counts
        // a second opening.
        assertEquals(MePOS.CASH_DRAWER_STATUS_CLOSED, mePOS.cashDrawerStatus());
        assertTrue(mePOS.openCashDrawer());
        await(device::isDrawerOpen);
        assertEquals(MePOS.CASH_DRAWER_STATUS_OPENED, mePOS.cashDrawerStatus());
        assertFalse(mePOS.openCashDrawer());
        assertTrue(mePOS.openCashDrawer(false));
        await(() -> device.events().stream().filter("cash drawer opened"::equals).count() == 2);
    }

    @Test(timeout = 20000)
    public void radiosAndCosmeticButtonOnAndOff() throws Exception {
        MePOS mePOS = wifi();
        mePOS.enableWifi();
        // The calls used here show that bit 25 follows WiFi, bit 26 USB and bit 28 the cosmetic
        // button.
        await(() -> (device.ioValues() & (1 << 25)) != 0);
        mePOS.enableUSB();
        await(() -> (device.ioValues() & (1 << 26)) != 0);
        mePOS.disableUSB();
        await(() -> (device.ioValues() & (1 << 26)) == 0);
        // The button's field leaves the WiFi radio as it was.
        mePOS.enableCosmeticLEDButton();
        await(() -> (device.ioValues() & (1 << 28)) != 0);
        assertTrue((device.ioValues() & (1 << 25)) != 0);
        mePOS.disableCosmeticLEDButton();
        await(() -> (device.ioValues() & (1 << 28)) == 0);
        assertTrue((device.ioValues() & (1 << 25)) != 0);
        mePOS.disableWifi();
        await(() -> (device.ioValues() & (1 << 25)) == 0);
    }

    @Test(timeout = 20000)
    public void ledsRepeatedOverWifi() throws Exception {
        MePOS mePOS = wifi();
        // Index 1 writes the same bits (mask 0x0C) as setLedTwoCol, so indexes count from zero:
        // colour 2 shifted left 2 gives 0x08.
        assertEquals(0, mePOS.setDiagnosticLed(1, 2));
        await(() -> (device.ioValues() & 0x0C) == 0x08);
        // An exchange has run; the deprecated setters must still reach the device.
        assertEquals(0, mePOS.setLedOneCol(3));
        // LED one uses bits 0 and 1, so colour 3 gives 0x03. The next calls give 1 << 2 = 0x04 and
        // 2 << 4 = 0x20.
        await(() -> (device.ioValues() & 0x03) == 0x03);
        assertEquals(0, mePOS.setLedTwoCol(1));
        await(() -> (device.ioValues() & 0x0C) == 0x04);
        assertEquals(0, mePOS.setLedThreeCol(2));
        await(() -> (device.ioValues() & 0x30) == 0x20);
        assertEquals(0, mePOS.setCosmeticLedCol(5));
        // The cosmetic colour is checked only against the three bits under mask 0x700.
        await(() -> (device.ioValues() & 0x700) == 0x600);
    }

    /**
     * Records each callback as a string, in the order it arrives. The list allows the queue thread
     * to add entries while the test thread reads them.
     */
    private static class Callback implements MePOSPrinterCallback {
        /**
         * Entry order is checked below, so entries must never be reordered or removed except by
         * clear.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onPrinterStarted(MePOSConnectionType type, String ipAddress) {
            calls.add("started " + type + " " + ipAddress);
        }

        @Override
        public void onPrinterCompleted(MePOSConnectionType type, String ipAddress) {
            calls.add("completed " + type + " " + ipAddress);
        }

        @Override
        public void onPrinterError(MePOSException exception) {
            calls.add("error " + exception.getMessage());
        }
    }

    @Test(timeout = 20000)
    public void receiptPrintsFromTheQueue() throws Exception {
        MePOSReceipt receipt = new MePOSReceipt();
        receipt.setHeaderFeed(2);
        receipt.addLine(new MePOSReceiptTextLine("CAFE ON THE CORNER", MePOS.TEXT_STYLE_BOLD, MePOS.TEXT_SIZE_WIDE, MePOS.TEXT_POSITION_CENTER));
        receipt.addLine(new MePOSReceiptPriceLine("Tea", MePOS.TEXT_STYLE_NONE, "1.50", MePOS.TEXT_STYLE_NONE));
        receipt.addLine(new MePOSReceiptPriceLine("Scone", MePOS.TEXT_STYLE_NONE, "2.25", MePOS.TEXT_STYLE_NONE));
        receipt.addLine(new MePOSReceiptSingleCharLine('-'));
        receipt.addLine(new MePOSReceiptBarcodeLine(MePOS.BARCODE_TYPE_UPCA, MePOS.BARCODE_HRI_BELOW, 0.5, "01234567890"));
        receipt.addLine(new MePOSReceiptBarcodeLine(MePOS.BARCODE_TYPE_CODE39, MePOS.BARCODE_HRI_NONE, 0.5, "CODE39"));
        receipt.addLine(new MePOSReceiptBarcodeLine(MePOS.BARCODE_TYPE_PDF417, MePOS.BARCODE_HRI_NONE, 0.5, "PDF"));
        receipt.addLine(new MePOSReceiptFeedLine(3));
        receipt.setFooterFeed(4);
        receipt.setCutType(MePOS.CUT_TYPE_PARTIAL);
        receipt.setFeedAfterCut(5);
        Callback callback = new Callback();

        MePOS mePOS = wifi();
        // print returns 0 once the receipt is queued; the callbacks arrive later on the queue
        // thread.
        assertEquals(0, mePOS.print(receipt, callback));

        // The callbacks render as the connection type, then the address set in connect.
        String at = "WIFI 127.0.0.1";
        await(() -> callback.calls.size() == 2);
        assertEquals(List.of("started " + at, "completed " + at), callback.calls);
        // The receipt composes to over 255 bytes, so its frame takes a two-byte length.
        // The queue reports completion once the job's end is sent; the device prints on receiving it.
        await(() -> printed("PDF<00><1B>d<03><1B>d<04><1B>m<14><05>"));
        // The 48 columns are made of 3 letters, 41 spaces and 4 digits. The Scone line has 5
        // letters, 39 spaces and 4 digits, and the dash line has 48 dashes.
        assertTrue(printed("<1B>t<10>Tea<1B>t<00>" + " ".repeat(41) + "<1B>t<10>1.50<1B>t<00>"));
        assertTrue(printed("<1B>t<10>Scone<1B>t<00>" + " ".repeat(39) + "<1B>t<10>2.25<1B>t<00>"));
        assertTrue(printed("<1B>t<10>" + "-".repeat(48)));
        // The device breaks lines at 0x0A, which is also the PDF417 command byte on a MePOS printer.
        assertTrue(printed("<1B>t<00><1B>a1<1D>H<02><1D>hM<1D>k<00>01234567890<00><1B>a1<1D>H<00><1D>hM<1D>k<04>CODE39<00>"
                + "<1B>a1<1D>H<00><1D>hM<1D>k"));

        // A packet the printer refuses fails the print: the caller is told, and the queue prints it again.
        callback.calls.clear();
        // After the refusal the queue sends the job again, giving four callbacks. The second is
        // the error and the fourth is completion.
        device.refuseNextPrintData();
        mePOS.print(receipt, callback);
        await(() -> callback.calls.size() == 4);
        assertTrue(callback.calls.get(1).startsWith("error Unable to print receipt, will attemp to print again later"));
        assertEquals("completed " + at, callback.calls.get(3));
        // A second printed PDF line shows that the retried job reached the printer in full.
        await(() -> device.events().stream().filter(e -> e.startsWith("printed: PDF")).count() == 2);
    }

    @Test(timeout = 20000)
    public void imageLoadsAndPrints() throws Exception {
        MePOS mePOS = wifi();
        // A blank 200 by 40 RGB image is enough; the device records only its size.
        assertTrue(mePOS.loadImage(new BufferedImage(200, 40, BufferedImage.TYPE_INT_RGB)));
        MePOSReceipt receipt = new MePOSReceipt();
        receipt.addLine(new MePOSReceiptImageBufferLine());
        mePOS.print(receipt);
        await(() -> printed("<1B>d<00><1D>H<00><1B>d<00><1B>i"));
        assertTrue(device.events().contains("image loaded: 200x40"));
    }

    @Test(timeout = 20000)
    public void rawPrinting() throws Exception {
        MePOS mePOS = wifi();
        // The trailing newline ends the device's printed line, so the event reads "raw text".
        assertEquals(0, mePOS.printRAW("raw text\n"));
        await(() -> printed("raw text"));
        // Bytes outside printable text appear in events as two hex digits in angle brackets.
        assertEquals(0, mePOS.printBytes(new byte[]{'A', 0x1B, 'E', 1}));
        await(() -> printed("A<1B>E<01>"));
        assertEquals(0, mePOS.printBytes(new byte[]{'Z'}));
        await(() -> printed("Z"));

        // A generic instance on the same device gets plain print data, which the device records as
        // generic.
        MePOS generic = connect(MePOSConnectionType.GENERIC_WIFI, device);
        MePOSReceipt receipt = new MePOSReceipt();
        receipt.addLine(new MePOSReceiptPriceLine("Tea", MePOS.TEXT_STYLE_NONE, "1.50", MePOS.TEXT_STYLE_NONE));
        Callback callback = new Callback();
        generic.print(receipt, callback);
        await(() -> callback.calls.size() == 2);
        // A generic printer gets plain ESC/POS, 32 characters a line, and no frame.
        await(() -> printed("<1B>d<00><1B>t<10>Tea<1B>t<00>" + " ".repeat(25) + "<1B>t<10>1.50<1B>t<00>"));
        assertTrue(device.events().stream().anyMatch(e -> e.startsWith("generic printer data")));
    }

    @Test(timeout = 20000)
    public void serialDeviceReceivesRawData() throws Exception {
        // No await here: the event must already be recorded when serialRAW returns, and it goes to
        // the serial device, not the printer.
        assertEquals(0, wifi().serialRAW("weight?"));
        assertTrue(device.events().contains("serial device received: weight?"));
        assertFalse(device.events().stream().anyMatch(e -> e.contains("weight?") && e.startsWith("printed")));
    }

    @Test(timeout = 20000)
    public void printerState() throws Exception {
        MePOS mePOS = wifi();
        assertFalse(mePOS.printerBusy());
        // Both requests are answered before they return, so the events are asserted without
        // waiting.
        assertEquals(0, mePOS.requestPrinterId());
        assertEquals(0, mePOS.requestPrinterStatus());
        assertTrue(device.events().containsAll(List.of("printer id asked", "printer status asked")));
    }

    @Test(timeout = 20000)
    public void configurationPage() throws Exception {
        wifi().printConfigPage();
        await(() -> printed("<1F>t"));
    }

    @Test(timeout = 20000)
    public void replacedConnectionManagerCarriesTheCalls() throws Exception {
        // A second device with serial 2000, so replies can be told apart from the first device's.
        MePOSDeviceStandIn other = new MePOSDeviceStandIn(2000, false).start(0);
        try {
            MePOS mePOS = wifi();
            AbstractConnectionManager manager = MePOSConnectionFactory.getConnectionManagerInstance(MePOSConnectionType.WIFI,
                    new MePOSLogger());
            manager.setConnectionIPAddress("127.0.0.1");
            manager.setConnectionPort(other.port());
            // After the swap, both the serial query and the print go through the new manager.
            mePOS.setConnectionManager(manager);
            assertEquals("7-2000", mePOS.getSerialNumber());
            MePOSReceipt receipt = new MePOSReceipt();
            receipt.addLine(new MePOSReceiptTextLine("MOVED", MePOS.TEXT_STYLE_NONE, MePOS.TEXT_SIZE_NORMAL, MePOS.TEXT_POSITION_LEFT));
            mePOS.print(receipt);
            await(() -> other.events().stream().anyMatch(e -> e.contains("MOVED")));
            // The first device was never asked for a printer id, so printing did not go through
            // its old manager.
            assertFalse(device.events().stream().anyMatch(e -> e.startsWith("printer id asked")));
        } finally {
            other.stop();
        }
    }

    @Test(timeout = 20000)
    public void otaReset() throws Exception {
        wifi().sendOTAResetMessage();
        assertTrue(device.events().contains("OTA reset"));
    }

    @Test(timeout = 20000)
    public void deviceErrorReachesTheErrorListener() throws Exception {
        // The true flag makes every print fail with error 4.
        MePOSDeviceStandIn noPaper = new MePOSDeviceStandIn(1000, true).start(0);
        try {
            MePOS mePOS = connect(MePOSConnectionType.WIFI, noPaper);
            List<Integer> errors = new CopyOnWriteArrayList<>();
            mePOS.setMeListener(errors::add);
            // The listener has already received error 4 when printBytes returns its general error
            // code.
            assertEquals(MePOS.ERROR_CODE_GENERAL, mePOS.printBytes("text".getBytes()));
            assertEquals(List.of(4), errors);
            // The same error 4 comes back from a status request, and printerBusy reports true.
            assertEquals(4, mePOS.requestPrinterStatus());
            assertTrue(mePOS.printerBusy());
        } finally {
            noPaper.stop();
        }
    }

    @Test(timeout = 20000)
    public void drawerChangeReachesTheIOListener() throws Exception {
        MePOS mePOS = wifi();
        List<byte[]> states = new CopyOnWriteArrayList<>();
        // The listener receives the raw I/O state bytes.
        mePOS.setIoscListener(states::add);
        mePOS.openCashDrawer(false);
        await(device::isDrawerOpen);
        assertEquals(MePOS.CASH_DRAWER_STATUS_OPENED, mePOS.cashDrawerStatus());
        // Exactly one state change of 18 bytes arrives for one drawer opening, with 0x04 at index
        // 6.
        assertEquals(1, states.size());
        assertEquals(18, states.get(0).length);
        assertEquals(0x04, states.get(0)[6]);
    }

    @Test(timeout = 20000)
    public void logLinesBelowTheLevelStaySilent() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        // At INFO, the method-call lines are not logged, so the first getSerialNumber leaves the
        // list empty.
        MePOS mePOS = new MePOS(MePOSConnectionType.WIFI, MePOSLogger.LOG_LEVEL.LEVEL_INFO,
                (level, message) -> logged.add(level + " " + message));
        mePOS.getConnectionManager().setConnectionIPAddress("127.0.0.1");
        mePOS.getConnectionManager().setConnectionPort(device.port());
        mePOS.getSerialNumber();
        assertEquals(List.of(), logged);
        // Raising the level on the live instance takes effect for the next call; lines arrive
        // prefixed with the level's name.
        mePOS.setLoggingLevel(MePOSLogger.LOG_LEVEL.LEVEL_TRACE);
        mePOS.getSerialNumber();
        assertTrue(logged.contains("LEVEL_TRACE Calling to method getSerialNumber"));
    }

    @Test(timeout = 20000)
    public void genericInstancesRefuseDeviceCalls() throws Exception {
        MePOS generic = connect(MePOSConnectionType.GENERIC_WIFI, device);
        try {
            // Device-only calls on a generic instance fail in three ways: this one throws,
            // getSerialNumber returns fixed text, and the LED setters return the general error
            // code.
            generic.getFWVersion();
            fail();
        } catch (MePOSException e) {
            assertEquals("Method is only callable using a MePOS instance, not generic", e.getMessage());
        }
        assertEquals("NOT VALID ON GENERIC INSTANCES", generic.getSerialNumber());
        assertEquals(MePOS.ERROR_CODE_GENERAL, generic.setDiagnosticLed(0, 1));
        assertEquals(MePOS.ERROR_CODE_GENERAL, generic.setLedOneCol(1));
        assertEquals(MePOS.ERROR_CODE_GENERAL, generic.setCosmeticLedCol(1));
        // The device's only event is the one it records when it starts, so none of these calls
        // reached it.
        assertEquals(List.of("listening on 127.0.0.1:" + device.port()), device.events());
    }
}
