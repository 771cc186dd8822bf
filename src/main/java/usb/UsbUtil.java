package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public abstract class UsbUtil {
    // True if the device has a HID interface (class 3) with a control (0) or interrupt (3) endpoint
    public static boolean hasInterruptInterface(UsbDevice dev) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface inf = dev.getInterface(i);
            if (inf.getInterfaceClass() == UsbConstants.USB_CLASS_HID && inf.getEndpointCount() >= 1) {
                for (int j = 0; j < inf.getEndpointCount(); j++) {
                    int type = inf.getEndpoint(j).getType();
                    // Bulk and isochronous endpoints do not count.
                    if (type == UsbConstants.USB_ENDPOINT_XFER_CONTROL || type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        return true;
                    }
                }
            }
        }
        // This is also the result for a device with no interfaces.
        return false;
    }
}
