/*
 * Checks BlockingLock.await: a signal given before await is kept, so await returns at once, while
 * a bare monitor wakeup with no signal leaves the waiter blocked until signal comes.
 */
package app.crash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockingLockTest {
    @Test(timeout = 5000)
    public void awaitTakesASignalThatCameFirstAndSleepsThroughAWakeupWithoutOne() throws Exception {
        BlockingLock lock = new BlockingLock();
        lock.signal();
        lock.await();

        Thread waiter = new Thread(lock::await);
        waiter.start();
        boolean woken = false;
        // Polls until the waiter sits inside await, then calls notifyAll under the lock's monitor
        // as a wakeup with no signal.
        while (!woken) {
            Thread.sleep(10);
            synchronized (lock) {
                if (lock.isWaiting()) {
                    lock.notifyAll();
                    woken = true;
                }
            }
        }
        waiter.join(200);
        assertTrue(waiter.isAlive());
        lock.signal();
        waiter.join(1000);
        assertFalse(waiter.isAlive());
    }
}
