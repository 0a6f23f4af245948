package com.belnelor.meposconnect;

/**
 * The kinds of line a MePOSReceipt holds.
 */
public enum MePOSReceiptLineType {
    TEXT,
    PRICE,
    SINGLE_CHAR,
    BARCODE,
    FEED,
    IMAGE_BUFFER
}
