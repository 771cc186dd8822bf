/*
 * Drives one Android USB device through permission, open, send, receive and close, and leaves the
 * byte I/O to a UsbTransport. connect registers usbReceiver and asks UsbManager for permission
 * when it is missing. Off the main thread it then blocks on permissionWaiter until the receiver,
 * disconnect or the optional timer signals. The receiver calls realConnect, which opens the device
 * through the transport and keeps the returned UsbDeviceHandle. transceive needs a successful
 * connect first: it writes the request, split into endpoint-sized packets, then reads one reply
 * through that handle. disconnect runs when called directly or on a detach broadcast for this
 * device; it wakes any waiter, unregisters the receiver, and releases and closes the connection.
 */
package com.mividex.esdevice.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;

import app.crash.BlockingLock;
import app.error.DeviceException;
import appcore.MainThreads;
import com.mividex.esdevice.interfaces.EsBaseDevice;
import errorcodes.CosErrorCodes;
import logging.Logger;
import shadow.ShadowChecker;

public abstract class UsbEsDevice extends EsBaseDevice {
    protected enum ConnectState {
        DURING_CONNECTION, DURING_TRANSCEIVE, NEVER
    }
    private static final String logTag = "e";
    /**
     * Volatile because realConnect can set it on the main thread, inside the receiver, while
     * connect reads it on the thread that waited.
     */
    private volatile boolean connected;
    private final BlockingLock permissionWaiter = new BlockingLock();
    /**
     * With DURING_CONNECTION, the default, openDevice is asked for exclusive mode.
     * DURING_TRANSCEIVE instead claims the interface around each transceive. NEVER does neither.
     */
    private ConnectState connectState = ConnectState.DURING_CONNECTION;
    /**
     * When true, every packet goes out as a full maxPacketSize array, and a short last chunk is
     * zero-filled.
     */
    private boolean padding = false;
    /**
     * When true, send hands the whole buffer to the transport in one write, with no packet
     * splitting.
     */
    private boolean directSend = false;
    private boolean timeoutEnabled = false;
    private final IntentFilter intentFilter = new IntentFilter();

    protected Context context;
    private final UsbManager usbManager;
    protected UsbDevice usbDevice;
    protected UsbTransport transport;
    protected UsbDeviceHandle handle;

    public UsbEsDevice(Context context, UsbDevice usbDevice, UsbTransport transport) {
        this.context = context.getApplicationContext();
        this.usbDevice = usbDevice;
        this.transport = transport;
        // The manager comes from the context passed in, and the receiver is registered on the
        // application context kept above.
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        intentFilter.addAction("com.mividex.esdevice.USB_PERMISSION");
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    /**
     * Sets handle and then connected, so handle is never null while connected is true. On
     * DeviceException only connected is cleared, and no connected notice fires.
     */
    private void realConnect() {
        Logger.info(logTag,"Enter realConnect");
        try {
            handle = transport.openDevice(usbDevice, connectState == ConnectState.DURING_CONNECTION);
            Logger.info(logTag,"connected");
            connected = true;
            notifyConnected();
        } catch (DeviceException ex) {
            connected = false;
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info(logTag, "usbReceiver onReceive action:" + action);
            if (action == null) {
                return;
            }
            if (action.equals("com.mividex.esdevice.USB_PERMISSION")) {
                Logger.info(logTag, "onReceive: ACTION_USB_PERMISSION");
                // Locks the receiver object, not the device, so permission answers are handled one
                // at a time.
                synchronized (this) {
                    // The manager is asked first, so a granted permission still connects even when
                    // the intent carries no grant extra.
                    if (usbManager.hasPermission(usbDevice) || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        realConnect();
                    } else {
                        // The receiver is unregistered on denial, so a later disconnect call finds it
                        // unregistered and logs the exception.
                        UsbEsDevice.this.context.unregisterReceiver(usbReceiver);
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        Logger.info(logTag, "permission denied for device " + device);
                    }
                    // Signals on both grant and denial, so a blocked connect always wakes once the
                    // answer arrives.
                    permissionWaiter.signal();
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                Logger.info(logTag, "onReceive: ACTION_USB_DETACHED");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only a detach of this device runs the full disconnect path.
                if (device != null && device.equals(usbDevice)) {
                    disconnect();
                }
            }
        }
    };

    @Override
    protected void startDevice() {
        EsUsbDeviceJNI.setSendCallback();
    }

    @Override
    public boolean connect(boolean deviceFound) {
        // If already connected, this returns true without touching the receiver. Otherwise it
        // registers the receiver before requesting permission so the answer cannot be missed. It
        // then waits until the receiver answers, disconnect signals, or the optional 15 s timer
        // fires. On the main thread, which delivers the answer, it does not wait: it returns false
        // and the receiver connects when the answer comes.
        Logger.format(logTag, deviceFound);
        // Also returns before notifyConnecting, so a repeated call sends no second connecting
        // notice.
        if(connected) {
            Logger.info(logTag, "Already connected");
            return true;
        }
        // Fires before the null check, so a null device still gets a connecting notice before
        // connect returns false.
        notifyConnecting();
        if (usbDevice == null) {
            return false;
        }
        // On Android 13 and later, dynamic receivers need an export flag; EXPORTED lets the
        // system's permission broadcast reach it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, intentFilter);
        }

        if (usbManager.hasPermission(usbDevice)) {
            Logger.info(logTag, "Already has permission, start real connection");
            realConnect();
        } else {
            requestPermission();
            // Without the timer, the wait ends only through the receiver or disconnect. The timer is
            // 15 * 1000 = 15000 ms and signals only if the wait is still pending.
            if (timeoutEnabled) {
                MainThreads.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (permissionWaiter.isWaiting()) {
                            permissionWaiter.signal();
                        }
                    }
                }, 15 * 1000);
            }
            if (Looper.myLooper() != Looper.getMainLooper()) {
                permissionWaiter.await();
            }
        }
        if(connected) {
            // Reaches the base class only on success; a failed connect leaves deviceFound unused.
            setConnected(deviceFound);
        }
        return connected;
    }

    @Override
    public boolean disconnect() {
        Logger.info(logTag, "Enter disconnect");

        boolean wasConnected = connected;
        // Cleared before the waiter is signalled, so a connect woken by this call returns false.
        connected = false;

        if(permissionWaiter.isWaiting()) {
            permissionWaiter.signal();
        }

        try {
            // If unregistering throws, the exception is logged and disconnect goes on. Android
            // throws for a receiver that is not registered.
            context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            Logger.infoWithStack(logTag, "disconnect", e);
        }

        // Without a handle (never opened, or already closed), it returns true and sends no
        // disconnected notice.
        if (handle == null ) {
            return true;
        }
        if(handle.getUsbInterface() != null) {
            handle.getConnection().releaseInterface(handle.getUsbInterface());
        }
        handle.getConnection().close();
        // With handle cleared, a second disconnect stops at the null check, so release and close
        // run at most once per open.
        handle = null;

        // Only a link that was really up reports a disconnect; a cancelled permission wait stays
        // silent.
        if (wasConnected) {
            notifyDisconnected();
        }

        return true;
    }

    private void requestPermission() {
        Intent intent = new Intent("com.mividex.esdevice.USB_PERMISSION");
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        Logger.debug(logTag, "requestPermission, targetSdkVersion:" + targetSdkVersion + ", SDK_INT:" + sdkVersion);
        PendingIntent pendingIntent;
        // Uses FLAG_IMMUTABLE on Android 12 and later when the app targets 12 or higher, or when
        // ShadowChecker reports availability; otherwise it uses no flags. Request code 0 and the
        // same action give one reused PendingIntent.
        if (sdkVersion >= Build.VERSION_CODES.S && (targetSdkVersion >= Build.VERSION_CODES.S || ShadowChecker.isShadowAvailable())) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }
        Logger.info(logTag, "Begin to request permission");
        usbManager.requestPermission(usbDevice, pendingIntent);
    }

    protected byte[] receive() throws DeviceException {
        if(!isConnected()) {
            throw new DeviceException(CosErrorCodes.ERROR_NO_CONNECTION, "receive failed for no connection");
        }
        // Reads one reply through the current handle. Framing and timeouts belong to the
        // transport.
        return transport.readBytes(handle);
    }

    protected void send(byte[] data) throws DeviceException {
        if(!isConnected()) {
            throw new DeviceException(CosErrorCodes.ERROR_NO_CONNECTION, "send failed for no connection");
        }
        if (directSend) {
            transport.writeBytes(handle, data);
        } else {
            // The OUT endpoint under the transport's address only sets the chunk size; the write
            // itself goes through the transport.
            UsbEndpoint outEndPoint = handle.getOutEndpoint(transport.getEndpointAddress());
            int maxPacketSize = outEndPoint.getMaxPacketSize();
            // Ceiling division. For 150 bytes with a 64-byte max, 150 % 64 = 22, so 150 / 64 + 1 =
            // 3 packets. Empty data gives 0 packets and writes nothing.
            int packetCount = (data.length % maxPacketSize == 0 ? data.length / maxPacketSize : data.length / maxPacketSize + 1);
            int leftLen = data.length;
            byte[] tmp;
            for(int i = 0; i < packetCount; ++i) {
                // Gives 64, 64 and then 22 for that example, because leftLen shrinks by each
                // chunk.
                int tmpLen = leftLen < maxPacketSize ? leftLen : maxPacketSize;
                if (padding) {
                    tmp = new byte[maxPacketSize];
                } else {
                    if (tmpLen == maxPacketSize) {
                        tmp = new byte[maxPacketSize];
                    } else {
                        // Without padding, only the short last chunk gets an exact-size array,
                        // here 22 bytes.
                        tmp = new byte[tmpLen];
                    }
                }
                // Chunk i starts at i * maxPacketSize, so chunks follow each other with no
                // overlap.
                System.arraycopy(data, i * maxPacketSize, tmp, 0, tmpLen);
                transport.writeBytes(handle, tmp);
                leftLen -= tmpLen;
            }
        }
    }

    public void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }

    protected void setDirectSend(boolean directSend) {
        this.directSend = directSend;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public byte[] transceive(byte[] data) throws DeviceException {
        if (!isConnected()) {
            throw new DeviceException(CosErrorCodes.ERROR_NO_CONNECTION);
        }

        if (data == null) {
            throw new DeviceException(CosErrorCodes.ERROR_INVALID_DATA);
        }

        if (connectState == ConnectState.DURING_TRANSCEIVE) {
            // The interface is claimed with force (true). A failed claim or release is only
            // logged, and the exchange still goes ahead.
            boolean claimed = handle.getConnection().claimInterface(handle.getUsbInterface(), true);
            if (!claimed) {
                Logger.info(logTag, "Failed to claim interface");
            }
        }

        send(data);

        byte[] recvBuffer = receive();

        if (connectState == ConnectState.DURING_TRANSCEIVE) {
            boolean released = handle.getConnection().releaseInterface(handle.getUsbInterface());
            if (!released) {
                Logger.info(logTag, "Failed to release interface");
            }
        }

        return recvBuffer;
    }

    @Override
    protected void notifyConnected() {
        // Registers this device with the registry before listeners hear of the connection, and
        // drops it before they hear of the disconnect.
        UsbCallbackRegistry.getInstance().register(this);
        super.notifyConnected();
    }

    @Override
    protected void notifyDisconnected() {
        UsbCallbackRegistry.getInstance().unregister();
        super.notifyDisconnected();
    }
}
