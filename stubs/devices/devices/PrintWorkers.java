// Part of the device stand-ins: waits until the app's print workers (daemon threads named
// "...-Worker") have taken every queued job, that is, each has stayed parked in its queue's poll.
package devices;

import java.util.Arrays;
import java.util.Map;

public final class PrintWorkers {
    private PrintWorkers() {
    }

    /** Returns once every worker has been idle for half a second, or after a minute. */
    public static void awaitIdle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        int idleSamples = 0;
        while (idleSamples < 10 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idleSamples = allIdle() ? idleSamples + 1 : 0;
        }
    }

    private static boolean allIdle() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().endsWith("-Worker") && Arrays.stream(thread.getValue()).noneMatch(
                    frame -> frame.getClassName().endsWith("LinkedBlockingQueue") && frame.getMethodName().equals("poll"))) {
                return false;
            }
        }
        return true;
    }
}
