/*
 * Checks the QR display's formats: EMV payload text with its CRC, the command frame, and TLV
 * parsing.
 */
package com.mividex.qrspk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QrProtocolTest {
    @Test
    public void emvPayloadNestsItsFieldsAndEndsWithItsCrc() {
        // Each field is a two-digit id, two-digit length and value, as 54 05 50000; 38 nests four
        // fields totalling 54 characters, and 6304 precedes the four CRC hex digits.
        assertEquals(0x29B1, EmvQrBuilder.crc16("123456789"));
        String payload = EmvQrBuilder.build("50000", "HD001", "0123456789", "970436").getPayloadWithCrc();
        assertEquals("000201" + "010212"
                + "3854" + "0010A000000727" + "0124" + "0006970436" + "01100123456789" + "0208QRIBFTTA"
                + "5303704" + "540550000" + "5802VN" + "6215" + "081150000 HD001"
                + "6304" + "FA9E", payload);
    }

    @Test
    public void commandFrameCarriesHeaderThreeByteLengthCommandIndexAndPayload() {
        // Seven fixed bytes come first, the last being the text length, 28, then the command text
        // in ASCII.
        byte[] frame = QrCommand.displayString(220, "50000 VND").encode();
        byte[] text = "AT+STR_DISPLAY=220,50000 VND".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xFB, 0x0C, 0x00, 0x00, 0x00, (byte) text.length},
                Arrays.copyOf(frame, 7));
        assertArrayEquals(text, Arrays.copyOfRange(frame, 7, frame.length));
    }

    @Test
    public void tlvMapReadsEntriesAndStopsAtDataCutShort() {
        // Each entry is a tag, a one-byte length and that many bytes; a length running past the
        // end stops parsing, keeping earlier entries and dropping that one.
        TlvMap map = TlvMap.fromTlv(new byte[]{(byte) 0xBB, 0x02, 0x01, 0x02, (byte) 0xCC, 0x01, 0x05});
        assertArrayEquals(new byte[]{0x01, 0x02}, map.get((byte) 0xBB));
        assertArrayEquals(new byte[]{0x05}, map.get((byte) 0xCC));

        TlvMap cut = TlvMap.fromTlv(new byte[]{(byte) 0xCC, 0x01, 0x05, (byte) 0xBB, 0x05, 0x01, 0x02});
        assertArrayEquals(new byte[]{0x05}, cut.get((byte) 0xCC));
        assertNull(cut.get((byte) 0xBB));
    }
}
