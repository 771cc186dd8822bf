/*
 * Registers one Flutter method channel and routes each named call to a native helper: debug
 * logging, the Android ID, USB printing and drawer, LAN printing and drawer, the built-in image
 * printer and the QR display device. The USB, LAN and QR helpers are created on first use and then
 * reused, so later calls share their state, including the LAN helper's single worker queue. Any
 * Throwable raised while handling a call is caught and returned to Dart as NATIVE_ERROR. Unknown
 * method names get notImplemented.
 */
package com.brinenia.app.order;

import android.provider.Settings;
import android.util.Log;

import com.mividex.qrspk.ESQRDevice;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
    private static final String CHANNEL = "com.brinenia.app.order/app";
    /**
     * Helpers stay null until the first call that needs them and are then kept for the activity's
     * lifetime.
     */
    UsbPrinter usbPrinter = null;
    SendDataPrinter sendDataPrinter = null;
    ESQRWraper esqrWraper = null;
    ESQRDevice esqrDevice = null;
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    try {
                        if ("doSomethingFromFlutter".equals(call.method)) {
                            String message = call.argument("message");
                            // A missing message argument is logged as an empty string rather than
                            // passed on as null.
                            if (message == null) message = "";
                            new AppInterface().doSomethingFromFlutter(message);
                            result.success("");
                        } else if ("getAndroidId".equals(call.method)) {
                            result.success(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        } else if("scanUsb".equals(call.method)){
                            if(usbPrinter == null) usbPrinter = new UsbPrinter(this);
                            result.success(usbPrinter.ScanUsb());
                        }else if("printToUsb".equals(call.method)){
                            if(usbPrinter == null) usbPrinter = new UsbPrinter(this);
                            // Unboxing into int throws if the argument is missing or is not an
                            // Integer; the catch at the end turns that into a NATIVE_ERROR reply.
                            int vendorId = call.argument("vendorId");
                            int productId = call.argument("productId");
                            byte[] buffer = call.argument("data");
                            int size = call.argument("length");
                            // The USB helper's string result goes back to Dart unchanged.
                            String rtValue = usbPrinter.send2printer(vendorId,productId, buffer, size);
                            result.success(rtValue);
                        }else if("printToUsb2".equals(call.method)){
                            if(usbPrinter == null) usbPrinter = new UsbPrinter(this);
                            int vendorId = call.argument("vendorId");
                            int productId = call.argument("productId");
                            byte[] buffer = call.argument("data");
                            int size = call.argument("length");
                            // isResetBuffer is read as an int flag and passed straight through to
                            // send2printer2.
                            int isResetBuffer = call.argument("isResetBuffer");
                            result.success(usbPrinter.send2printer2(vendorId, productId, buffer, size, isResetBuffer));
                        }else if("openCashDrawerUsb".equals(call.method)){
                            if(usbPrinter == null) usbPrinter = new UsbPrinter(this);
                            int vendorId = call.argument("vendorId");
                            int productId = call.argument("productId");
                            result.success(usbPrinter.pushCashDrawer(vendorId, productId));
                        }else if("printToLan".equals(call.method)){
                            if(sendDataPrinter == null) sendDataPrinter = new SendDataPrinter(this);
                            String ip = call.argument("ip");
                            int port = call.argument("port");
                            byte[] buffer = call.argument("data");
                            int size = call.argument("length");
                            // send2printer only queues the job and returns 0, so this success
                            // means the job was queued, not that the printer received it.
                            result.success(sendDataPrinter.send2printer(ip, port, buffer, size));
                        }else if("openCashDrawerLan".equals(call.method)){
                            if(sendDataPrinter == null) sendDataPrinter = new SendDataPrinter(this);
                            String ip = call.argument("ip");
                            int port = call.argument("port");
                            // Queues a drawer-only job; the reply of 0 is sent before any
                            // connection is attempted.
                            result.success(sendDataPrinter.pushCashDrawer(ip, port));
                        }else if("printImage".equals(call.method)){
                            String path = call.argument("path");
                            // A new DevicePrinter is made for each call, and its 0 or 1 result
                            // goes back to Dart.
                            result.success(new DevicePrinter().PrintImage(path));
                        }else if("initESQR".equals(call.method)){
                            // The first call builds the wrapper and connects. Later calls rebuild
                            // it only when the current device is unavailable, after telling the
                            // singleton to disconnect.
                            if(esqrWraper == null){
                                esqrWraper = new ESQRWraper(this);
                                esqrWraper.connect();
                            }else{
                                if(esqrWraper.isAvailable() == 0){
                                    ESQRDevice.getInstance().disconnect();
                                    esqrWraper = new ESQRWraper(this);
                                    esqrWraper.connect();
                                }

                            }

                            // The reply is isAvailable's 1 or 0, so a failed connect reaches Dart
                            // as 0 rather than as an error.
                            result.success(esqrWraper.isAvailable());

                        }else if("displayQRCode".equals(call.method)){

                            // type selects the action: 1 and 4 show a QR code with payment
                            // details, 2 calls payAnnouncementWithAmount, 3 calls displayLogo and
                            // 10 uses the bank-transfer overload. Any other value does nothing and
                            // still gets a null reply.
                            int type = call.argument("type");
                            if(type == 1){
                                String qrcode = call.argument("qrcode");
                                // amount is read through Number because Dart integers can arrive
                                // as Integer or Long, and longValue accepts both.
                                long amount = ((Number) call.argument("amount")).longValue();
                                String payGateName = call.argument("payGateName");
                                String merchantName = call.argument("merchantName");
                                String merchantID = call.argument("merchantID");
                                int displayTime = call.argument("displayTime");
                                // Only an empty string is skipped; a null qrcode is not equal to
                                // "" and so is passed to displayQRCode.
                                if(!"".equals(qrcode)) {
                                    ESQRDevice.getInstance().displayQRCode(qrcode, amount, payGateName, merchantName, merchantID, displayTime);
                                }
                                else Log.d("mainactivity","Can not get qrcode from base 64 image");
                            }else if(type == 2){
                                //像ESer机器里写入语音播放列表
                                try {
                                    // Errors here, such as a missing amount, are only logged, so
                                    // Dart still receives the null success below.
                                    long amount = ((Number) call.argument("amount")).longValue();
                                    ESQRDevice.getInstance().payAnnouncementWithAmount(amount);
                                } catch(Exception e){
                                    Log.d("mainactivity", "displayQRCode exception: " + e.getMessage());
                                }
                            }else if(type == 3){
                                ESQRDevice.getInstance().displayLogo();
                            }else if(type == 4){
                                String qrcode = call.argument("qrcode");
                                long amount = ((Number) call.argument("amount")).longValue();
                                String payGateName = call.argument("payGateName");
                                String merchantName = call.argument("merchantName");
                                String merchantID = call.argument("merchantID");
                                int displayTime = call.argument("displayTime");
                                // Type 4 differs from type 1 in this default, where a displayTime
                                // of 0 becomes 300, and in logging the qrcode.
                                if(displayTime == 0) displayTime = 300;
                                Log.d("mainactivity", "qrcode:" + qrcode);
                                if(!"".equals(qrcode)) {
                                    ESQRDevice.getInstance().displayQRCode(qrcode, amount, payGateName, merchantName, merchantID, displayTime);
                                }
                                else Log.d("mainactivity","Can not get qrcode from base 64 image");
                            }
                            else if(type == 10){
                                String targetBank = call.argument("targetBank");
                                String targetAccountNumber = call.argument("targetAccountNumber");
                                long amount = ((Number) call.argument("amount")).longValue();
                                String invoiceCode = call.argument("invoiceCode");
                                String accountName = call.argument("accountName");
                                int displayTime = call.argument("displayTime");
                                // This overload takes bank, account, amount, invoice code, account
                                // name and display time, and none of them is checked for empty
                                // values first.
                                ESQRDevice.getInstance().displayQRCode(targetBank,targetAccountNumber,amount,invoiceCode,accountName,displayTime);
                            }
                            // Every type branch, unknown types included, ends with a null success
                            // unless an exception escaped.
                            result.success(null);
                        }
                        else {
                            result.notImplemented();
                        }
                    } catch (Throwable t) {
                        Log.e("MainActivity", "channel handler error for method=" + call.method, t);
                        // Only the Throwable's message is sent to Dart; the stack trace stays in
                        // the log.
                        result.error("NATIVE_ERROR", t.getMessage(), null);
                    }
                });
    }
}
