package com.mividex.qrspk;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import app.error.DeviceException;
import appcore.AppGlobal;
import com.mividex.esdevice.interfaces.EsDevice;
import logging.Logger;

/**
 * Singleton entry point. Every device method is synchronized so commands from different threads do
 * not interleave on one link. Commands return silently when not connected and only log device
 * errors, so callers get no failure result.
 */
public class ESQRDevice {
    private final QrDeviceLink session = new QrDeviceLink();
    private Context context;
    private StateChangeListener listener;

    private ESQRDevice() {
    }

    /**
     * Get the singleton instance of ESQRDevice.
     *
     * @return the singleton instance
     */
    public static ESQRDevice getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Initializes the SDK.
     *
     * @param context any context; its application context is kept.
     */
    public void init(Context context) {
        // Must run before updateUsbDevice, which passes this context to the link.
        this.context = context.getApplicationContext();
        AppGlobal.init(this.context);
    }

    /**
     * @param device the device that you want to check.
     * @return true if the device has the expected vendor and product id, false otherwise.
     */
    public boolean isAvailable(UsbDevice device) {
        // The device must not be null. Only the vendor and product IDs are compared.
        return device.getVendorId() == 7848 && device.getProductId() == 49216;
    }

    /**
     * Display QR Code using device internal data.
     *
     * @param bankId          target bank ID
     * @param bankAccountId   target bank account
     * @param paymentAmount   payment amount (in VND)
     * @param paymentContent  transfer content
     * @param bankAccountName target bank account name
     * @param displayDuration display duration
     */
    public synchronized void displayQRCode(String bankId, String bankAccountId, long paymentAmount, String paymentContent, String bankAccountName, int displayDuration) {
        // Order: clear, QR, amount, account name, account ID, timer. A DeviceException stops the
        // remaining commands, and whatever was already sent stays on screen.
        Logger.info("ES", "enter displayQRCode with targetBank");
        if (!isConnected()) {
            Logger.warn("ES", "not connected");
            return;
        }

        // The amount becomes its decimal digits, for example 50000 gives "50000". The payload gets
        // its CRC appended below.
        EmvQrBuilder qrBuilder = EmvQrBuilder.build("" + paymentAmount, paymentContent, bankAccountId, bankId);

        try {
            session.send(QrCommand.clearDisplay());

            session.send(QrCommand.qrDisplay(qrBuilder.getPayloadWithCrc()));

            {
                // The status is cached after the first query, so later blocks reuse it until
                // reconnect or close. Code 0 selects positions 156, 176, 196 and 230; any other
                // code selects 220, 244, 268 and 292.
                QrDeviceLink.DeviceStatus status = session.queryStatus();
                int x;

                if (status.code == 0) {
                    x = 156;
                } else {
                    x = 220;
                }

                session.send(QrCommand.displayString(x, paymentAmount + " VND"));
            }

            {
                QrDeviceLink.DeviceStatus status = session.queryStatus();
                int x;

                if (status.code == 0) {
                    x = 176;
                } else {
                    x = 244;
                }

                session.send(QrCommand.displayString(x, bankAccountName));
            }

            {
                QrDeviceLink.DeviceStatus status = session.queryStatus();
                int x;

                if (status.code == 0) {
                    x = 196;
                } else {
                    x = 268;
                }

                session.send(QrCommand.displayString(x, bankAccountId));
            }

            {
                QrDeviceLink.DeviceStatus status = session.queryStatus();
                int x;

                if (status.code == 0) {
                    x = 230;
                } else {
                    x = 292;
                }

                session.send(QrCommand.displayTime(x, displayDuration));
            }
        } catch (DeviceException e) {
            Logger.warn("ES", "process failed:" + e.getMessage());
        }

        Logger.info("ES", "leave displayQRCode with targetBank");
    }


    /**
     * Display QR Code using external data.
     *
     * @param qrPayload       the entire QR content
     * @param paymentAmount   payment amount
     * @param bankName        text shown on the top line
     * @param bankAccountName text shown below the amount
     * @param bankAccountId   text shown below the account name
     * @param displayDuration display duration
     */
    public synchronized void displayQRCode(String qrPayload, long paymentAmount, String bankName, String bankAccountName, String bankAccountId, int displayDuration) {
        // The payload is sent as given, with no CRC added. Unlike the other variant, this one also
        // writes bankName at position 0.
        Logger.info("ES", "enter displayQRCode with qrData");
        if (!isConnected()) {
            Logger.warn("ES", "not connected");
            return;
        }

        try {
            session.send(QrCommand.clearDisplay());

            session.send(QrCommand.qrDisplay(qrPayload));

            session.send(QrCommand.displayString(0, bankName));

            {
                QrDeviceLink.DeviceStatus status = session.queryStatus();
                int x;

                if (status.code == 0) {
                    x = 156;
                } else {
                    x = 220;
                }

                session.send(QrCommand.displayString(x, paymentAmount + " VND"));
            }

            {
                QrDeviceLink.DeviceStatus status = session.queryStatus();
                int x;

                if (status.code == 0) {
                    x = 176;
                } else {
                    x = 244;
                }

                session.send(QrCommand.displayString(x, bankAccountName));
            }

            {
                QrDeviceLink.DeviceStatus status = session.queryStatus();
                int x;

                if (status.code == 0) {
                    x = 196;
                } else {
                    x = 268;
                }

                session.send(QrCommand.displayString(x, bankAccountId));
            }

            {
                QrDeviceLink.DeviceStatus status = session.queryStatus();
                int x;

                if (status.code == 0) {
                    x = 230;
                } else {
                    x = 292;
                }

                session.send(QrCommand.displayTime(x, displayDuration));
            }
        } catch (DeviceException e) {
            Logger.warn("ES", "process failed:" + e.getMessage());
        }

        Logger.info("ES", "leave displayQRCode with qrData");
    }

    /**
     * Clear the display screen.
     */
    public synchronized void clearDisplay() {
        Logger.info("ES", "enter clearDisplay");
        if (!isConnected()) {
            Logger.warn("ES", "not connected");
            return;
        }

        try {
            session.send(QrCommand.clearDisplay());
        } catch (DeviceException e) {
            Logger.warn("ES", "transceive failed:" + e.getMessage());
        }

        Logger.info("ES", "leave clearDisplay");
    }

    /**
     * Display the logo picture.
     */
    public synchronized void displayLogo() {
        Logger.info("ES", "enter displayLogo");
        if (!isConnected()) {
            Logger.warn("ES", "not connected");
            return;
        }

        try {
            session.send(QrCommand.clearDisplay());

            session.send(QrCommand.displayPicture());
        } catch (DeviceException e) {
            Logger.warn("ES", "process failed:" + e.getMessage());
        }

        Logger.info("ES", "leave displayLogo");
    }

    /**
     * Play the payment voice announcement.
     */
    public synchronized void payAnnouncementWithAmount(long paymentAmount) {
        Logger.info("ES", "enter payAnnouncementWithAmount");
        if (!isConnected()) {
            Logger.warn("ES", "not connected");
            return;
        }

        try {
            // Clears queued audio before the amount announcement, which is sent as decimal digits.
            session.send(QrCommand.clearAudio());
            session.send(QrCommand.payAudio("" + paymentAmount));
        } catch (DeviceException e) {
            Logger.warn("ES", "process failed:" + e.getMessage());
        }

        Logger.info("ES", "leave payAnnouncementWithAmount");
    }

    /**
     * Set the state change listener.
     */
    public synchronized void setStateChangeListener(StateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Get the embedded SDK version number.
     *
     * @return SDK version
     */
    public String getVersion() {
        return "1.1.0";
    }

    public synchronized boolean isConnected() {
        return this.session.isConnected();
    }

    /**
     * @param device the USB device that about be connected.
     */
    public synchronized void updateUsbDevice(UsbDevice device) {
        Logger.info("ES", "enter updateUsbDevice");
        // Closes any previous link first. session.connect returns after the permission and open
        // steps finish, or on the main thread before a permission answer, and it reports failure
        // only through isConnected.
        this.disconnect();
        session.connect(this.context, device, new EsDevice.ConnectionListener() {
            @Override
            public void onConnecting() {
            }

            @Override
            public void onConnected() {
                // The listener is read when the event fires, so setting a listener after
                // connecting still takes effect.
                if (listener != null)
                    listener.onConnected();
            }

            @Override
            public void onDisconnected() {
                if (listener != null)
                    listener.onDisconnected();
            }
        });
        Logger.info("ES", "leave updateUsbDevice");
    }

    public synchronized void disconnect() {
        session.close();
    }

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private abstract static class InstanceHolder {
        static final ESQRDevice INSTANCE = new ESQRDevice();
    }
}
