/*
 * Tests the ESQRDevice singleton and QrDeviceLink against a simulated QR display. Before each test
 * a display is attached, the singleton is initialized, given a listener that records connect and
 * disconnect events, and pointed at the display, and the main looper is idled so posted connection
 * work runs. The tests cover commands after disconnect, an unplug broadcast, and how a status
 * query is read, cached and rejected.
 */
package com.mividex.qrspk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.mividex.esdevice.interfaces.EsDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.error.DeviceException;
import devices.DeviceConnection;
import devices.QrDisplay;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceConnection.class)
public class ESQRDeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ESQRDevice device = ESQRDevice.getInstance();
    private final List<String> events = new ArrayList<>();
    private QrDisplay display;

    @Before
    public void connectDisplay() {
        display = QrDisplay.attach();
        device.init(context);
        device.setStateChangeListener(new StateChangeListener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        device.updateUsbDevice(display.device);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void displayCommandsAfterDisconnectSendNothing() {
        // Only the clear sent while connected is recorded; after disconnect each display and audio
        // command is dropped before reaching the device.
        device.clearDisplay();
        device.disconnect();
        assertFalse(device.isConnected());
        device.clearDisplay();
        device.displayLogo();
        device.payAnnouncementWithAmount(50000);
        assertEquals(List.of("AT+DISPLAY_CLEAR"), display.shown());
    }

    @Test
    public void unplugReachesTheStateChangeListener() {
        assertTrue(device.isConnected());
        // A detach broadcast for the display, once the main looper runs, fires onDisconnected
        // after the earlier onConnected and leaves the device disconnected.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, display.device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected", "disconnected"), events);
        assertFalse(device.isConnected());
    }

    @Test
    public void statusQueryReadsSixA80AsCodeZeroCachesItAndRejectsBadStatusWords() throws Exception {
        // The singleton lets go of the display first, so a separate link can connect to it and be
        // checked alone.
        device.disconnect();
        QrDeviceLink link = new QrDeviceLink();
        EsDevice.ConnectionListener ignore = new EsDevice.ConnectionListener() {
            @Override
            public void onConnecting() {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }
        };
        link.connect(context, display.device, ignore);
        // A 6A 80 status word still reads as code 0, and the second query is answered from a
        // cache, so the display sees just one query.
        display.statusAnswer = new byte[]{0x6A, (byte) 0x80};
        assertEquals(0, link.queryStatus().code);
        assertEquals(0, link.queryStatus().code);
        assertEquals(List.of("status query"), display.shown());

        // Closing and reconnecting drops the cache, so this query reaches the display again and
        // its 6F 00 status word throws.
        link.close();
        link.connect(context, display.device, ignore);
        display.statusAnswer = new byte[]{0x6F, 0x00};
        assertThrows(DeviceException.class, link::queryStatus);
    }
}
