/*
 * Checks which devices hasInterruptInterface accepts, using devices assembled from interfaces and
 * endpoints.
 */
package usb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class UsbUtilTest {
    /**
     * Address 0x81 is endpoint 1 in the IN direction and 0x01 is endpoint 1 OUT; the transfer type
     * is what the checks below turn on.
     */
    private static final UsbEndpoint INTERRUPT_IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
    private static final UsbEndpoint BULK_OUT = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);

    @Test
    public void onlyAHidInterfaceWithAControlOrInterruptEndpointCounts() {
        assertTrue(UsbUtil.hasInterruptInterface(UsbDevices.build(1, 1, "hid",
                UsbDevices.usbInterface(0, UsbConstants.USB_CLASS_PRINTER, BULK_OUT),
                UsbDevices.usbInterface(1, UsbConstants.USB_CLASS_HID, INTERRUPT_IN))));
        assertFalse(UsbUtil.hasInterruptInterface(UsbDevices.build(1, 1, "hid bulk",
                UsbDevices.usbInterface(0, UsbConstants.USB_CLASS_HID, BULK_OUT))));
        assertFalse(UsbUtil.hasInterruptInterface(UsbDevices.build(1, 1, "printer",
                UsbDevices.usbInterface(0, UsbConstants.USB_CLASS_PRINTER, INTERRUPT_IN))));
        assertFalse(UsbUtil.hasInterruptInterface(UsbDevices.build(1, 1, "empty")));
    }
}
