/*
 * Byte-level USB I/O that UsbEsDevice relies on. openDevice returns the handle that every later
 * read and write takes. getEndpointAddress is the key for that handle's OUT endpoint.
 */
package com.mividex.esdevice.usb;

import android.hardware.usb.UsbDevice;

import app.error.DeviceException;

interface UsbTransport {
    byte[] readBytes(UsbDeviceHandle handle) throws DeviceException;
    void writeBytes(UsbDeviceHandle handle, byte[] data) throws DeviceException;

    int getEndpointAddress();

    /**
     * 此方法将打开设备，并查找相关端点，根据情况设置USB接口的独占模式。
     *
     * @param usbDevice    指定需要打开的USB设备
     * @param exclusive  是否需要独占模式
     * @return 含USB信息的句柄对象
     */
    UsbDeviceHandle openDevice(UsbDevice usbDevice, boolean exclusive) throws DeviceException;
}
