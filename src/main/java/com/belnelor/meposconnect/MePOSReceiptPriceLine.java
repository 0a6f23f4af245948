package com.belnelor.meposconnect;

/**
 * A PRICE LINE: a text at the left and one at the right of the line, each with a MePOS.TEXT_STYLE_*
 * style.
 */
public class MePOSReceiptPriceLine extends MePOSReceiptLine {

    final String leftText;
    final int leftStyle;
    final String rightText;
    final int rightStyle;

    public MePOSReceiptPriceLine(String leftText, int leftStyle, String rightText, int rightStyle) {
        lineType = MePOSReceiptLineType.PRICE;
        this.leftText = leftText;
        this.leftStyle = leftStyle;
        this.rightText = rightText;
        this.rightStyle = rightStyle;
    }
}
