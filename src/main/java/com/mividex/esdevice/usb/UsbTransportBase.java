/*
 * Shared base for USB transports: it holds the system UsbManager and files an interface's
 * endpoints into a handle by direction.
 */
package com.mividex.esdevice.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

/**
 * UsbTransport的基类，负责按方向设置usb endpoint。
 */
abstract class UsbTransportBase implements UsbTransport {
    UsbManager usbManager;

    UsbTransportBase(Context context) {
        // Fetched once at construction; subclasses open devices through it.
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    void configureEndpoints(UsbDeviceHandle usbDeviceHandle) {
        // Entries are keyed by endpoint type, not address; endpoints that are null or neither IN
        // nor OUT are skipped.
        for(int i = 0; i < usbDeviceHandle.getUsbInterface().getEndpointCount(); i++) {
            UsbEndpoint usbEndpoint = usbDeviceHandle.getUsbInterface().getEndpoint(i);
            if(usbEndpoint == null) {
                continue;
            }
            if(usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                usbDeviceHandle.putOutEndpoint(usbEndpoint.getType(), usbEndpoint);
            } else if(usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                usbDeviceHandle.putInEndpoint(usbEndpoint.getType(), usbEndpoint);
            }
        }
    }
}
