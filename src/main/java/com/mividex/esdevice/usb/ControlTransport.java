/*
 * Carries device data over the USB default control pipe, using class requests from a ControlParam
 * instead of bulk or interrupt transfers. openDevice selects the interface at the param's index,
 * opens the connection and may claim the interface; the returned handle is then passed to
 * writeBytes and readBytes, which each issue one controlTransfer. Endpoint 0 of the interface is
 * kept only so reads can size their buffer from its max packet size.
 */
package com.mividex.esdevice.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.error.DeviceException;
import appcore.HexUtil;
import errorcodes.CosErrorCodes;
import logging.Logger;
import usb.ControlParam;

import java.util.Arrays;
import java.util.Locale;

public class ControlTransport extends UsbTransportBase
{
    private static final String TAG = "b";
    private ControlParam controlParam;

    public ControlTransport(Context context, ControlParam param)
    {
        super(context);
        controlParam = param;

        // Every transfer reads its fields from this param, so null is refused at construction.
        if (controlParam == null) {
            throw new IllegalStateException("ControlTransactionParam is needed");
        }
    }

    @Override
    public UsbDeviceHandle openDevice(UsbDevice usbDevice, boolean claim) throws DeviceException {
        if (usbDevice == null) {
            Logger.info(TAG, "Usb Device is null");
            throw new DeviceException(CosErrorCodes.ERROR_OPEN_DEVICE_FAILED);
        }
        UsbDeviceHandle handle = new UsbDeviceHandle();
        // getIndex serves both as the interface number here and as wIndex in each transfer.
        handle.setUsbInterface(usbDevice.getInterface(controlParam.getIndex()));
        configureEndpoints(handle);
        //控制传输的输入、输出端点都使用接口的第0个端点
        UsbEndpoint endpoint = handle.getUsbInterface().getEndpoint(0);
        // Stored under key 0, the value getEndpointAddress returns, which readBytes looks up
        // again; configureEndpoints keyed entries by endpoint type, and 0 is the control type, so
        // this shares that key.
        handle.putInEndpoint(getEndpointAddress(), endpoint);
        handle.putOutEndpoint(getEndpointAddress(), endpoint);

        // UsbManager.openDevice returns null when the device can't be opened, for example without
        // permission.
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            Logger.info(TAG, "Usb connection is null");
            throw new DeviceException(CosErrorCodes.ERROR_OPEN_DEVICE_FAILED);
        }
        handle.setConnection(usbDeviceConnection);
        // force=true lets Android detach a kernel driver; on failure the connection is closed
        // before throwing so it isn't left open.
        if (claim && !usbDeviceConnection.claimInterface(handle.getUsbInterface(), true)) {
            Logger.info(TAG, "Failed to claim Interface");
            usbDeviceConnection.close();
            throw new DeviceException(CosErrorCodes.ERROR_OPEN_DEVICE_FAILED);
        }
        return handle;
    }

    @Override
    public byte[] readBytes(UsbDeviceHandle handle) throws DeviceException{
        if (handle.getConnection() == null) {
            throw new DeviceException(-530573311, "No connection");
        }
        if (handle.getUsbInterface() == null) {
            throw new DeviceException(-530573311, "No interface");
        }
        UsbEndpoint inEndpoint = handle.getInEndpoint(getEndpointAddress());
        // One packet at most: a reply longer than maxPacketSize is cut to that length.
        byte[] ret = new byte[inEndpoint.getMaxPacketSize()];
        int receivedLen = handle.getConnection().controlTransfer(
                controlParam.getReadRequestType(),
                controlParam.getReadRequest(),
                controlParam.getValue(),
                controlParam.getIndex(),
                ret,
                inEndpoint.getMaxPacketSize(),
                controlParam.getTimeout());
        Logger.info(TAG, String.format(Locale.US, "receiveControl maxPacketSize:%d  receivedLen:%d", inEndpoint.getMaxPacketSize(), receivedLen));
        if(receivedLen < 0){
            throw new DeviceException(-530573311, "receiveControl failed");
        }
        // Trims to the bytes received; maxPacketSize 64 and receivedLen 20 return 20 bytes, and 0
        // returns an empty array.
        ret = Arrays.copyOf(ret, receivedLen);
        Logger.info(TAG, "receiveControl received:" + HexUtil.toHexString(ret));
        return ret;
    }

    @Override
    public void writeBytes(UsbDeviceHandle handle, byte[] bytes) throws DeviceException{
        if (handle.getConnection() == null) {
            throw new DeviceException(-530573311, "No connection");
        }
        Logger.info(TAG, "sendControl send:" + HexUtil.toHexString(bytes));
        int sentLen = handle.getConnection().controlTransfer(
                controlParam.getWriteRequestType(),
                controlParam.getWriteRequest(),
                controlParam.getValue(),
                controlParam.getIndex(),
                bytes, bytes.length, controlParam.getTimeout());
        Logger.info(TAG, "sendControl sentLen:" + sentLen);
        // Only a negative count counts as failure; a short count is only logged.
        if(sentLen < 0){
            throw new DeviceException(-530573311, "sendControl failed");
        }
    }

    @Override
    public int getEndpointAddress() {
        return 0;
    }
}
