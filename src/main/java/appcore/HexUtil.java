package appcore;

/**
 * Hex text and byte conversions used by the device code and its logs.
 */
public abstract class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Eight lowercase hex digits, two's complement for negative values. */
    public static String intToHex(int value) {
        return String.format("%08x", value);
    }

    /** The four bytes of value, most significant first when bigEndian is true. */
    public static byte[] intToBytes(int value, boolean bigEndian) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[bigEndian ? 3 - i : i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /** Two lowercase hex digits per byte; a null array gives "null". */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            text[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            text[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(text);
    }

    public static String toHexString(byte value) {
        return toHexString(new byte[]{value});
    }

    public static String toHexString(int value) {
        return Integer.toHexString(value);
    }

    /** The report type in the high byte and the report id in the low byte. */
    public static int buildReportValue(byte reportType, byte reportId) {
        return ((reportType & 0xFF) << 8) | (reportId & 0xFF);
    }
}
