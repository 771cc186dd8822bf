package com.mividex.esdevice.usb;

/**
 * Holds the USB device that is connected now: UsbEsDevice registers itself when it connects and
 * unregisters when it disconnects.
 */
public final class UsbCallbackRegistry {
    private static final UsbCallbackRegistry INSTANCE = new UsbCallbackRegistry();
    private volatile UsbEsDevice device;

    private UsbCallbackRegistry() {
    }

    public static UsbCallbackRegistry getInstance() {
        return INSTANCE;
    }

    public void register(UsbEsDevice device) {
        this.device = device;
    }

    public void unregister() {
        device = null;
    }
}
