package com.belnelor.meposconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnelor.meposconnect.log.MePOSLogger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The rules by which ReceiptComposer turns a receipt into printer commands.
 */
public class ReceiptComposerTest {

    private static String compose(MePOSConnectionType type, MePOSReceiptLine line) throws Exception {
        MePOSReceipt receipt = new MePOSReceipt();
        receipt.addLine(line);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : new ReceiptComposer(new MePOSLogger()).withPrinterId(PrinterIDs.COGNITIVE)
                .withMePOSConnectionType(type).compose(receipt)) {
            out.write(chunk);
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Strips the header feed and the footer feed and cut that every receipt carries. */
    private static String body(MePOSConnectionType type, MePOSReceiptLine line) throws Exception {
        String all = compose(type, line);
        assertTrue(all.startsWith("\u001bd\u0000") && all.endsWith("\u001bd\u0000\u001bi"));
        return all.substring(3, all.length() - 5);
    }

    private static final String CP1252 = "\u001bt\u0010";
    private static final String CP_DEFAULT = "\u001bt\u0000";

    @Test
    public void priceLinePadsToTheReceiptWidth() throws Exception {
        assertEquals(CP1252 + "Tea" + CP_DEFAULT + " ".repeat(41) + CP1252 + "1.50" + CP_DEFAULT + "\n",
                body(MePOSConnectionType.WIFI, new MePOSReceiptPriceLine("Tea", 0, "1.50", 0)));
        assertEquals(CP1252 + "Tea" + CP_DEFAULT + " ".repeat(25) + CP1252 + "1.50" + CP_DEFAULT + "\n",
                body(MePOSConnectionType.GENERIC_WIFI, new MePOSReceiptPriceLine("Tea", 0, "1.50", 0)));
        String longLeft = "x".repeat(47);
        assertEquals(CP1252 + longLeft + CP_DEFAULT + CP1252 + "9.99" + CP_DEFAULT + "\n",
                body(MePOSConnectionType.USB, new MePOSReceiptPriceLine(longLeft, 0, "9.99", 0)));
    }

    @Test
    public void textStylesAreSetThenCancelled() throws Exception {
        String line = body(MePOSConnectionType.WIFI, new MePOSReceiptTextLine("Hi \u20ac", MePOS.TEXT_STYLE_BOLD
                | MePOS.TEXT_STYLE_UNDERLINED | MePOS.TEXT_STYLE_INVERSE, MePOS.TEXT_SIZE_WIDE, MePOS.TEXT_POSITION_RIGHT));
        assertEquals("\u001ba0\u001ba2" + "\u001bE\u0001\u001b-\u0001\u001dB\u0001" + "\u001d!\u0000\u001d!\u0010"
                + CP1252 + "Hi \u0080" + CP_DEFAULT + "\u001bE\u0000\u001b-\u0000\u001dB\u0000\n", line);
        assertEquals("\n", body(MePOSConnectionType.WIFI, new MePOSReceiptTextLine("", MePOS.TEXT_STYLE_BOLD, 0, 0)));
    }

    @Test
    public void barcodeCommands() throws Exception {
        String settings = "\u001ba1\u001dH\u0002\u001dhM";
        assertEquals(settings + "\u001dk\u0000" + "012345678905" + "\u0000", body(MePOSConnectionType.WIFI,
                new MePOSReceiptBarcodeLine(MePOS.BARCODE_TYPE_UPCA, MePOS.BARCODE_HRI_BELOW, 0.5, "012345678905")));
        assertEquals(settings + "\u001dk\u0004" + "ABC" + "\u0000", body(MePOSConnectionType.WIFI,
                new MePOSReceiptBarcodeLine(MePOS.BARCODE_TYPE_CODE39, MePOS.BARCODE_HRI_BELOW, 0.5, "ABC")));
        assertEquals("", body(MePOSConnectionType.WIFI,
                new MePOSReceiptBarcodeLine(MePOS.BARCODE_TYPE_CODE39, MePOS.BARCODE_HRI_BELOW, 0.5, "")));
    }

    @Test
    public void pdf417DependsOnTheInstance() throws Exception {
        MePOSReceiptBarcodeLine line = new MePOSReceiptBarcodeLine(MePOS.BARCODE_TYPE_PDF417, MePOS.BARCODE_HRI_NONE, 1, "DATA");
        String settings = "\u001ba1\u001dH\u0000\u001dh\u009a";
        assertEquals(settings + "\u001dk\nDATA\u0000", body(MePOSConnectionType.USB, line));
        assertEquals(settings + "\u001d(k\u0007\u00000P0" + "DATA" + "\u001d(k\u0003\u00000Q0" + "\u0000",
                body(MePOSConnectionType.GENERIC_USB, line));
    }

    @Test
    public void feedsAndCut() throws Exception {
        MePOSReceipt receipt = new MePOSReceipt();
        receipt.setHeaderFeed(2);
        receipt.addLine(new MePOSReceiptFeedLine(3));
        receipt.addLine(new MePOSReceiptFeedLine(0));
        receipt.addLine(new MePOSReceiptSingleCharLine('='));
        receipt.setFooterFeed(4);
        receipt.setCutType(MePOS.CUT_TYPE_PARTIAL);
        receipt.setFeedAfterCut(6);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : new ReceiptComposer(new MePOSLogger()).withMePOSConnectionType(MePOSConnectionType.GENERIC_WIFI)
                .compose(receipt)) {
            out.write(chunk);
        }
        assertEquals("\u001bd\u0002" + "\u001bd\u0003" + CP1252 + "=".repeat(32) + "\n" + CP_DEFAULT
                + "\u001bd\u0004" + "\u001bm" + "\u0014\u0006", new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
    }
}
