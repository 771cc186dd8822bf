// Stand-in for the USB bus: builds devices with android-all's own constructors and attaches them to
// Robolectric's UsbManager, with permission granted, as after the user allowed the device once.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

public final class UsbDevices {
    private static int nextAddress = 1;

    private UsbDevices() {
    }

    /** A device with the given interfaces, numbered from 0, in one configuration. */
    public static synchronized UsbDevice build(int vendorId, int productId, String manufacturer,
            UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        String name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, null, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** An interface of the given number and class with the given endpoints. */
    public static UsbInterface usbInterface(int id, int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, interfaceClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** Attaches a device with one interface (number 0) of the given class and one endpoint. */
    static UsbDevice attach(int vendorId, int productId, String manufacturer, int interfaceClass,
            UsbEndpoint endpoint) {
        UsbDevice device = build(vendorId, productId, manufacturer, usbInterface(0, interfaceClass, endpoint));
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
