package com.belnelor.meposconnect;

/**
 * A SINGLE CHAR LINE: the character repeated over the width of the receipt.
 */
public class MePOSReceiptSingleCharLine extends MePOSReceiptLine {

    final char chr;

    public MePOSReceiptSingleCharLine(char chr) {
        lineType = MePOSReceiptLineType.SINGLE_CHAR;
        this.chr = chr;
    }
}
