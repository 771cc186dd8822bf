// Stand-in for a USB receipt printer: one printer-class (7) interface with a bulk OUT endpoint. It
// prints what it receives and keeps it.
package devices;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReceiptPrinter {
    private static final Map<String, ReceiptPrinter> BY_DEVICE = new ConcurrentHashMap<>();
    private final String name;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private ReceiptPrinter(String name) {
        this.name = name;
    }

    public static ReceiptPrinter attach(int vendorId, int productId, String manufacturer) {
        // The interface has only a bulk OUT endpoint, so there is no IN endpoint from which to
        // read printer status.
        UsbDevice device = UsbDevices.attach(vendorId, productId, manufacturer, UsbConstants.USB_CLASS_PRINTER,
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0));
        ReceiptPrinter printer = new ReceiptPrinter(vendorId + ":" + productId);
        BY_DEVICE.put(device.getDeviceName(), printer);
        return printer;
    }

    static ReceiptPrinter of(UsbDevice device) {
        return BY_DEVICE.get(device.getDeviceName());
    }

    synchronized void receive(byte[] data, int offset, int length) {
        received.write(data, offset, length);
        System.out.println("printer " + name + " received " + length + " bytes: "
                + HexFormat.ofDelimiter(" ").withUpperCase().formatHex(data, offset, offset + length));
    }

    /** All the bytes this printer has received. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }
}
