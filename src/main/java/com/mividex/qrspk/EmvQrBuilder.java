/*
 * Builds the text payload of a bank-transfer QR code as EMV-style tag, length and value fields,
 * and appends a CRC-16 trailer. build fills the buffer in a fixed field order. getPayloadWithCrc
 * then adds tag 63 with length 04 and the four hex digits of the CRC computed over everything
 * before them.
 */
package com.mividex.qrspk;

import appcore.HexUtil;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

class EmvQrBuilder {
    private final StringBuilder buffer = new StringBuilder();

    private void append(String s) {
        buffer.append(s);
    }

    public static EmvQrBuilder build(String paymentAmount, String paymentContent, String bankAccountId, String bankId) {
        EmvQrBuilder builder = new EmvQrBuilder();

        builder.append(tlv("00", "01")); // version
        builder.append(tlv("01", "12")); // dynamic
        // For bankId "970436" and account "0123" the inner part is "0006970436" + "01040123", 18
        // characters, and it is wrapped as "0118" followed by those.
        builder.append(tlv("38", tlv("00", "A000000727") + tlv("01", tlv("00", bankId) + tlv("01", bankAccountId)) + tlv("02", "QRIBFTTA")));
        builder.append(tlv("53", "704")); // currency, 704 is VND
        builder.append(tlv("54", paymentAmount)); // amount
        builder.append(tlv("58", "VN")); // country code

        // Subfield 08 carries the amount and the content separated by one space, cut to 95
        // characters so that field 62 keeps a two-digit length.
        String purpose = paymentAmount + " " + paymentContent;
        builder.append(tlv("62", tlv("08", purpose.substring(0, Math.min(purpose.length(), 95)))));
        return builder;
    }

    private static String tlv(String tag, String s) {
        // The length is the character count, written as at least two digits; a value of 100 or
        // more characters gives three digits and breaks the field layout.
        return tag + String.format(Locale.US, "%02d", s.length()) + s;
    }

    public String getPayloadWithCrc() {
        // "6304" is added before the CRC is computed, so the checksum covers the tag and length of
        // its own field.
        String qrPayload = this.buffer + "63" + "04";

        String crc16 = HexUtil.intToHex(crc16(qrPayload));
        // The CRC fits in 16 bits, so characters 4 to 7 of the hex string carry all of it, made
        // upper case.
        crc16 = crc16.substring(4, 8).toUpperCase();

        return qrPayload + crc16;
    }

    /**
     * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, MSB first, with no final XOR.
     * For "123456789" it gives 0x29B1.
     */
    public static int crc16(String str) {
        byte[] buf = str.getBytes(StandardCharsets.US_ASCII);
        int crc = 0xffff;

        for (byte b : buf) {
            crc ^= (b & 255) << 8;

            for (int i = 0; i < 8; ++i) {
                crc <<= 1;
                if ((crc & 0x10000) != 0) {
                    crc ^= 0x1021;
                }

                // Masking after each shift keeps crc within 16 bits, so bit 16 only ever signals
                // the carry tested above.
                crc &= 0xffff;
            }
        }

        return crc;
    }
}
