/*
 * Prints the image file at a given path on the device's built-in printer. It returns 0 on success
 * and 1 when the file cannot be decoded, the printer status is not OK or printPage reports an
 * error.
 */
package com.brinenia.app.order;

import android.device.PrinterManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class DevicePrinter {

    private static final String TAG = "PythonActivity";

    private static final int PRNSTS_OK = 0;
    private static final int PRNSTS_OUT_OF_PAPER = -1;
    private static final int PRNSTS_OVER_HEAT = -2;
    private static final int PRNSTS_UNDER_VOLTAGE = -3;
    private static final int PRNSTS_BUSY = -4;
    private static final int PRNSTS_ERR = -256;
    private static final int PRNSTS_ERR_DRIVER = -257;

    //打印图片
    public int PrintImage(String path) {

        Log.v(TAG, "PrintImage-----------:" + path);

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // An undecodable file returns 1 before the printer is opened, so this path has nothing to
        // close.
        if (bitmap == null) return 1;

        Log.v(TAG, "PrintImage-----------:" + bitmap.getHeight() + "," + bitmap.getWidth());


        PrinterManager printerManager;
        printerManager = new PrinterManager();
        printerManager.open();
        int status = printerManager.getStatus();
        Log.v(TAG, "printerManager.getStatus = " + status);

        int ret = 0;


        if(status == PRNSTS_OK){
            // The page is set up, cleared and drawn on, in that order, before printPage; paperFeed
            // then runs even when printPage failed.
            printerManager.setupPage(384, -1);
            printerManager.clearPage();
            printerManager.drawBitmap(bitmap, 30, 0);
            int printResult = printerManager.printPage(0);
            Log.v(TAG, "printerManager.printPage = " + printResult);
            if(printResult != PRNSTS_OK) ret = 1;

            printerManager.paperFeed(120);
        } else {
            ret = 1;
        }
        // Reached from both status branches, so the printer opened above is closed before
        // returning.
        printerManager.close();
        return ret;
    }
}
