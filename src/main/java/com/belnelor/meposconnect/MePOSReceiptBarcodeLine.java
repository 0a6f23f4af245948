package com.belnelor.meposconnect;

/**
 * A BARCODE LINE: the data as a MePOS.BARCODE_TYPE_* barcode, its text placed as
 * MePOS.BARCODE_HRI_*, and its height.
 */
public class MePOSReceiptBarcodeLine extends MePOSReceiptLine {

    final int type;
    final int hri;
    final double height;
    final String data;

    public MePOSReceiptBarcodeLine(int type, int hri, double height, String data) {
        lineType = MePOSReceiptLineType.BARCODE;
        this.type = type;
        this.hri = hri;
        this.height = height;
        this.data = data;
    }
}
