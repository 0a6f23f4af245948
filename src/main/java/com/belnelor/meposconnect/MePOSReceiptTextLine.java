package com.belnelor.meposconnect;

/**
 * A TEXT LINE: the text with a MePOS.TEXT_STYLE_* style (styles can be ORed), a MePOS.TEXT_SIZE_*
 * size and a MePOS.TEXT_POSITION_* position.
 */
public class MePOSReceiptTextLine extends MePOSReceiptLine {

    final String text;
    final int style;
    final int size;
    final int position;

    public MePOSReceiptTextLine(String text, int style, int size, int position) {
        lineType = MePOSReceiptLineType.TEXT;
        this.text = text;
        this.style = style;
        this.size = size;
        this.position = position;
    }
}
