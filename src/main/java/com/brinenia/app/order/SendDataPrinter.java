/*
 * Sends raw bytes and cash-drawer commands to a network printer over TCP without blocking the
 * caller. Each send call copies what it needs into a PrintJob and queues it. A single daemon
 * worker thread, started by the constructor, takes jobs in order; for each one it opens a fresh
 * socket, writes the data and/or drawer command, and closes it. The send methods' return value
 * only means queued, because the worker logs connection results and never reports them back.
 * shutdown stops the worker by setting a volatile flag and interrupting the thread.
 */
package com.brinenia.app.order;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SendDataPrinter {

    private final Activity mActivity;

    // === QUEUE ===
    private final BlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<>();
    private final Thread workerThread;
    /**
     * volatile, so the worker loop sees the flag when shutdown sets it from another thread.
     */
    private volatile boolean isShuttingDown = false;

    public SendDataPrinter(Activity activity) {
        this.mActivity = activity;

        // Khởi động worker thread ngay khi tạo đối tượng
        workerThread = new Thread(this::processQueue, "SendDataPrinter-Worker");
        // As a daemon, the worker does not keep the process alive, and any jobs still queued are
        // lost when the process exits.
        workerThread.setDaemon(true);
        workerThread.start();
    }

    // Dừng worker thread
    public void shutdown() {
        isShuttingDown = true;
        // The interrupt wakes a worker blocked in poll. A worker sleeping inside a send swallows
        // the interrupt and finishes its current job before it checks the flag.
        workerThread.interrupt();
    }

    /**
     * Gửi dữ liệu in qua TCP — KHÔNG BLOCK, đẩy vào hàng đợi
     */
    public int send2printer(String ip, int port, byte[] data, int length) {
        // The copy lets the caller reuse its array. A null array, a negative length or a length
        // longer than data throws here, on the caller's thread, before anything is queued.
        byte[] safeData = new byte[length];
        System.arraycopy(data, 0, safeData, 0, length);
        // No capacity was given to the queue, so offer succeeds and the job waits behind earlier
        // ones.
        printQueue.offer(new PrintJob(ip, port, safeData, length, false));
        return 0;
    }

    /**
     * Mở két tiền — KHÔNG block, đẩy vào hàng đợi
     */
    public int pushCashDrawer(String ip, int port) {
        // Drawer jobs carry no data, so the worker sends only the pulse command.
        printQueue.offer(new PrintJob(ip, port, null, 0, true));
        return 0;
    }

    /**
     * Worker thread xử lý hàng đợi: 1 connection → gửi data + drawer → đóng
     */
    private void processQueue() {
        while (!isShuttingDown) {
            try {
                // A 1-second poll timeout, rather than take, lets the loop check isShuttingDown
                // about once a second even when the queue is empty.
                PrintJob job = printQueue.poll(1, TimeUnit.SECONDS);
                if (job == null) continue;

                Log.d("SendDataPrinter", "Connecting to printer: " + job.ip + ":" + job.port);
                int retryCount = 0;
                boolean sendSuccess = false;

                // Each job gets at most two attempts, with a 300 ms pause after each failure. For
                // example, two refused connects log two errors and the job is dropped.
                while (retryCount < 2) {
                    retryCount++;
                    Log.d("SendDataPrinter", "Attempt " + retryCount);

                    try (Socket socket = new Socket()) {
                        // Connect waits at most 3000 ms.
                        socket.connect(new InetSocketAddress(job.ip, job.port), 3000);
                        try (OutputStream outputStream = socket.getOutputStream()) {

                            // Gửi dữ liệu in (nếu có)
                            if (job.buffer != null && job.length > 0) {
                                outputStream.write(job.buffer, 0, job.length);
                                outputStream.flush();
                                try {
                                    // A 100 ms pause follows each flush, before the next write or
                                    // before the socket closes.
                                    Thread.sleep(100);
                                } catch (InterruptedException ignored) {
                                }
                            }

                            // Mở két tiền (nếu được yêu cầu)
                            if (job.openCashDrawer) {
                                Log.d("SendDataPrinter", "Opening cash drawer");
                                // The pulse bytes come from UsbPrinter and are written twice, with
                                // a pause after each write.
                                byte[] drawerCmd = UsbPrinter.CASH_DRAWER_PULSE;
                                outputStream.write(drawerCmd);
                                outputStream.flush();
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ignored) {
                                }

                                outputStream.write(drawerCmd);
                                outputStream.flush();
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ignored) {
                                }
                            }

                            // An IOException from connect or from any write skips this line and
                            // the break, so the next attempt resends the whole job from the start.
                            sendSuccess = true;
                        }
                        break;
                    } catch (IOException e) {
                        Log.e("SendDataPrinter", "Failed to send data (attempt " + retryCount + "): " + e.getMessage());
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }

                if (!sendSuccess) {
                    Log.e("SendDataPrinter", "Failed after 2 attempts.");
                } else {
                    Log.d("SendDataPrinter", "Data sent successfully + drawer opened");
                }
            } catch (InterruptedException e) {
                // Only an interrupt while waiting in poll reaches this point, and it ends the
                // worker even if shutdown was never called.
                Log.i("SendDataPrinter", "Worker thread interrupted or shutting down");
                return;
            }

        }
        Log.i("SendDataPrinter", "Shutting down worker thread");
    }

    /** Class đại diện cho một lệnh in cần gửi */
    private static class PrintJob {
        String ip;
        int port;
        /**
         * buffer is null and length is 0 for drawer-only jobs.
         */
        byte[] buffer;
        int length;
        boolean openCashDrawer;

        PrintJob(String ip, int port, byte[] buffer, int length, boolean openCashDrawer) {
            this.ip = ip;
            this.port = port;
            this.buffer = buffer;
            this.length = length;
            this.openCashDrawer = openCashDrawer;
        }
    }
}
