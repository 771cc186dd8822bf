/*
 * Finds a HID-class USB device and hands it to the shared ESQRDevice singleton, tracking
 * connection state through a listener. The constructor initialises the singleton with the context.
 * connect then walks every USB device and each of its interfaces. isAvailable reports 1 only after
 * connect has stored a device that the singleton also reports as available. Results are given as 1
 * or 0 rather than booleans.
 */
package com.brinenia.app.order;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.mividex.qrspk.ESQRDevice;
import com.mividex.qrspk.StateChangeListener;

import java.util.HashMap;
import java.util.Iterator;

public class ESQRWraper {

    private static final String TAG = "python";

    private static final int PRNSTS_OK = 0;
    private static final int PRNSTS_OUT_OF_PAPER = -1;
    private static final int PRNSTS_OVER_HEAT = -2;
    private static final int PRNSTS_UNDER_VOLTAGE = -3;
    private static final int PRNSTS_BUSY = -4;
    private static final int PRNSTS_ERR = -256;
    private static final int PRNSTS_ERR_DRIVER = -257;

    Context mContext;
    String ACTION_USB_DEVICE_PERMISSION = "";

    /**
     * Set to 1 or 0 only by the listener callbacks registered in connect.
     */
    int _isConnected = 0;
    UsbDevice _usbDevice;

    public ESQRWraper(Context context){
        mContext = context;
        ESQRDevice.getInstance().init(mContext);
        _isConnected = 0;
        _usbDevice = null;
    }

    public int isAvailable(){
        if (_usbDevice != null && ESQRDevice.getInstance().isAvailable(_usbDevice)){
            return 1;
        }else{
            return 0;
        }
    }

    public int connect(){

        UsbManager usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // With no device list, 0 is returned without touching the singleton.
        if(deviceList==null) return 0;
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while(deviceIterator.hasNext()){
            UsbDevice usb = deviceIterator.next();
            int interfaceClass;
            for (int i = 0; i < usb.getInterfaceCount(); i++) {

                interfaceClass  = usb.getInterface(i).getInterfaceClass();
                Log.d(TAG, "usb.device class = " + interfaceClass);
                // Each HID match registers the listener again and replaces the stored device, so
                // when several match, the last one in iteration order is kept.
                if(interfaceClass == UsbConstants.USB_CLASS_HID){
                    ESQRDevice.getInstance().setStateChangeListener(new StateChangeListener() {
                        @Override
                        public void onConnected() {
                            _isConnected = 1;
                        }

                        @Override
                        public void onDisconnected() {
                            _isConnected = 0;
                        }
                    });
                    ESQRDevice.getInstance().updateUsbDevice(usb);
                    _usbDevice = usb;
                }
            }
        }

        // Returns 1 if this or an earlier call on this instance stored a device, since connect
        // never clears _usbDevice.
        return _usbDevice == null ? 0 : 1;
    }
}
