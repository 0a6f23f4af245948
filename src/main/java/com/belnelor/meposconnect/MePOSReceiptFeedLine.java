package com.belnelor.meposconnect;

/**
 * A FEED LINE: the number of empty lines to feed.
 */
public class MePOSReceiptFeedLine extends MePOSReceiptLine {

    final int lines;

    public MePOSReceiptFeedLine(int lines) {
        lineType = MePOSReceiptLineType.FEED;
        this.lines = lines;
    }
}
