/*
 * Drives MainActivity through FlutterSide.call the way the Flutter channel does, with simulated
 * receipt printers, a QR display and a LAN printer behind the DeviceConnection shadow, and checks
 * the text replies and the bytes or commands each device got. Replies read "success <value>" or
 * "notImplemented". Print jobs run on worker threads, so each print test waits on
 * PrintWorkers.awaitIdle before reading what a printer received; a fresh activity is built before
 * every test.
 */
package com.brinenia.app.order;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import devices.DeviceConnection;
import devices.FlutterSide;
import devices.LanPrinter;
import devices.PrintWorkers;
import devices.QrDisplay;
import devices.ReceiptPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceConnection.class)
public class MainActivityTest {
    /**
     * RESET is what each USB print and USB drawer pulse starts with unless isResetBuffer is 0;
     * PULSE is the drawer bytes, sent once over USB and twice over LAN, as the tests below expect.
     */
    private static final byte[] RESET = {0x18, 0x1B, 0x40};
    private static final byte[] PULSE = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
    private MainActivity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Takes alternating keys and values, so an odd count throws ArrayIndexOutOfBoundsException;
     * values go in as given, whole numbers as Integer or Long and print data as byte[].
     */
    private String call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return FlutterSide.call(activity, method, arguments);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /**
     * Connecting records nothing on the display, so a test's shown() list starts with the commands
     * its own calls send.
     */
    private QrDisplay connectedDisplay() {
        QrDisplay display = QrDisplay.attach();
        assertEquals("success 1", call("initESQR"));
        return display;
    }

    @Test
    public void doSomethingFromFlutterLogsTheMessage() {
        // An empty value leaves a trailing space in the reply; the message is logged under the tag
        // WebView.
        assertEquals("success ", call("doSomethingFromFlutter", "message", "hello"));
        assertEquals("hello", ShadowLog.getLogsForTag("WebView").get(0).msg);
    }

    @Test
    public void getAndroidIdGivesTheDevicesId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals("success 0123456789abcdef", call("getAndroidId"));
    }

    @Test
    public void scanUsbListsPrinterClassDevicesOnly() {
        ReceiptPrinter.attach(1155, 22339, "Printer A");
        ReceiptPrinter.attach(1208, 514, "Printer B");
        QrDisplay.attach();
        String reply = call("scanUsb");
        assertEquals(Set.of("Printer A|1155|22339", "Printer B|1208|514"),
                Set.of(reply.substring("success ".length()).split(";")));
    }

    @Test
    public void printToUsbSendsResetThenDataToTheMatchingPrinter() throws Exception {
        // The reply says queued before the job runs; only the printer whose vendor and product ids
        // both match gets the reset and the data, and the other gets nothing.
        ReceiptPrinter other = ReceiptPrinter.attach(1155, 22339, "Printer A");
        ReceiptPrinter printer = ReceiptPrinter.attach(1208, 514, "Printer B");
        assertEquals("success queued", call("printToUsb", "vendorId", 1208, "productId", 514, "data", "HELLO".getBytes(), "length", 5));
        PrintWorkers.awaitIdle();
        assertArrayEquals(concat(RESET, "HELLO".getBytes()), printer.received());
        assertEquals(0, other.received().length);
    }

    @Test
    public void printToUsbForAnUnknownVendorPrintsNothing() throws Exception {
        // The reply is the same queued text although no attached printer matches vendor 9999, so
        // it tells nothing about whether printing happened.
        ReceiptPrinter printer = ReceiptPrinter.attach(1155, 22339, "Printer A");
        assertEquals("success queued", call("printToUsb", "vendorId", 9999, "productId", 22339, "data", "HELLO".getBytes(), "length", 5));
        PrintWorkers.awaitIdle();
        assertEquals(0, printer.received().length);
    }

    @Test
    public void printToUsb2WithoutResetSendsOnlyTheData() throws Exception {
        ReceiptPrinter printer = ReceiptPrinter.attach(1208, 514, "Printer B");
        // With isResetBuffer 0 the data goes out without the RESET prefix.
        assertEquals("success queued", call("printToUsb2", "vendorId", 1208, "productId", 514, "data", "HELLO".getBytes(),
                "length", 5, "isResetBuffer", 0));
        PrintWorkers.awaitIdle();
        assertArrayEquals("HELLO".getBytes(), printer.received());
    }

    @Test
    public void openCashDrawerUsbPulsesTheDrawer() throws Exception {
        ReceiptPrinter printer = ReceiptPrinter.attach(1208, 514, "Printer B");
        // The drawer call answers 0 at once; the reset and pulse still go through the worker,
        // hence the wait.
        assertEquals("success 0", call("openCashDrawerUsb", "vendorId", 1208, "productId", 514));
        PrintWorkers.awaitIdle();
        assertArrayEquals(concat(RESET, PULSE), printer.received());
    }

    @Test
    public void printToLanSendsTheDataToTheLanPrinter() throws Exception {
        // Port 0 lets the listener take any free port, which port() gives back; the LAN path sends
        // the data alone, with no reset.
        LanPrinter lan = LanPrinter.start(0);
        assertEquals("success 0", call("printToLan", "ip", "127.0.0.1", "port", lan.port(), "data", "HELLO".getBytes(), "length", 5));
        PrintWorkers.awaitIdle();
        assertArrayEquals("HELLO".getBytes(), lan.received());
    }

    @Test
    public void openCashDrawerLanPulsesTheDrawer() throws Exception {
        LanPrinter lan = LanPrinter.start(0);
        assertEquals("success 0", call("openCashDrawerLan", "ip", "127.0.0.1", "port", lan.port()));
        PrintWorkers.awaitIdle();
        // Over LAN the pulse goes out twice and without a reset, unlike the USB drawer call.
        assertArrayEquals(concat(PULSE, PULSE), lan.received());
    }

    @Test
    public void printImageDrawsTheImageOnTheBuiltInPrinterAndAMissingFileAnswersOne() throws Exception {
        // Unreadable image data must decode to null here, as on Android, so the missing-file call
        // below can fail.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File image = File.createTempFile("logo", ".png");
        image.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        // The built-in printer reports what it draws on standard output, so that is captured for
        // the check and put back in finally even if the call throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals("success 0", call("printImage", "path", image.getPath()));
        } finally {
            System.setOut(stdout);
        }
        // The 40x20 image is drawn at x 30, y 0; a path with no file behind it answers 1 instead
        // of 0.
        assertTrue(printed.toString().contains("built-in printer: bitmap 40x20 at 30,0"));
        assertEquals("success 1", call("printImage", "path", image.getPath() + ".missing"));
    }

    @Test
    public void initEsqrConnectsTheAttachedDisplay() {
        QrDisplay.attach();
        // A reply of 1 means the attached display was found and connected.
        assertEquals("success 1", call("initESQR"));
        assertTrue(com.mividex.qrspk.ESQRDevice.getInstance().isConnected());
    }

    @Test
    public void initEsqrAnswersZeroWithoutADisplayAndConnectsOnceOneIsAttached() {
        // With no display attached the reply is 0; that failed attempt leaves nothing that stops a
        // later call from connecting.
        assertEquals("success 0", call("initESQR"));
        QrDisplay.attach();
        assertEquals("success 1", call("initESQR"));
        assertTrue(com.mividex.qrspk.ESQRDevice.getInstance().isConnected());
    }

    @Test
    public void initEsqrAsksForPermissionWithoutBlockingAndConnectsOnceItIsGranted() {
        QrDisplay display = QrDisplay.attach();
        UsbManager usbManager = activity.getSystemService(UsbManager.class);
        // Without permission the app has to ask for it; the call must return rather than wait for
        // the answer on the test's thread.
        shadowOf(usbManager).revokePermission(display.device, activity.getPackageName());
        boolean[] blocked = {false};
        Thread caller = Thread.currentThread();
        // Daemon timer: if initESQR is still running after 5 seconds it flags the block and
        // interrupts the caller, so the test fails on the assert instead of hanging.
        Timer watchdog = new Timer(true);
        watchdog.schedule(new TimerTask() {
            @Override
            public void run() {
                blocked[0] = true;
                caller.interrupt();
            }
        }, 5000);
        call("initESQR");
        watchdog.cancel();
        assertFalse("initESQR waited on the main thread for the permission answer", blocked[0]);
        assertFalse(com.mividex.qrspk.ESQRDevice.getInstance().isConnected());

        // The grant arrives as the app's permission broadcast carrying the device; idling the main
        // looper delivers it, after which the display connects.
        activity.sendBroadcast(new Intent("com.mividex.esdevice.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, display.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(com.mividex.qrspk.ESQRDevice.getInstance().isConnected());
    }

    @Test
    public void displayQrCodeWithPayloadShowsItsTextsAndTimer() {
        QrDisplay display = connectedDisplay();
        // Type 1 layout: clear, QR at 12, pay gate name at 0, one status query, then amount with "
        // VND", merchant name and merchant id 24 apart from 220, and the timer at 292.
        call("displayQRCode", "type", 1, "qrcode", "PAYLOAD", "amount", 50000, "payGateName", "VIETQR",
                "merchantName", "CUA HANG A", "merchantID", "M01", "displayTime", 120);
        assertEquals(List.of("AT+DISPLAY_CLEAR", "AT+QR_DISPLAY=12,PAYLOAD", "AT+STR_DISPLAY=0,VIETQR", "status query",
                "AT+STR_DISPLAY=220,50000 VND", "AT+STR_DISPLAY=244,CUA HANG A", "AT+STR_DISPLAY=268,M01",
                "AT+TIME_DISPLAY=292,120"), display.shown());

        // Type 4 shows 300 seconds for a display time of 0; the status is not asked again.
        call("displayQRCode", "type", 4, "qrcode", "PAYLOAD", "amount", 3_000_000_000L, "payGateName", "VIETQR",
                "merchantName", "CUA HANG A", "merchantID", "M01", "displayTime", 0);
        // The amount in the second call is a Long above Integer.MAX_VALUE and shows in full;
        // subList(8, 15) skips the eight entries of the first call.
        assertEquals(List.of("AT+DISPLAY_CLEAR", "AT+QR_DISPLAY=12,PAYLOAD", "AT+STR_DISPLAY=0,VIETQR",
                "AT+STR_DISPLAY=220,3000000000 VND", "AT+STR_DISPLAY=244,CUA HANG A", "AT+STR_DISPLAY=268,M01",
                "AT+TIME_DISPLAY=292,300"), display.shown().subList(8, 15));
    }

    @Test
    public void displayQrCodeForABankTransferShowsTheBuiltPayloadAtTheLayoutsPositions() {
        QrDisplay display = connectedDisplay();
        // With this status answer in place of the default, the texts land at 156, 176 and 196 and
        // the timer at 230.
        display.statusAnswer = new byte[]{(byte) 0xBB, 0x0A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x90, 0x00};
        // Type 10 builds the EMV payload from bank, account, amount and invoice code, the same
        // payload QrProtocolTest checks, and shows amount, account name and account number with no
        // pay gate line.
        call("displayQRCode", "type", 10, "targetBank", "970436", "targetAccountNumber", "0123456789",
                "amount", 50000, "invoiceCode", "HD001", "accountName", "CUA HANG A", "displayTime", 120);
        assertEquals(List.of("AT+DISPLAY_CLEAR",
                "AT+QR_DISPLAY=12,00020101021238540010A00000072701240006970436011001234567890208QRIBFTTA"
                        + "53037045405500005802VN6215081150000 HD0016304FA9E",
                "status query", "AT+STR_DISPLAY=156,50000 VND", "AT+STR_DISPLAY=176,CUA HANG A",
                "AT+STR_DISPLAY=196,0123456789", "AT+TIME_DISPLAY=230,120"), display.shown());
    }

    @Test
    public void displayQrCodeAnnouncementClearsAudioThenAnnouncesTheAmount() {
        QrDisplay display = connectedDisplay();
        // Type 2 only touches audio: it clears it, then announces the bare amount, with no display
        // commands.
        call("displayQRCode", "type", 2, "amount", 50000);
        assertEquals(List.of("AT+CLR_AUDIO", "AT+PAY_AUDIO=50000"), display.shown());
    }

    @Test
    public void displayQrCodeLogoClearsThenShowsTheLogo() {
        QrDisplay display = connectedDisplay();
        // Type 3 replies with a null result, and the logo command goes out with nothing after its
        // '='.
        assertEquals("success null", call("displayQRCode", "type", 3));
        assertEquals(List.of("AT+DISPLAY_CLEAR", "AT+PIC_DISPLAY="), display.shown());
    }

    @Test
    public void anyOtherMethodIsNotImplemented() {
        // A method the activity does not handle answers notImplemented, without the success
        // prefix.
        assertEquals("notImplemented", call("refund"));
    }
}
