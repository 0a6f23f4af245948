package com.belnelor.meposconnect;

/**
 * A line of a MePOSReceipt. Its type tells the receipt composer which kind of line it is.
 */
public abstract class MePOSReceiptLine {

    protected MePOSReceiptLineType lineType;
}
