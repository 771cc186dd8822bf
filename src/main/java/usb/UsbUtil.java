package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public abstract class UsbUtil {
    // True if the device has a HID interface (class 3) with a control (0) or interrupt (3) endpoint
    public static boolean hasInterruptInterface(UsbDevice dev) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface inf = dev.getInterface(i);
            if (inf.getInterfaceClass() == 3 && inf.getEndpointCount() >= 1) {
                for (int j = 0; j < inf.getEndpointCount(); j++) {
                    int type = inf.getEndpoint(j).getType();
                    // Type 0 is control and 3 is interrupt; bulk (2) and isochronous (1) endpoints
                    // do not count.
                    if (type == 0 || type == 3) {
                        return true;
                    }
                }
            }
        }
        // This is also the result for a device with no interfaces.
        return false;
    }
}
