// Stand-in for the USB QR payment display (vendor 7848, product 49216): a HID interface 0 with an
// interrupt IN endpoint of 64 bytes. It takes the APDU out of each SET_REPORT frame, prints what it
// is told to show, and answers the next GET_REPORT: the status query (80 33 ...) with tag BB and
// ten bytes whose index 9 is its layout code, then 90 00; every other APDU with 90 00.
package devices;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class QrDisplay {
    public static final int VENDOR_ID = 7848;
    public static final int PRODUCT_ID = 49216;
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final Map<String, QrDisplay> BY_DEVICE = new ConcurrentHashMap<>();

    public final UsbDevice device;
    /** The answer to the status query; layout code 1 unless a test sets another. */
    public volatile byte[] statusAnswer = {(byte) 0xBB, 0x0A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, (byte) 0x90, 0x00};
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private volatile byte[] answer = OK;

    private QrDisplay(UsbDevice device) {
        this.device = device;
    }

    public static QrDisplay attach() {
        UsbDevice device = UsbDevices.attach(VENDOR_ID, PRODUCT_ID, "QR display", UsbConstants.USB_CLASS_HID,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1));
        QrDisplay display = new QrDisplay(device);
        BY_DEVICE.put(device.getDeviceName(), display);
        return display;
    }

    static QrDisplay of(UsbDevice device) {
        return BY_DEVICE.get(device.getDeviceName());
    }

    /** SET_REPORT: fragment count, pad count, type, the APDU, then the padding. */
    int setReport(byte[] frame, int length) {
        byte[] apdu = Arrays.copyOfRange(frame, 3, length - frame[1]);
        String told;
        if (apdu[0] == (byte) 0x80 && apdu[1] == 0x33) {
            told = "status query";
            answer = statusAnswer;
        } else {
            // Header 80 FB 0C 00, then the 3-byte length of the text that follows.
            int textLength = ((apdu[4] & 0xFF) << 16) | ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            told = new String(apdu, 7, textLength, StandardCharsets.UTF_8);
            answer = OK;
        }
        shown.add(told);
        System.out.println("display: " + told);
        return length;
    }

    /** GET_REPORT: the last answer, framed as the display frames its data (8-byte units). */
    int getReport(byte[] buffer, int length) {
        int frameLength = (answer.length + 3 + 7) & ~7;
        buffer[0] = (byte) (frameLength >> 3);
        buffer[1] = (byte) (frameLength - answer.length - 3);
        buffer[2] = 0x04;
        System.arraycopy(answer, 0, buffer, 3, answer.length);
        Arrays.fill(buffer, 3 + answer.length, frameLength, (byte) 0);
        return frameLength;
    }

    /** What the display was told, in order: the texts of its commands and each status query. */
    public List<String> shown() {
        return shown;
    }
}
