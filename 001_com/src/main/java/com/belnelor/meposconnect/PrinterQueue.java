package com.belnelor.meposconnect;

import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Both queues are static, so every PrinterQueue instance shares them. They stay index-aligned:
 * each add and each remove touches both queues together.
 */
class PrinterQueue implements Runnable {

    private static final Vector<MePOSReceipt> QUEUE = new Vector<>();
    private static final Vector<MePOSPrinterCallback> CALLBACK_QUEUE = new Vector<>();
    private MePOSPrinterController mePOSPrinterController;
    private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadScheduledExecutor();
    public static boolean IS_PRINTING = false;
    private static int numberOfRetries = 0;
    private static final int MAX_NUM_RETRIES = 30;
    private MePOSLogger logger = new MePOSLogger();

    PrinterQueue(MePOSPrinterController mePOSPrinterController) {
        this.mePOSPrinterController = mePOSPrinterController;
    }

    int addToQueue(MePOSReceipt receipt) {
        return addToQueue(receipt, null);
    }

    int addToQueue(MePOSReceipt receipt, MePOSPrinterCallback callback) {

        int status = 1;
        try {
            mePOSPrinterController.requestPrinterID();
            QUEUE.add(receipt);
            // A stub stands in for a missing callback so that both queues always keep the same
            // length.
            CALLBACK_QUEUE.add(callback != null ? callback : new StubPrinterCallback());
            logger.log("Adding a new receipt...");
            status = 0;
            // This runs on the caller's thread, and each call sends at most one receipt.
            run();
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        }
        return status;
    }


    @Override
    public void run() {
        try {
            if (QUEUE.size() > 0
                    && IS_PRINTING == false
                    && !mePOSPrinterController.isPrinterBusy()) {
                MePOSReceipt nextReceiptToPrint = QUEUE.remove(0);
                MePOSPrinterCallback callback = CALLBACK_QUEUE.remove(0);
                mePOSPrinterController.print(nextReceiptToPrint, callback);
                logger.log("Printer sent. Remaining receipts: " + QUEUE.size());
            }
            else
            {
                // This counts calls that could not print. After more than 30 of them, the head
                // receipt is dropped and its callback gets an error.
                numberOfRetries++;

                if (numberOfRetries > MAX_NUM_RETRIES)
                    sendPrinterError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendPrinterError();
        }
        if (QUEUE.size() > 0 ) {
            logger.log("Rescheduling printing of remaining receipts: " + QUEUE.size());
        }
    }

    /**
     * Removes the head receipt and its callback together to keep the queues aligned, and resets
     * the retry count.
     */
    private void sendPrinterError() {
        numberOfRetries = 0;
        QUEUE.remove(0);
        mePOSPrinterController.notifyPrinterError(CALLBACK_QUEUE.remove(0),
                new MePOSException("Printer is not responding."));
    }
}
