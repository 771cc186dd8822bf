/*
 * Encodes one display or audio instruction for the QR device. The frame is a fixed four-byte
 * header, a three-byte length, an ASCII command name such as "AT+STR_DISPLAY=", an optional index
 * such as "156," and the payload. The static factories fix the op code and command name for each
 * action. QrDeviceLink sends the result of encode and uses the op code only in its log lines.
 */
package com.mividex.qrspk;

import appcore.HexUtil;

class QrCommand {
    /**
     * The same four header bytes open every frame, whatever the op code.
     */
    private final byte header[] = {(byte) 0x80, (byte) 0xfb, 0x0c, 0x00};
    private final byte lengthBytes[];
    private final byte command[];
    private final byte index[];
    private final byte payload[];
    private final int opCode;

    public QrCommand(int opCode, byte[] command) {
        this(opCode, command, new byte[]{}, new byte[]{});
    }

    public QrCommand(int opCode, byte[] command, byte[] payload) {
        this(opCode, command, new byte[]{}, payload);
    }

    public QrCommand(int opCode, byte[] command, byte[] index, byte[] payload) {
        this.opCode = opCode;
        this.command = command;
        this.index = index;
        this.payload = payload;

        // The byte length of command, index and payload. Bytes 1 to 3 of the four returned are
        // kept and byte 0 is dropped.
        byte[] bytes = HexUtil.intToBytes((command.length + index.length + payload.length), true);
        this.lengthBytes = new byte[]{bytes[1], bytes[2], bytes[3]};
    }

    public static QrCommand clearDisplay() {
        return new QrCommand(1, "AT+DISPLAY_CLEAR".getBytes());
    }

    public static QrCommand displayString(int x, String string) {
        // getBytes() uses the platform default charset (UTF-8 on Android), so non-ASCII text adds
        // more bytes than characters to the length. An x of 156 gives the index "156,".
        return new QrCommand(3, "AT+STR_DISPLAY=".getBytes(), (x + ",").getBytes(), string.getBytes());
    }

    public static QrCommand qrDisplay(String qrData) {
        // The index here is always "12,", whatever the QR data.
        return new QrCommand(2, "AT+QR_DISPLAY=".getBytes(), "12,".getBytes(), qrData.getBytes());
    }

    public static QrCommand displayTime(int x, int duration) {
        // The duration is sent as decimal text; 30 becomes the two bytes "30".
        return new QrCommand(4, "AT+TIME_DISPLAY=".getBytes(), (x + ",").getBytes(), ("" + duration).getBytes());
    }

    public static QrCommand displayPicture() {
        return new QrCommand(6, "AT+PIC_DISPLAY=".getBytes());
    }

    public static QrCommand payAudio(String amount) {
        return new QrCommand(5, "AT+PAY_AUDIO=".getBytes(), amount.getBytes());
    }

    public static QrCommand clearAudio() {
        return new QrCommand(7, "AT+CLR_AUDIO".getBytes());
    }

    public byte[] encode() {
        int totalLen =
                header.length + lengthBytes.length + command.length + index.length + payload.length;
        byte[] output = new byte[totalLen];

        int offset = 0;
        // Copies the parts in wire order: header, length, command, index, payload. Empty parts add
        // nothing and leave the offset unchanged.
        for(byte[] srcBuf : new byte[][] {header, lengthBytes, command, index, payload}) {
            System.arraycopy(srcBuf, 0, output, offset, srcBuf.length);
            offset += srcBuf.length;
        }
        return output;
    }

    public int getOpCode() {
        return opCode;
    }
}
