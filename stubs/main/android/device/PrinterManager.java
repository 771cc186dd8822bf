// Stand-in for the payment terminal's built-in printer service: it prints to standard output what
// the printer would print (the page width, each bitmap's size and place, the feed). The printer is
// always ready (status 0).
package android.device;

import android.graphics.Bitmap;

public class PrinterManager {
    public void open() {
        System.out.println("built-in printer: open");
    }

    public void close() {
        System.out.println("built-in printer: close");
    }

    public int getStatus() {
        return 0;
    }

    public void setupPage(int width, int height) {
        System.out.println("built-in printer: page width " + width + ", height " + height);
    }

    public void clearPage() {
        System.out.println("built-in printer: clear page");
    }

    public void drawBitmap(Bitmap bitmap, int x, int y) {
        System.out.println("built-in printer: bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " at " + x + "," + y);
    }

    public int printPage(int rotate) {
        System.out.println("built-in printer: print page, rotation " + rotate);
        return 0;
    }

    public void paperFeed(int length) {
        System.out.println("built-in printer: feed " + length);
    }
}
