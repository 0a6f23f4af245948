package com.belnelor.meposconnect;

import java.util.ArrayList;
import java.util.List;

/**
 * A receipt to print: its lines in print order, the lines fed before and after them, the cut
 * (MePOS.CUT_TYPE_FULL or CUT_TYPE_PARTIAL) and the lines fed after the cut.
 */
public class MePOSReceipt {

    private final List<MePOSReceiptLine> lines = new ArrayList<>();
    private int headerFeed;
    private int footerFeed;
    private int cutType;
    private int feedAfterCut;

    public MePOSReceipt() {
    }

    public void addLine(MePOSReceiptLine line) {
        lines.add(line);
    }

    public List<MePOSReceiptLine> getLines() {
        return lines;
    }

    public int getHeaderFeed() {
        return headerFeed;
    }

    public void setHeaderFeed(int headerFeed) {
        this.headerFeed = headerFeed;
    }

    public int getFooterFeed() {
        return footerFeed;
    }

    public void setFooterFeed(int footerFeed) {
        this.footerFeed = footerFeed;
    }

    public int getCutType() {
        return cutType;
    }

    public void setCutType(int cutType) {
        this.cutType = cutType;
    }

    public int getFeedAfterCut() {
        return feedAfterCut;
    }

    public void setFeedAfterCut(int feedAfterCut) {
        this.feedAfterCut = feedAfterCut;
    }
}
