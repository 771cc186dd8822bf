/*
 * Thin static wrappers over android.util.Log, one per level, passing tag and message straight
 * through; init does nothing, so no setup order is needed.
 */
package logging;

import android.util.Log;

import java.util.Arrays;

public abstract class Logger {
    public static void init() {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void infoWithStack(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public static void error(String tag, Throwable t) {
        // String.valueOf yields the throwable's toString, or "null" for a null throwable.
        Log.e(tag, String.valueOf(t), t);
    }

    public static void format(String tag, Object... args) {
        // Arrays.toString prints the arguments as one bracketed list, e.g. [a, 1].
        Log.d(tag, Arrays.toString(args));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warnWithStack(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }
}
