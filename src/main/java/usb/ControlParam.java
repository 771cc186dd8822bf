package usb;

/**
 * The request codes, value, index and timeout of a USB control transfer.
 */
public interface ControlParam {
    int getWriteRequest();

    int getWriteRequestType();

    int getReadRequest();

    int getReadRequestType();

    int getValue();

    int getIndex();

    int getTimeout();
}
