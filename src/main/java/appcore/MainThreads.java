/*
 * Provides two shared handlers, one bound to the main looper and one to a background HandlerThread
 * started once when the class loads. Work posted to workerHandler runs in order on that single
 * thread.
 */
package appcore;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

public abstract class MainThreads {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private static final SparseArray pendingMessages = new SparseArray();
    public static final Handler workerHandler;

    static {
        HandlerThread workThread = new HandlerThread(MainThreads.class.getName());
        workThread.start();
        workerHandler = new Handler(workThread.getLooper());
    }
}
