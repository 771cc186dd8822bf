/*
 * Holds what opening a USB device yields: its connection, its claimed interface, and IN and OUT
 * endpoints each keyed by an int. UsbEsDevice reads the OUT endpoint under the key from
 * UsbTransport.getEndpointAddress() to learn the packet size. The two endpoint maps are each
 * guarded by their own lock. The connection and interface fields are plain, unsynchronized fields.
 */
package com.mividex.esdevice.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.SparseArray;

class UsbDeviceHandle {
    /**
     * A SparseArray returns null for a key that was never put, and a repeated put replaces the
     * earlier endpoint.
     */
    private final SparseArray<UsbEndpoint> inEndpoints = new SparseArray<>();
    private final SparseArray<UsbEndpoint> outEndpoints = new SparseArray<>();
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;

    void putInEndpoint(int key, UsbEndpoint endpoint) {
        synchronized(this.inEndpoints) {
            this.inEndpoints.put(key, endpoint);
        }
    }

    void putOutEndpoint(int key, UsbEndpoint endpoint) {
        synchronized(this.outEndpoints) {
            this.outEndpoints.put(key, endpoint);
        }
    }

    UsbDeviceConnection getConnection() {
        return this.connection;
    }

    UsbEndpoint getOutEndpoint(int key) {
        synchronized(this.outEndpoints) {
            return this.outEndpoints.get(key);
        }
    }

    UsbEndpoint getInEndpoint(int key) {
        synchronized(this.inEndpoints) {
            return this.inEndpoints.get(key);
        }
    }

    UsbInterface getUsbInterface() {
        return this.usbInterface;
    }

    void setConnection(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    void setUsbInterface(UsbInterface usbInterface) {
        this.usbInterface = usbInterface;
    }
}
