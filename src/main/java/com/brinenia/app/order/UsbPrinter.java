/*
 * Queues print and cash-drawer jobs from callers and sends them to a USB printer on one background
 * daemon thread. Callers hand bytes to send2printer, send2printer2 or pushCashDrawer, which copy
 * the data into a PrintJob and return at once. The worker polls the shared queue and, for each
 * job, walks the attached USB devices. It picks the first device with a printer-class interface,
 * USB permission and matching IDs, then streams the bytes in bulk chunks and may pulse the cash
 * drawer. ScanUsb lists candidate printers for the caller to choose IDs from, and shutdown stops
 * the worker.
 */
package com.brinenia.app.order;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbPrinter {

    private static final String TAG = "PythonActivity";
    private static final int PRNSTS_BUSY = -4;
    private static final int PRNSTS_ERR = -0x100;
    private static final int PRNSTS_ERR_DRIVER = -257;
    private static final int PRNSTS_OK = 0;
    private static final int PRNSTS_OUT_OF_PAPER = -1;
    private static final int PRNSTS_OVER_HEAT = -2;
    private static final int PRNSTS_UNDER_VOLTAGE = -3;
    // ESC p 0 25 250: pulse drawer pin 0 for 50 ms on, 500 ms off.
    static final byte[] CASH_DRAWER_PULSE = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};

    private final Context mContext;
    /**
     * Unbounded and thread-safe, so producers never block; jobs are handled strictly one at a time
     * in arrival order by the single worker.
     */
    private final BlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<>();
    private final Thread workerThread;
    /**
     * Volatile so the worker sees the flag set by shutdown from another thread without extra
     * locking.
     */
    private volatile boolean isShuttingDown = false;
    /**
     * Stays empty until the first permission request, after which it holds the package name plus
     * ".action.USB_PERMISSION".
     */
    String ACTION_USB_DEVICE_PERMISSION = "";

    // Job untuk print di background
    private static class PrintJob {
        /**
         * isresetbuffer starts at 1 for every job, so each job begins with a printer reset unless
         * send2printer2 overrides it; isopendrawer is nonzero only for drawer jobs.
         */
        int vendor, product, isopendrawer, isresetbuffer;
        byte[] buffer;
        int length;
        PrintJob(int vendor, int product, byte[] buffer, int length, int isopendrawer) {
            this.vendor = vendor;
            this.product = product;
            this.buffer = buffer;
            this.length = length;
            this.isopendrawer = isopendrawer;
            this.isresetbuffer = 1;
        }
    }


        /**
         * The worker thread starts inside the constructor, so jobs can be queued as soon as the
         * object exists; being a daemon, it does not keep the process alive.
         */
        public UsbPrinter(Context ctx) {

        mContext = ctx;
		
		workerThread = new Thread(this::processQueue, "UsbPrinter-Worker");
        workerThread.setDaemon(true); 
        workerThread.start();
		}

    /**
     * Returns one "manufacturer|vendorId|productId" entry per device with a printer-class
     * interface, joined by ";", for example "X|1208|514;Y|1305|3", with IDs in decimal, or an
     * empty string when none is found.
     */
    public String ScanUsb() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        String printers = "";
        
        // Iterating the hashmap for USB printers    
        HashMap < String, UsbDevice > deviceList = usbManager.getDeviceList();
        Iterator < UsbDevice > deviceIterator = deviceList.values().iterator();
        UsbDevice usbDevice;
        
        while (deviceIterator.hasNext()) {
            usbDevice = deviceIterator.next();
            
            // Look for a printer-class interface (class 7)
            int usbInterfaceCount = usbDevice.getInterfaceCount();
            int targetInterfaceId = -1;
            
            for (int i = 0; i < usbInterfaceCount; i++) {
                if(usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    targetInterfaceId = i;
                    break;
                }
            }   
            
            if(targetInterfaceId >= 0) {
                // The permission request is asynchronous, and the device is still listed even if
                // permission has not been granted yet.
                if(!usbManager.hasPermission(usbDevice)) {
                    // Requesting the user permission.
                    ACTION_USB_DEVICE_PERMISSION = mContext.getPackageName() + ".action.USB_PERMISSION";
					PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext,0,new Intent(ACTION_USB_DEVICE_PERMISSION),PendingIntent.FLAG_IMMUTABLE);
                    usbManager.requestPermission(usbDevice, mPermissionIntent);
                }
                
                // Extracting the USB printer device id 
                String manuf = usbDevice.getManufacturerName();
                int vendorId = usbDevice.getVendorId();
                int productId = usbDevice.getProductId();

                String info = manuf + "|" + vendorId + "|" + productId;
        
                // A separator is added only before the second and later entries; a null
                // manufacturer name becomes the text "null" through string concatenation.
                printers += printers.isEmpty() ? info : ";" + info;

            }
        }
        
        return printers;
    }

    /**
     * @Parameters:-> int vendorid, int productid, byte[] buffer, int length, int isresetbuffer
     *
     **/
    public String send2printer2(int vendorid, int productid, byte[] buffer, int length, int isresetbuffer) {
    	
        // Same as send2printer, except the caller chooses whether the CAN + ESC @ reset is sent
        // first (1 sends it, any other value skips it); the drawer is never opened.
        Log.i(TAG, "USB Printer: send2printer2 called, length=" + length);
        
        // Copy buffer aman
        byte[] safeBuffer = new byte[length];
        // The copy lets the caller reuse its array after return, since the worker reads it later;
        // a length larger than buffer, or a negative one, throws here before anything is queued.
        System.arraycopy(buffer, 0, safeBuffer, 0, length);
        
        // Enqueue job
        PrintJob job = new PrintJob(vendorid, productid, safeBuffer, length, 0);
        job.isresetbuffer = isresetbuffer;
        // offer always succeeds on an unbounded queue, so "queued" means only that the job was
        // accepted, not that it printed.
        printQueue.offer(job);
        return "queued";
    }

    /**
     * Queues a print job that keeps the default reset and never opens the drawer; any failure
     * shows up only in the log.
     */
    public String send2printer(int vendorid, int productid, byte[] buffer, int length) {
    	
        Log.i(TAG, "USB Printer: send2printer called, length=" + length);
        
        // Copy buffer aman
        byte[] safeBuffer = new byte[length];
        System.arraycopy(buffer, 0, safeBuffer, 0, length);
        
        // Enqueue job
        printQueue.offer(new PrintJob(vendorid, productid, safeBuffer, length, 0));
        return "queued";
    }

    /**
     * Example: the job has a null buffer and length 0, so processJob sends the reset, skips the
     * chunk loop, finds 0 == 0 as success and sends the pulse; PRNSTS_OK is returned before any of
     * this happens.
     */
    public int pushCashDrawer(int vendorid, int productid) {
        // Enqueue cash drawer pulse job
        printQueue.offer(new PrintJob(vendorid, productid, null, 0, 1));
        return PRNSTS_OK;
    }
    
    /**
     * Shutdown worker thread gracefully
     * Call this to stop the background worker when UsbPrinter is no longer needed
     */
    public void shutdown() {
        // The interrupt wakes a waiting poll, and the flag stops the loop if the interrupt lands
        // while a job is running.
        isShuttingDown = true;
        workerThread.interrupt();
    }
    
    private void processQueue() {
        // The one-second poll timeout means the flag is rechecked at least once a second even when
        // the queue is empty.
        while (!isShuttingDown) {
            try {
                PrintJob job = printQueue.poll(1, TimeUnit.SECONDS);
                if (job != null) {
                    processJob(job);
                }
            } catch (InterruptedException e) {
                Log.i(TAG, "UsbPrinter: Worker thread interrupted or shutting down");
                return;
            } catch (Exception e) {
                // Any other failure drops only the current job, and the loop keeps serving later
                // ones.
                Log.e(TAG, "UsbPrinter: Exception in worker thread: " + e.getMessage());
            }
        }
        Log.i(TAG, "UsbPrinter: Shutting down worker thread");
    }

    /**
     * Tries the matching devices in map order until one accepts the whole buffer; a failed job is
     * logged but never requeued or reported to the caller.
     */
    private void processJob(PrintJob job) {
        byte[] buffer = job.buffer;
        int length = job.length;
        int vendorid = job.vendor;
        int productid = job.product;
        int isopendrawer = job.isopendrawer;
        int isresetbuffer = job.isresetbuffer;

        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        java.util.HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null) {
            Log.e(TAG, "USB Printer error: No device.");
            return;
        }
        
        boolean printed = false;
        
        for (UsbDevice device : deviceList.values()) {
            String deviceName = device.getManufacturerName();
            int vendor = device.getVendorId();
            int product = device.getProductId();
            
            Log.d(TAG, "USB Device found: " + deviceName +
                    " | Vendor: 0x" + Integer.toHexString(vendor) +
                    " | Product: 0x" + Integer.toHexString(product) +
                    " | Interfaces: " + device.getInterfaceCount());

            int usbInterfaceCount = device.getInterfaceCount();
            int targetInterfaceId = -1;
            UsbInterface usbInterface = null;
            
            for (int i = 0; i < usbInterfaceCount; i++) {
                usbInterface = device.getInterface(i);
                int interfaceClass = usbInterface.getInterfaceClass();
                Log.d(TAG, "  Interface " + i + " class: " + interfaceClass);
                // The break leaves usbInterface pointing at the printer interface, which the
                // endpoint search and claim below depend on.
                if (interfaceClass == UsbConstants.USB_CLASS_PRINTER) { 
                    targetInterfaceId = i;
                    break;
                }
            }
            if (targetInterfaceId < 0) {
                Log.w(TAG, "  Skipped: No printer interface (class 7) found");
                continue;
            }
            
            // After asking for permission the device is skipped for this job, since the answer
            // comes later by broadcast; a later job can use it once granted.
            if (!usbManager.hasPermission(device)) {
                ACTION_USB_DEVICE_PERMISSION = mContext.getPackageName() + ".action.USB_PERMISSION";
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_DEVICE_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                usbManager.requestPermission(device, mPermissionIntent);
                Log.e(TAG, "  Skipped: No USB permission for this device");
                continue;
            }
            
            // Check VendorID and ProductID
            if (vendorid != 0 && vendorid != vendor) {
                // A zero vendorid or productid works as a wildcard, so send2printer(0, 0, ...)
                // prints to the first permitted printer-class device.
                Log.d(TAG, "  Skipped: Vendor ID mismatch (want: 0x" + Integer.toHexString(vendorid) + ", got: 0x" + Integer.toHexString(vendor) + ")");
                continue;
            }
            if (productid != 0 && productid != product) {
                Log.d(TAG, "  Skipped: Product ID mismatch (want: 0x" + Integer.toHexString(productid) + ", got: 0x" + Integer.toHexString(product) + ")");
                continue;
            }

            Log.i(TAG, "  >>> MATCHED! Using this device for printing");

            // On failure the next device is tried; nothing is open yet, so there is nothing to
            // close.
            UsbDeviceConnection deviceConnection = usbManager.openDevice(device);
            if (deviceConnection == null) {
                Log.e(TAG, "USB Printer error: Could not obtain device connection.");
                continue;
            }

            UsbEndpoint epOut = null, epIn = null;
            Log.d(TAG, "  Interface has " + usbInterface.getEndpointCount() + " endpoints");
            // Only the first bulk OUT endpoint is used for writing; epIn is located but not read
            // from.
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint ep = usbInterface.getEndpoint(j);
                int dir = ep.getDirection();
                int type = ep.getType();
                Log.d(TAG, "    Endpoint " + j + ": dir=" + (dir == UsbConstants.USB_DIR_IN ? "" : "OUT") + ", type=" + type + ", maxPacketSize=" + ep.getMaxPacketSize());
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (epIn == null && type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        epIn = ep;
                    }
                } else {
                    if (epOut == null && type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        epOut = ep;
                    }
                }
            }
            if (epOut == null) {
                Log.e(TAG, "USB Printer error: Unable to find bulk OUT endpoint.");
                deviceConnection.close();
                continue;
            }
            
            Log.i(TAG, "  Using endpoint: maxPacketSize=" + epOut.getMaxPacketSize());

            // force=true lets the interface be claimed even if a kernel driver holds it; the
            // connection is closed on failure so it does not leak.
            if(!deviceConnection.claimInterface(usbInterface, true)) {
                Log.e(TAG, "USB Printer error: Could not claim interface.");
                deviceConnection.close();
                continue;
            }
            
            Log.i(TAG, "  Interface claimed successfully, starting data transfer...");
            try {
            
            
                // CAN followed by ESC @ clears pending data and printer state; a failure here is
                // logged and printing still goes ahead.
                if(isresetbuffer == 1) {
                    try {
                        // Reset printer dengan CAN + ESC @
                        byte[] canByte = new byte[]{0x18};
                        byte[] resetBytes = new byte[]{0x1B, 0x40};
                        deviceConnection.bulkTransfer(epOut, canByte, 1, 200);
                        deviceConnection.bulkTransfer(epOut, resetBytes, 2, 200);
                        Log.i(TAG, "USB Printer: Sent CAN + ESC @ reset before printing");
                        Thread.sleep(100); // Buffer processing
                    } catch (Exception e) {
                        Log.e(TAG, "USB Printer: Reset failed " + e.getMessage());
                    }
                }
                        
                // Tambahkan timeout untuk mencegah hang
                long startTime = new java.util.Date().getTime();
                long timeoutSec = 30; // 30 seconds timeout
                boolean success = true;
                int totalTransferred = 0;

                // Kirim data dalam chunks dengan timeout protection
                int chunkSize = 4096;
                // Example: length 10000 gives chunks of 4096, 4096 and 1808 bytes at offsets 0,
                // 4096 and 8192, each with its own 5-second transfer timeout.
                for (int offset = 0; offset < length; offset += chunkSize) {
                    // Check timeout (whole seconds elapsed)
                    long elapsed = (new java.util.Date().getTime() - startTime) / 1000;
                    // Elapsed time is checked only before each chunk and truncated to whole
                    // seconds, so the job stops at the first chunk boundary after at least 31
                    // seconds.
                    if (elapsed > timeoutSec) {
                        Log.e(TAG, "USB Printer chunk transfer TIMEOUT after " + elapsed + " seconds at offset " + offset + "/" + length);
                        success = false;
                        break;
                    }
                
                    int currentChunkSize = Math.min(chunkSize, length - offset);
                    byte[] chunk = new byte[currentChunkSize];
                    System.arraycopy(buffer, offset, chunk, 0, currentChunkSize);

                    int result = deviceConnection.bulkTransfer(epOut, chunk, currentChunkSize, 5000); // 5 second per chunk
                    // A negative result means the transfer failed; the reset tries to leave the
                    // printer ready for the next job, and the device loop then moves on.
                    if (result < 0) {
                        // Coba reset printer dengan CAN + ESC @ untuk recover
                        Log.e(TAG, "chunk transfer error, sending reset...");
                        byte[] canByte = new byte[]{0x18};
                        byte[] resetBytes = new byte[]{0x1B, 0x40};
                        deviceConnection.bulkTransfer(epOut, canByte, canByte.length, 200);
                        deviceConnection.bulkTransfer(epOut, resetBytes, resetBytes.length, 200);
                        success = false;
                        break;
                    }
                    // A short write is treated as failure, since the later chunks would print out
                    // of place.
                    if (result != currentChunkSize) {
                        Log.e(TAG, "USB Printer chunk transfer incomplete: sent=" + result + "/" + currentChunkSize + " at offset " + offset + "/" + length);
                        success = false;
                        break;
                    }
                    totalTransferred += result;
                
                    // Log progress
                    Log.d(TAG, "USB Printer progress: " + totalTransferred + "/" + length + " bytes");
                
                    // Jeda singkat antar chunk
                    try { 
                        // If interrupted, the flag is restored instead of swallowed, so the
                        // worker's next poll throws and the thread exits.
                        Thread.sleep(20); 
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }

                String error = "";
                // The total must equal length as well as success, so a zero-length drawer job
                // counts as sent and still reaches the pulse.
                if(success && totalTransferred == length) {
                    error = "";
                    Log.i(TAG, "USB Printer: Successfully sent " + totalTransferred + " bytes in chunks");

                    boolean openDrawer = isopendrawer != 0;

                    // The pulse goes out only after the print data has gone through in full, and
                    // every vendor branch sends the same five bytes with a 4-second timeout.
                    if (openDrawer) {
                        if (vendorid == 0x1BEF && productid == 0x0003) {
                            deviceConnection.bulkTransfer(epOut, CASH_DRAWER_PULSE, 5, 4000);
                        } else if (vendorid == 0x0519) {  // Star Micronics
                            deviceConnection.bulkTransfer(epOut, CASH_DRAWER_PULSE, 5, 4000);
                        } else if (vendorid == 0x04B8) {  // Epson
                            deviceConnection.bulkTransfer(epOut, CASH_DRAWER_PULSE, 5, 4000);
                        } else if (vendorid == 0x1FC9 || vendorid == 0x2BF1) {
                            deviceConnection.bulkTransfer(epOut, CASH_DRAWER_PULSE, 5, 4000);
                        } else {
                            // Default
                            deviceConnection.bulkTransfer(epOut, CASH_DRAWER_PULSE, 5, 4000);
                        }
                    }

                    // Log informasi transfer untuk debugging
                    Log.i(TAG, "USB Printer - Vendor: 0x" + Integer.toHexString(vendorid) + ", Product: 0x" + Integer.toHexString(productid) + ", HasDrawer: " + openDrawer);
                    // Only this line sets printed, so a device counts as used only after a full
                    // transfer.
                    printed = true;
                }else{
                    error = "error: transfer failed at " + totalTransferred + "/" + length;
                    Log.e(TAG, "USB Printer transfer error: " + error);
                }

            } finally {
                // Print struk selesai sudah di atas
                deviceConnection.releaseInterface(usbInterface);
            
                // Tunggu sebelum close untuk ensure printer finish processing
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            
                // The interface is released and the connection closed even if the transfer code
                // throws.
                deviceConnection.close();
            }
            
            // Extra safety: tunggu lagi sebelum lanjut ke device berikutnya
            try {
                // Runs after success as well, so each device that was opened adds at least 300 ms
                // of waiting to the job.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            
            // Stops at the first device that took the data, so a job is never printed twice.
            if(printed) {
                break; // Sukses
            }
        }
        
        // Reaching here without printed means no device both matched and accepted the full buffer.
        if(printed) {
            Log.i(TAG, "USB Printer Worker: Job completed SUCCESSFULLY");
        } else {
            Log.e(TAG, "USB Printer Worker: Job FAILED - no suitable device");
        }
    }



}
