package com.belnelor.meposconnect;

import com.belnelor.meposconnect.log.MePOSLogger;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Turns a receipt into an ordered list of command and text chunks; list order is print order.
 */
class ReceiptComposer {

    private List<byte[]> byteArray;
    private PrinterIDs printerId;
    private MePOSConnectionType mePOSConnectionType;
    private PrinterConfiguration printerConfiguration;
    static final char ESC_CHAR = 0x1B;
    private static final char GS = 0x1D; // Group separator command
    private static final byte[] MULTI_LINE_FEED = new byte[]{0x1B, 0x64};
    private static final byte[] SET_CODE_PAGE_DEFAULT = new byte[]{0x1B, 0x74, 0x00};
    private static final byte[] SET_SIZE_NORMAL = new byte[]{0x1D, 0x21, 0x00};
    private static final byte[] SET_SIZE_WIDE = new byte[]{0x1D, 0x21, 0x10};
    private static final byte[] SET_BOLD = new byte[]{0x1B, 0x45, 0x01};
    private static final byte[] CANCEL_BOLD = new byte[]{0x1B, 0x45, 0x00};
    private static final byte[] SET_ITALIC = new byte[]{0x1B, 0x49, 0x01};
    private static final byte[] CANCEL_ITALIC = new byte[]{0x1B, 0x49, 0x00};
    private static final byte[] SET_UNDERLINED = new byte[]{0x1B, 0x2D, 0x01};
    private static final byte[] CANCEL_UNDERLINED = new byte[]{0x1B, 0x2D, 0x00};
    private static final byte[] SET_INVERSE = new byte[]{0x1D, 0x42, 0x01};
    private static final byte[] CANCEL_INVERSE = new byte[]{0x1D, 0x42, 0x00};
    private static final byte[] PERFORM_PARTIAL_KNIFE_CUT = new byte[]{0x1B, 0x6D};
    private static final byte[] PERFORM_FULL_KNIFE_CUT = new byte[]{0x1B, 0x69};
    private static final byte[] JUSTIFY_LEFT = new byte[]{0x1B, 0x61, 0x30};
    private static final byte[] JUSTIFY_CENTER = new byte[]{0x1B, 0x61, 0x31};
    private static final byte[] JUSTIFY_RIGHT = new byte[]{0x1B, 0x61, 0x32};
    private static final int HEIGHT_RATIO = 154;
    private static final String CHARSET_ISO_8859_1 = "ISO-8859-1";
    private MePOSLogger logger;

    ReceiptComposer(MePOSLogger logger) {
        this.logger = logger;
        this.printerId = PrinterIDs.COGNITIVE;
        mePOSConnectionType = MePOSConnectionType.USB;
    }

    ReceiptComposer withPrinterId(PrinterIDs ID) {
        if (ID != null)
            this.printerId = ID;
        return this;
    }


    ReceiptComposer withMePOSConnectionType(MePOSConnectionType mePOSConnectionType) {
        this.mePOSConnectionType = mePOSConnectionType;
        return this;
    }


    /**
     * Generic connection types always use the GENERIC configuration and ignore printerId. Each
     * call replaces byteArray. The bare footer byte is the count argument of the MULTI_LINE_FEED
     * added just before it, so those two adds must stay adjacent.
     */
    List<byte[]> compose(MePOSReceipt receipt) {
        if (mePOSConnectionType == MePOSConnectionType.GENERIC_USB || mePOSConnectionType == MePOSConnectionType.GENERIC_WIFI)
            printerConfiguration = new PrinterConfiguration(PrinterIDs.GENERIC);
        else
            printerConfiguration = new PrinterConfiguration(printerId);

        byteArray = new ArrayList<>();
        byteArray.add(addHeader(receipt.getHeaderFeed()));

        // add receipt lines
        List<MePOSReceiptLine> lines = receipt.getLines();
        for (MePOSReceiptLine line : lines) {

            // Each cast relies on lineType matching the line's class. Types not listed here add
            // nothing.
            switch (line.lineType) {
                case TEXT:
                    composeTextLine((MePOSReceiptTextLine) line);
                    break;
                case PRICE:
                    composePriceLine((MePOSReceiptPriceLine) line);
                    break;
                case SINGLE_CHAR:
                    printSingleCharLine((MePOSReceiptSingleCharLine) line);
                    break;
                case BARCODE:
                    printBarcode((MePOSReceiptBarcodeLine) line);
                    break;
                case FEED:
                    printFeedLines((MePOSReceiptFeedLine) line);
                    break;
                case IMAGE_BUFFER:
                    printImageBuffer();
                    break;
            }
        }

        // add a series of empty lines to give space for cutting
        byteArray.add(MULTI_LINE_FEED);

        // add footer command
        byteArray.add(new byte[]{(byte) receipt.getFooterFeed()});

        // add cut command
        if (receipt.getCutType() == 0) {
            // Cut type 0 gives a full cut, and any other value gives a partial cut.
            byteArray.add(PERFORM_FULL_KNIFE_CUT);
        } else {
            byteArray.add(PERFORM_PARTIAL_KNIFE_CUT);
        }

        if (receipt.getFeedAfterCut() > 0) {
            // Only the low 8 bits of the count are sent; for example, 300 goes out as 44.
            byteArray.add(new byte[]{0x14, (byte) receipt.getFeedAfterCut()});
        }

        return byteArray;
    }

    /**
     * The bytes that load the image into the printer's image buffer: ESC followed by the image as
     * a monochrome BMP file. A MePOSReceiptImageBufferLine prints it. Null when the image cannot
     * be written.
     */
    byte[] composeLoadImage(BufferedImage image) {
        BufferedImage monochrome = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D graphics = monochrome.createGraphics();
        graphics.drawImage(image, 0, 0, Color.WHITE, null);
        graphics.dispose();

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(ESC_CHAR);
        try {
            if (!ImageIO.write(monochrome, "bmp", buffer)) {
                logger.error("No writer for a monochrome BMP image");
                return null;
            }
        } catch (IOException e) {
            logger.error("Unable to write the image. " + e.getMessage());
            return null;
        }
        return buffer.toByteArray();
    }

    /**
     * Padding uses the raw text lengths, because escape bytes take no columns. With 32 columns,
     * "Tea" and "1.50" get 25 spaces. If the texts are longer than the width, no spaces are added.
     */
    private void composePriceLine(MePOSReceiptPriceLine line) {
        String lineStr = "";

        // add left text
        if (line.leftText.length() > 0) {
            lineStr += addTextFlags(line.leftStyle);
            lineStr += addText(line.leftText);
            lineStr += cancelTextFlags(line.leftStyle);
        }

        // calculate the no of spaces
        int noOfSpaces = printerConfiguration.receiptCols - line.leftText.length()
                - line.rightText.length();

        // add to the string right number of spaces
        for (int i = 0; i < noOfSpaces; i++) {
            lineStr += " ";
        }

        // add right text
        if (line.rightText.length() > 0) {
            lineStr += addTextFlags(line.rightStyle);
            lineStr += addText(line.rightText);
            lineStr += cancelTextFlags(line.rightStyle);
        }

        lineStr += "\n";

        try {
            // ISO-8859-1 writes each char below 256 as one byte, so the euro remapped to 0x80
            // stays one byte. Other chars become '?'. If this throws, the line is only logged and
            // left out.
            byteArray.add(lineStr.getBytes(CHARSET_ISO_8859_1));
        } catch (Exception e) {
            logger.log(e.getMessage());
        }
    }

    private void composeTextLine(MePOSReceiptTextLine line) {
        String lineStr = "";

        // add justified and styled text
        if (line.text.length() > 0) {
            // Justification and size are sent only with non-empty text, so an empty line is just a
            // newline.
            lineStr += addJustification(line.position);
            lineStr += addTextFlags(line.style);
            lineStr += addTextSize(line.size);
            lineStr += addText(line.text);
            lineStr += cancelTextFlags(line.style);
        }

        lineStr += "\n";

        try {
            byteArray.add(lineStr.getBytes(CHARSET_ISO_8859_1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printImageBuffer() {

        byte[] imageBufferRequest = new byte[]{GS, 0x48, 0x00};

        // add image buffer request
        byteArray.add(imageBufferRequest);
    }

    private void printSingleCharLine(MePOSReceiptSingleCharLine line) {
        String lineStr = "";

        // if the character is not valid, return
        if (line.chr == 0x00)
            return;

        // repeat the character over the full receipt width
        for (int i = 0; i < printerConfiguration.receiptCols; i++) {
            lineStr += line.chr;
        }

        // add line feed
        lineStr += "\n";

        try {
            String charText = addText(lineStr);
            byteArray.add(charText.getBytes(CHARSET_ISO_8859_1));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void printBarcode(MePOSReceiptBarcodeLine line) {
        // if there is no data, we don't need to print anything
        if (line.data.equals(""))
            return;

        // switch to center justification
        byteArray.add(JUSTIFY_CENTER);

        // binary structure: GS H SII
        // GS = \x1D
        // H = \x48
        // SII = print position of the human readable characters below the
        // barcode(see table below)
        // NUL = 0x00 - no printing
        // STX = 0x02 - print below the barcode
        byte[] hriConfiguration = new byte[]{GS, 0x48, (byte) line.hri};
        // line.hri is sent as-is as the third byte.
        byteArray.add(hriConfiguration);

        // GS h = choose barcode height
        byte[] heightConfiguration = new byte[]{GS, 'h', calculateHeightData(line.height)};
        byteArray.add(heightConfiguration);

        byte[] upc = new byte[]{GS, 0x6B, 0x00};

        byte[] code = new byte[]{GS, 0x6B, 0x04};

        // enable barcode print
        // binary structure: GS K SII DATA NUL
        // GS = \x1D
        // K = \x6B
        // SII = print position of the human readable characters below the
        // barcode(see table below)
        // DATA = the data to print
        // NUL = 0x00 - not needed in case of UPC

        switch (line.type) {
            // Type 0 and type 1 differ only in the third command byte. Any other type value emits
            // the settings and the trailing zero byte but no data.
            case 0:
                byteArray.add(upc);
                // getBytes() here uses the platform default charset, unlike the text lines.
                byteArray.add(line.data.getBytes());
                break;
            case 1:
                byteArray.add(code);
                byteArray.add(line.data.getBytes());
                break;
            case 2:
                calculatePDFBytes(line.data.getBytes());
                break;
        }
        // A single zero byte is appended after every barcode type.
        byteArray.add(new byte[1]);
    }

    private void printFeedLines(MePOSReceiptFeedLine line) {
        // we don't need to print anything if the number of lines to feed is 0
        if (line.lines == 0)
            return;

        // add multiline feed command
        byteArray.add(MULTI_LINE_FEED);

        // add the number of lines to print
        byteArray.add(new byte[]{(byte) line.lines});
    }

    /**
     * Bits: 1 bold, 2 italic, 4 underline, 8 inverse. cancelTextFlags must test the same bits so
     * every style that is set also gets reset.
     */
    private String addTextFlags(int lineStyle) {
        String flags = "";
        if ((lineStyle & 1) == 1) {
            flags += new String(SET_BOLD);
        }
        if ((lineStyle & 2) == 2) {
            flags += new String(SET_ITALIC);
        }
        if ((lineStyle & 4) == 4) {
            flags += new String(SET_UNDERLINED);
        }
        if ((lineStyle & 8) == 8) {
            flags += new String(SET_INVERSE);
        }

        return flags;
    }

    private String cancelTextFlags(int lineStyle) {
        String flags = "";
        if ((lineStyle & 1) == 1) {
            flags += new String(CANCEL_BOLD);
        }
        if ((lineStyle & 2) == 2) {
            flags += new String(CANCEL_ITALIC);
        }
        if ((lineStyle & 4) == 4) {
            flags += new String(CANCEL_UNDERLINED);
        }
        if ((lineStyle & 8) == 8) {
            flags += new String(CANCEL_INVERSE);
        }

        return flags;
    }

    /**
     * Left is always sent first, so 0 means left. Bit 1 appends center and bit 2 appends right. A
     * value of 3 sends both, in that order.
     */
    private String addJustification(int justification) {
        String justify = new String(JUSTIFY_LEFT);

        if ((justification & 1) == 1) {
            justify += new String(JUSTIFY_CENTER);
        }
        if ((justification & 2) == 2) {
            justify += new String(JUSTIFY_RIGHT);
        }

        return justify;

    }

    /**
     * A normal-size reset comes first, so size never carries over from an earlier line.
     */
    private String addTextSize(int size) {
        String flags = new String(SET_SIZE_NORMAL);

        if ((size & 1) == 1) {
            flags += new String(SET_SIZE_WIDE);
        }

        return flags;
    }

    private byte[] addHeader(int headerFeed) {
        byte[] header = new byte[3];
        header[0] = MULTI_LINE_FEED[0];
        header[1] = MULTI_LINE_FEED[1];
        header[2] = (byte) headerFeed;
        return header;
    }

    /**
     * The text is wrapped in the configured code page switch, and the default code page is
     * restored afterwards so the switch does not carry into the next chunk.
     */
    private String addText(String text) {
        String textOutput = new String(printerConfiguration.codePage1252);
        String textRemaped = remapString(text);
        try {
            textOutput += textRemaped;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // set back the default page settings
        textOutput += new String(SET_CODE_PAGE_DEFAULT);
        return textOutput;
    }

    private String remapString(String incomingString) {
        StringBuilder outString = new StringBuilder();
        for (int i = 0; i < incomingString.length(); i++) {

            char charPos = incomingString.charAt(i);

            // map the euro sign to its code page 1252 position
            if (charPos == 0x20AC) {
                charPos = 0x80;
            }

            outString.append(charPos);
        }
        return outString.toString();
    }

    private byte calculateHeightData(double height) {

        // calculate the height data byte
        int heightData = (int) (height * HEIGHT_RATIO);

        return (byte) heightData;
    }

    private void calculatePDFBytes(byte[] data) {
        int p;

        // A COGNITIVE printer on USB or WIFI takes a single command followed by the raw data. All
        // other setups get a length-prefixed header, the data and a fixed footer.
        if (printerId == PrinterIDs.COGNITIVE && isMePOSInstance()) {
            byteArray.add(new byte[]{GS, 0x6B, 0x0A});
            byteArray.add(data);
        } else {
            // The length counts the data plus the three bytes after pH. For example, 300 data
            // bytes give p = 303, so pL = 0x2F and pH = 0x01.
            p = data.length + 3;

            byte pL = (byte) (p & 0xFF);
            byte pH = (byte) ((p >> 8) & 0xFF);
            // header
            byte[] pdfHeader = {
                    0x1D, // command byte
                    0x28, // command byte
                    0x6B, // command byte
                    pL,
                    pH,
                    0x30, // command byte
                    0x50, // command byte
                    0x30};
            byteArray.add(pdfHeader);

            byteArray.add(data);

            // footer
            byte[] pdfFooter = {
                    0x1D, // command byte
                    0x28, // command byte
                    0x6B, // command byte
                    0x03, // pL
                    0x00, // pH
                    0x30, // command byte
                    0x51, // command byte
                    0x30};
            byteArray.add(pdfFooter);
        }
    }

    /**
     * GENERIC_USB and GENERIC_WIFI do not count here.
     */
    private boolean isMePOSInstance() {
        return mePOSConnectionType == MePOSConnectionType.USB || mePOSConnectionType == MePOSConnectionType.WIFI;
    }
}
