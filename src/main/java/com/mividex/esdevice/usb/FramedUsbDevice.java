/*
 * Sends APDUs to a USB device as length-coded frames over HID feature-report control transfers and
 * unwraps the replies. transceive claims the interface, frames the APDU with buildFrame, hands it
 * to the inherited transceive, then keeps reading while the device sends wait notices, sleeping as
 * each asks, and releases the interface before parseResponse strips the header. connect
 * additionally requires the device to expose an interrupt interface.
 */
package com.mividex.esdevice.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import app.error.DeviceException;
import usb.UsbUtil;

import java.util.Arrays;

public class FramedUsbDevice extends UsbEsDevice {
    private byte[] buffer = new byte[1024 * 6];
    private int receivedLen = 0;
    private Callback callback;

    @Override
    public boolean connect(boolean requestPermission) {
        boolean connected = super.connect(requestPermission);
        if (!connected) {
            return false;
        }
        // A device without an interrupt interface is reported as not connected. The result of
        // disconnect() is discarded.
        if (!UsbUtil.hasInterruptInterface(usbDevice)) {
            disconnect();
            connected = false;
        }
        return connected;
    }

    public interface Callback {
        void run();
    }

    /**
     * Uses a FEATURE report in REPORT state with report id 0x21 on interface 0 and a 5000 ms
     * timeout.
     */
    public static FramedUsbDevice create(Context context, UsbDevice usbDevice, Callback callback){
        return new FramedUsbDevice(context,
                usbDevice,
                new ControlTransactionParam(
                        ControlTransactionParam.ReportType.FEATURE,
                        ControlTransactionParam.ControlState.REPORT, (byte)0x21, (short)0, 5000),
                callback);
    }

    /**
     * 发送APDU，并在设备要求等待时继续接收，直到得到最终响应。
     * @param apdu APDU指令
     * @return 去掉帧头后的响应数据
     * @throws DeviceException 设备相关的异常
     */
    @Override
    public byte[] transceive(byte[] apdu) throws DeviceException {
        // The interface is claimed per exchange and released in the finally block, even when
        // sending or sleeping throws.
        handle.getConnection().claimInterface(handle.getUsbInterface(), true);
        byte[] response;
        try {
            receivedLen = 0;
            response = super.transceive(buildFrame(apdu));
            // Loops while byte 2, the type byte buildFrame sets to 0x04, is 0 and byte 0 is
            // nonzero; any other reply goes straight to parseResponse.
            while ((response[2] == 0x00 && response[0] != 0x00)) {
                // Byte 7 = 0x60 asks to wait: byte 5 = 0x02 counts byte 6 in seconds, 0x03 in 5 ms
                // steps (byte 6 = 10 waits 50 ms), and other values read again at once.
                if(0x60 == response[7]){
                    if (0x02 == response[5]){
                        try {
                            // 100 ms plus byte 6 seconds, read unsigned; byte 6 = 3 waits 3100 ms.
                            Thread.sleep(100 + (response[6] & 0xFF) * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                            throw new DeviceException(-530573311, "interrupted");
                        }
                    }else if(0x03 == response[5]){
                        try {
                            Thread.sleep(5 * (response[6] & 0xFF));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                            throw new DeviceException(-530573311, "interrupted");
                        }
                    }
                }else if(0x00 != response[7]){
                    break;
                }else if(0x86 == response[6]){
                    continue;
                }
                response = receive();
            }
        } finally {
            handle.getConnection().releaseInterface(handle.getUsbInterface());
        }
        return parseResponse(response);
    }

    public FramedUsbDevice(Context context, UsbDevice usbDevice, ControlTransactionParam param, Callback callback) {
        // Each device builds its own ControlTransport from the given param.
        super(context, usbDevice, new ControlTransport(context, param));
        setConnectState(ConnectState.NEVER);
        this.callback = callback;
        setDirectSend(true);
    }

    /**
     * 在APDU前加上分片数、填充长度和类型字段，并补齐总长度：
     * 总长度不超过272字节时，按8字节对齐；
     * 不超过528字节时，超出272的部分按64字节对齐；
     * 不超过1040字节时，超出528的部分按128字节对齐；
     * 其余情况，超出1040的部分按256字节对齐。
     *
     * @param apdu APDU指令
     * @return 添加前缀后的数据
     */
    private byte[] buildFrame(byte[] apdu) {
        int frameLen;
        byte fragNum; //Frag Num
        // Examples: a 5-byte APDU gives 8 bytes, frag 1, pad 0; a 300-byte APDU gives 303, the 31
        // past 272 rounds to 64, frag 35, length 336, pad 33.
        if (apdu.length + 3 <= 272) {  //8 bytes
            frameLen = apdu.length + 3;
            if ((frameLen & 0x07) != 0) {
                // Clearing the low three bits and adding 8 rounds up: 10 becomes 16, frag 2.
                frameLen = (frameLen & ~0x07) + 8;
            }
            fragNum = (byte) (frameLen >> 3);
        } else if (apdu.length + 3 <= 528) {  //64 bytes
            frameLen = apdu.length + 3 - 272;
            if ((frameLen & 0x3F) != 0) {
                frameLen = (frameLen & ~0x3F) + 64;
            }
            // Frag numbers continue past 34 (272 = 34 × 8): 35–38 for 64-byte steps up to 528,
            // 39–42 for 128-byte steps up to 1040, 43 upward beyond.
            fragNum = (byte) ((frameLen >> 6) + 34);
            frameLen += 272;
        } else if (apdu.length + 3 <= 1040) {  //128 bytes
            frameLen = apdu.length + 3 - 528;
            if ((frameLen & 0x7F) != 0) {
                frameLen = (frameLen & ~0x7F) + 128;
            }
            fragNum = (byte) ((frameLen >> 7) + 38);
            frameLen += 528;
        } else {  //256 bytes
            frameLen = apdu.length + 3 - 1040;
            if ((frameLen & 0xFF) != 0) {
                frameLen = (frameLen & ~0xFF) + 256;
            }
            fragNum = (byte) ((frameLen >> 8) + 42);
            frameLen += 1040;
        }

        byte[] data = new byte[frameLen];
        int offset = 0;
        data[offset++] = fragNum;
        // The pad count is the zero fill after the APDU, 0–7, 0–63, 0–127 or 0–255 by tier; new
        // arrays start zeroed, so the tail needs no writing.
        data[offset++] = (byte) (data.length - apdu.length - 3);
        data[offset++] = 0x04;
        System.arraycopy(apdu, 0, data, offset, apdu.length);
        return data;
    }

    /**
     * Recovers the payload length from bytes 0 and 1; frame[0]=35 with frame[1]=33 gives 336 −
     * 33 − 3 = 300. A pad count beyond its tier, or larger than the frame, yields 9F FB.
     */
    private byte[] parseResponse(byte[] frame) {
        int totalLen;
        // Frame bytes are signed, so a byte 0 above 0x7F is negative and falls into this first
        // tier.
        if (frame[0] <= 34) {  //8 bytes
            totalLen = frame[0] * 8;
            // A first-tier pad count above 7, like the limits in the next two tiers, is more than
            // that tier's rounding can produce and is refused.
            if (frame[1] > 7) {
                return new byte[]{(byte) 0x9F, (byte) 0xFB};
            }
        } else if (frame[0] <= 38) {  //64 bytes
            totalLen = (frame[0] - 34) * 64 + 272;
            if (frame[1] > 63) {
                return new byte[]{(byte) 0x9F, (byte) 0xFB};
            }
        } else if (frame[0] <= 42) {  //128 bytes
            totalLen = (frame[0] - 38) * 128 + 528;
            if (frame[1] > 127) {
                return new byte[]{(byte) 0x9F, (byte) 0xFB};
            }
        } else {  //256 bytes
            totalLen = (frame[0] - 42) * 256 + 1040;
        }

        if (totalLen < 3 + frame[1]) {
            return new byte[]{(byte) 0x9F, (byte) 0xFB};
        } else {
            totalLen = totalLen - frame[1] - 3;
        }

        if (0x08 == frame[2]) {
            // If the frame is shorter than its header claims, copyOfRange fills the missing bytes
            // with zeros.
            return Arrays.copyOfRange(frame, 3, 3 + totalLen);
        } else if (0x20 == frame[2]) {
            // Type 0x20 drops the payload and reports 90 00 only when at least 128 bytes came.
            if (totalLen < 128) {
                return new byte[]{(byte) 0x9F, (byte) 0xFB};
            }
            return new byte[]{(byte) 0x90, (byte) 0x00};
        }

        if (0x04 == frame[2] || 0x24 == frame[2]) {
            if (totalLen < 2) {
                return new byte[]{(byte) 0x9F, (byte) 0xFB};
            } else {
                return Arrays.copyOfRange(frame, 3, 3 + totalLen);
            }
        }

        return new byte[]{0x6F, (byte) 0xFB};  //其他未知类型
    }
}
