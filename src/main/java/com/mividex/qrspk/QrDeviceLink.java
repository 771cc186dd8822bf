/*
 * Gives the QR SDK one framed USB link to the display device and a cached status query. connect
 * creates the device, hooks listeners and connects at once. send encodes a QrCommand, exchanges it
 * and logs both sides. queryStatus asks the device once and then reuses its answer until the link
 * connects, disconnects or is closed.
 */
package com.mividex.qrspk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import app.error.DeviceException;
import appcore.HexUtil;
import com.mividex.esdevice.interfaces.EsDevice;
import com.mividex.esdevice.usb.FramedUsbDevice;
import errorcodes.CosErrorCodes;
import logging.Logger;

import java.util.Arrays;

class QrDeviceLink {
    private EsDevice link;
    /**
     * Cleared on connect, disconnect and close, so a status is never reused across links.
     */
    private DeviceStatus cachedStatus;

    public void connect(Context context, UsbDevice usbDevice, EsDevice.ConnectionListener listener) {
        link = FramedUsbDevice.create(context, usbDevice, () -> {});

        // The caller's listener is added before the cache reset, so it is called first.
        link.addListener(listener);
        link.addListener(new EsDevice.ConnectionListener() {
            @Override
            public void onConnecting() {

            }

            @Override
            public void onConnected() {
                cachedStatus = null;
            }

            @Override
            public void onDisconnected() {
                cachedStatus = null;
            }
        });

        // Only the result is logged. Callers learn the outcome through isConnected and the
        // listeners.
        if(link.connect(false)) {
            Log.i("ES", "Device connected");
        } else {
            Log.i("ES", "Device connection failed");
        }

    }

    public void close() {
        cachedStatus = null;
        if(link != null) {
            link.disconnect();
        }
    }

    public boolean isConnected() {
        return link != null && link.isConnected();
    }

    public void send(QrCommand command) throws DeviceException {
        byte[] request = command.encode();
        Logger.debug("ES", command.getOpCode() + ", send:" + HexUtil.toHexString(request));
        // The reply is only logged, not checked; a transport failure surfaces as DeviceException.
        byte[] response = link.transceive(request);
        Logger.debug("ES", command.getOpCode() + ", receive:" + HexUtil.toHexString(response));
    }

    public DeviceStatus queryStatus() throws DeviceException {
        // A cached status is returned without any device traffic, so the layout decision is made
        // once per link.
        if (cachedStatus != null) {
            return cachedStatus;
        }

        byte[] request = {
                (byte) 0x80, 0x33, 0x00, 0x00, 0x0c,
                (byte) 0xbb, 0x0a, 0x00,
                0x00, 0x00, 0x00,
                0x00, 0x00, 0x00,
                0x00, 0x00, 0x00,
        };

        byte[] responseBuf = link.transceive(request);

        // The status word is the last two bytes, SW1 then SW2.
        byte sw2 = responseBuf[responseBuf.length - 1];
        byte sw1 = responseBuf[responseBuf.length - 2];

        if (sw2 == (byte) 0x80 && sw1 == 0x6a) {
            // status word 6A80 is taken as status code 0
            cachedStatus = new DeviceStatus(0);
            return cachedStatus;
        }

        // Success means the response ends with 90 00.
        if (sw2 != 0 || sw1 != (byte) 0x90) {
            throw new DeviceException(CosErrorCodes.ERROR_INVALID_DATA);
        }

        // Drops the two status bytes before the rest is parsed as TLV.
        responseBuf = Arrays.copyOf(responseBuf, responseBuf.length - 2);
        responseBuf = TlvMap.fromTlv(responseBuf).get((byte) 0xbb);

        // Byte 9 is read next, so the value must have at least 10 bytes; a missing 0xbb tag gives
        // null here.
        if (responseBuf == null || responseBuf.length < 10) {
            Logger.verbose("ES", "Invalid tag data: " + HexUtil.toHexString(responseBuf));
            throw new DeviceException(CosErrorCodes.ERROR_INVALID_DATA);
        }

        // The byte is widened with its sign, so 0x80 to 0xFF become negative codes. Callers only
        // test the code for 0.
        cachedStatus = new DeviceStatus(responseBuf[9]);
        return cachedStatus;
    }

    static public class DeviceStatus {
        public int code;

        public DeviceStatus(int code) {
            this.code = code;
        }
    }
}
