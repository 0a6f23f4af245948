/*
 * Holds receipts and their callbacks in two parallel lists and drains them on one background
 * daemon thread, which prints the head receipt through the current printer controller. Every 200
 * ms the thread reads the head under the lock and leaves it queued until print returns normally or
 * the retry count passes its limit. A busy printer and a thrown exception both count as a retry
 * and report an error to that receipt's callback. The static IS_PRINTING flag is shared with the
 * controller, which sets and clears it around its sends.
 */
package com.belnelor.meposconnect;

import com.belnelor.meposconnect.log.MePOSLogger;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * receive receipts and send them to the MePOSPrinterController so they can be printed
 */
class PrinterQueue {
    private Thread managePrinting;
    /**
     * Volatile so that the printing thread sees a controller swapped in by setPrinterController on
     * its next pass of the loop.
     */
    private volatile MePOSPrinterController mePOSPrinterController;
    private MePOSLogger mlogger;
    /**
     * Entry i of QUEUE belongs with entry i of CALLBACK_QUEUE; this pairing holds because both
     * lists are added to and removed from together inside the same locked block.
     */
    private static final List<MePOSReceipt> QUEUE = new LinkedList<>();
    private static final List<MePOSPrinterCallback> CALLBACK_QUEUE = new LinkedList<>();
    private Lock printQueueLock= new ReentrantLock();
    static boolean IS_PRINTING = false;
    /**
     * Counts consecutive failed attempts on the current head receipt and is reset to 0 after a
     * success or a discard. Because the check is "> MAX_NUM_RETRIES", the 31st consecutive failure
     * discards the receipt, after about 30 sleeps of 200 ms plus the time each attempt takes.
     */
    private static int numberOfRetries = 0;
    private static final int MAX_NUM_RETRIES= 30;

    PrinterQueue(MePOSPrinterController mePOSPrinterController, MePOSLogger mePOSLogger){
        this.mePOSPrinterController = mePOSPrinterController;
        this.mlogger = mePOSLogger;
        // The thread starts inside the constructor, so the controller passed in must already be
        // usable when the object is built.
        managePrinting = new PrintingThread();
        managePrinting.start();
    }

    /**
     * Receipts from now on go to this printer controller.
     */
    void setPrinterController(MePOSPrinterController mePOSPrinterController){
        this.mePOSPrinterController = mePOSPrinterController;
    }

    /*
     * @return int 0 if success , 1 if an exception is thrown
     */
    int addToQueue(MePOSReceipt meposReceipt){
        return addToQueue(meposReceipt,null);
    }
    /*
     * @return int 0 if success , 1 if an exception is thrown
     */
    int addToQueue(MePOSReceipt meposReceipt, MePOSPrinterCallback meposPrinterCallback){
        int resultCode;
        try {
            mePOSPrinterController.getLogger().trace("Adding a new receipt...");
            // The printer ID is requested on the caller's thread before enqueueing; any exception
            // here or while adding makes the method return 1.
            mePOSPrinterController.requestPrinterID();
            try {
                printQueueLock.lock();
                QUEUE.add(meposReceipt);
                // A null callback is replaced by a stub, so every queued entry has a non-null
                // callback for the printing thread to notify.
                CALLBACK_QUEUE.add((meposPrinterCallback == null)?
                        new StubPrinterCallback():meposPrinterCallback);
            } finally {
                printQueueLock.unlock();
            }
            resultCode = 0;
        }
        catch (Exception e) {
            mlogger.debug("Exception while adding a recipt on the queue: " + e.toString());
            resultCode = 1;
        }
        return resultCode;
    }
    /**
     * Drops the head of both lists together; it is called only by the printing thread, after that
     * head has been handled or given up on.
     */
    private void remove(){
        try {
            printQueueLock.lock();
            QUEUE.remove(0);
            CALLBACK_QUEUE.remove(0);
        } finally {
            printQueueLock.unlock();
        }
    }
    private class PrintingThread extends Thread {
        public PrintingThread() {
            // Set this thread to daemon so it will not stop the application from ending
            setDaemon(true);
        }

        @Override
        public void run() {
            int qsize;
            // Ends when the communication is terminated, as a newer MePOS instance does.
            while (!mePOSPrinterController.isCommunicationTerminated()) {
                qsize = 0;
                try {
                    printQueueLock.lock();
                    qsize = QUEUE.size();
                } finally {
                    printQueueLock.unlock();
                }
                if (qsize > 0) {
                    mlogger.info("Printing receipts, queue size: " + qsize);
                    MePOSReceipt currentPrintingReceipt = null;
                    MePOSPrinterCallback currentPrinterCallback = null;
                    try {
                        printQueueLock.lock();
                        // The head is only read here, not removed, so a failed print leaves the
                        // same receipt first in line for the next pass.
                        currentPrintingReceipt = QUEUE.get(0);
                        currentPrinterCallback = CALLBACK_QUEUE.get(0);
                    } finally {
                        printQueueLock.unlock();
                    }
                    try{
                        // When IS_PRINTING is set, the printer is never queried. isPrinterBusy
                        // throws when no reply arrives, and that exception takes the catch path
                        // and counts as a retry.
                        if (!IS_PRINTING && !mePOSPrinterController.isPrinterBusy()){
                            mePOSPrinterController.print(currentPrintingReceipt,currentPrinterCallback);
                            mlogger.info("Receipt sent");
                            // Removal happens only after print returns normally; if print throws,
                            // control skips this line and the receipt stays at the head.
                            remove();
                            numberOfRetries = 0;
                        } else{
                            // send an error message back to the client
                            numberOfRetries++;
                            if(numberOfRetries >MAX_NUM_RETRIES){
                                remove();
                                numberOfRetries = 0;
                                mlogger.error("Printer is not responding, discarding recepit, to many attempts");
                                mePOSPrinterController.notifyPrinterError(currentPrinterCallback,
                                        new MePOSException("Printer is not responding, discarding recepit, to many attempts"));
                            }
                            else {
                                mlogger.info("Printer is not responding, will attemp to print again later");
                                mePOSPrinterController.notifyPrinterError(currentPrinterCallback,
                                        new MePOSException("Printer is not responding, will attemp to print again later"));
                            }
                        }
                    }
                    catch (Exception e){
                        numberOfRetries++;
                        if(numberOfRetries >MAX_NUM_RETRIES){
                            remove();
                            numberOfRetries = 0;
                            mlogger.error(String.format(
                                    "Unable to print receipt, discarding recepit, to many attempts. %s",e.toString()));
                            mePOSPrinterController.notifyPrinterError(currentPrinterCallback,
                                    new MePOSException(String.format(
                                            "Unable to print receipt, discarding recepit, to many attempts. %s",
                                            e.toString())));
                        }
                        else {
                            mlogger.info(String.format(
                                    "Unable to print receipt, will attemp to print again later. %s",e.toString()));
                            mePOSPrinterController.notifyPrinterError(currentPrinterCallback,
                                    new MePOSException(String.format(
                                            "Unable to print receipt, will attemp to print again later. %s",
                                            e.toString())));
                        }
                    }
                }
                // The thread sleeps after every pass, including a successful print, so queued
                // receipts are printed at most one per 200 ms pass.
                try {
                    sleep(200);
                } catch (Exception e) {
                    mlogger.error("Printing thread sleep interrupted");
                }
            }
        }
    }
}
