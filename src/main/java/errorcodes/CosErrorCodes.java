package errorcodes;

/**
 * Error codes of the device and its card operating system, found by value in
 * appcore.ErrorCodeUtil.describe.
 */
public final class CosErrorCodes {
    /** The device answered with a bad status word or malformed data, or the data to send was missing. */
    public static final int ERROR_INVALID_DATA = 0xE0600003;
    /** There is no connection to the device. */
    public static final int ERROR_NO_CONNECTION = 0xE0601001;
    /** The device could not be opened: no device, no connection, or its interface not claimed. */
    public static final int ERROR_OPEN_DEVICE_FAILED = 0xE060100A;

    private CosErrorCodes() {
    }
}
