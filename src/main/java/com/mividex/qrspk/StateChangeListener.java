package com.mividex.qrspk;

/**
 * Receives the link's connect and disconnect events, forwarded by ESQRDevice once set with
 * setStateChangeListener.
 */
public interface StateChangeListener {
    /**
     * Called when the device has been connected.
     */
    void onConnected();

    /**
     * Called when the device has been disconnected.
     */
    void onDisconnected();
}
