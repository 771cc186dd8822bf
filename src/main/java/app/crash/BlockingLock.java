package app.crash;

import android.util.Log;

/**
 * One-shot monitor: await blocks until another thread calls signal.
 */
public final class BlockingLock {
    private static final String TAG = "b";
    private boolean waiting;
    private boolean signalled;

    public BlockingLock() {
    }

    public boolean isWaiting() {
        return this.waiting;
    }

    /**
     * waiting is true only while the caller is parked in wait(). Returns once signal has been
     * called, also when that came first, and takes that signal. An interrupt ends the wait early
     * and is only logged.
     */
    public void await() {
        synchronized (this) {
            this.setWaiting(true);

            try {
                while (!this.signalled) {
                    this.wait();
                }
            } catch (Exception e) {
                Log.w(TAG, e.getLocalizedMessage());
            }

            this.signalled = false;
            this.setWaiting(false);
        }
    }

    public void signal() {
        synchronized (this) {
            try {
                this.signalled = true;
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
