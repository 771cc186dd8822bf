/*
 * Declares setSendCallback, a static hook implemented in native code.
 */
package com.mividex.esdevice.usb;

public abstract class EsUsbDeviceJNI {
    static native void setSendCallback();
}
