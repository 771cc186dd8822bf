package app.crash;

import android.util.Log;

/**
 * One-shot monitor: await blocks until another thread calls signal.
 */
public final class BlockingLock {
    private static final String TAG = "b";
    private boolean waiting;

    public BlockingLock() {
    }

    public boolean isWaiting() {
        return this.waiting;
    }

    /**
     * waiting is true only while the caller is parked in wait(). An interrupt ends the wait early
     * and is only logged.
     */
    public void await() {
        synchronized (this) {
            this.setWaiting(true);

            try {
                this.wait();
            } catch (Exception e) {
                Log.w(TAG, e.getLocalizedMessage());
            }

            this.setWaiting(false);
        }
    }

    public void signal() {
        synchronized (this) {
            try {
                this.notifyAll();
            } catch (Exception e) {
                Log.w(TAG, e.getLocalizedMessage());
            }

        }
    }

    private void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }
}
