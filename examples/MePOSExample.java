/*
 * Connects to a MePOS over WiFi using the address in args[0] and the port in args[1], then prints
 * the firmware version and serial number. It queues a receipt with a bold wide centred line, a
 * price line and a Code 39 barcode, cut partially, and waits for the print to complete. Finally it
 * reports the cash drawer state and ends communication.
 */
import com.belnelor.meposconnect.MePOS;
import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.MePOSException;
import com.belnelor.meposconnect.MePOSPrinterCallback;
import com.belnelor.meposconnect.MePOSReceipt;
import com.belnelor.meposconnect.MePOSReceiptBarcodeLine;
import com.belnelor.meposconnect.MePOSReceiptPriceLine;
import com.belnelor.meposconnect.MePOSReceiptTextLine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example: drives a MePOS over WiFi at the address and port given on the command line.
 * It prints the firmware version and serial number, prints a small receipt and reads the cash
 * drawer status.
 */
public class MePOSExample {

    public static void main(String[] args) throws Exception {
        // Constructing a MePOS terminates the communication of any earlier instance.
        MePOS mePOS = new MePOS(MePOSConnectionType.WIFI);
        mePOS.getConnectionManager().setConnectionIPAddress(args[0]);
        // A missing argument throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
        // NumberFormatException.
        mePOS.getConnectionManager().setConnectionPort(Integer.parseInt(args[1]));

        System.out.print(mePOS.getFWVersion());
        System.out.println("Serial number: " + mePOS.getSerialNumber());

        MePOSReceipt receipt = new MePOSReceipt();
        receipt.addLine(new MePOSReceiptTextLine("Thank you", MePOS.TEXT_STYLE_BOLD, MePOS.TEXT_SIZE_WIDE,
                MePOS.TEXT_POSITION_CENTER));
        receipt.addLine(new MePOSReceiptPriceLine("Coffee", MePOS.TEXT_STYLE_NONE, "2.50", MePOS.TEXT_STYLE_BOLD));
        receipt.addLine(new MePOSReceiptBarcodeLine(MePOS.BARCODE_TYPE_CODE39, MePOS.BARCODE_HRI_BELOW, 0.5, "12345"));
        receipt.setCutType(MePOS.CUT_TYPE_PARTIAL);

        // Only onPrinterCompleted counts down, so after a printer error await waits the full 30
        // seconds.
        CountDownLatch done = new CountDownLatch(1);
        mePOS.print(receipt, new MePOSPrinterCallback() {
            @Override
            public void onPrinterStarted(MePOSConnectionType type, String ipAddress) {
                System.out.println("Printing started");
            }

            @Override
            public void onPrinterCompleted(MePOSConnectionType type, String ipAddress) {
                System.out.println("Printing completed");
                done.countDown();
            }

            @Override
            public void onPrinterError(MePOSException e) {
                System.out.println("Printer error: " + e.getMessage());
            }
        });
        // A timeout returns false, which is ignored, and the drawer is queried anyway.
        done.await(30, TimeUnit.SECONDS);

        // Any status other than opened, including unknown values, is printed as closed.
        boolean open = mePOS.cashDrawerStatus() == MePOS.CASH_DRAWER_STATUS_OPENED;
        System.out.println("Cash drawer status: " + (open ? "open" : "closed"));
        mePOS.getConnectionManager().terminateCommunication();
    }
}
