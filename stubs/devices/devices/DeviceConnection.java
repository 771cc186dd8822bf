// Stand-in for the USB wire: a Robolectric shadow of UsbDeviceConnection that plays the device it
// was opened for. Bulk transfers go to a ReceiptPrinter, HID control transfers to a QrDisplay.
// Claiming and releasing an interface always succeed (Robolectric's own release throws when
// nothing was claimed, where Android returns false).
package devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class DeviceConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private UsbDevice device() {
        return ReflectionHelpers.getField(realConnection, "mDevice");
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        ReceiptPrinter printer = ReceiptPrinter.of(device());
        if (printer == null) {
            return -1;
        }
        printer.receive(buffer, offset, length);
        return length;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        QrDisplay display = QrDisplay.of(device());
        if (display == null) {
            return -1;
        }
        if (requestType == 0x21 && request == 0x09) {
            return display.setReport(buffer, length);
        }
        if (requestType == 0xA1 && request == 0x01) {
            return display.getReport(buffer, length);
        }
        return -1;
    }
}
