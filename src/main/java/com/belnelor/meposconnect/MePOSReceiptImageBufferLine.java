package com.belnelor.meposconnect;

/**
 * A MePOSReceiptImageBufferLine defines an IMAGE BUFFER LINE in a MePOSReceipt.
 * When the receipt is printed, the image previously loaded into the printer is printed on this line.
 */
public class MePOSReceiptImageBufferLine extends MePOSReceiptLine {

    /**
     * No content is set. The line type alone marks where the image goes.
     */
    public MePOSReceiptImageBufferLine() {
        lineType = MePOSReceiptLineType.IMAGE_BUFFER;
    }
}
