package logging;

/**
 * Static logging entry points that take a tag first; AppGlobal.init calls init once, inside its
 * first-call guard.
 */
public abstract class Logger {
    public static void init() {
    }

    public static void info(String tag, String msg) {
    }

    public static void infoWithStack(String tag, String msg, Throwable t) {
    }

    public static void error(String tag, Throwable t) {
    }

    public static void format(String tag, Object... args) {
    }

    public static void warn(String tag, String msg) {
    }

    public static void warnWithStack(String tag, String msg, Throwable t) {
    }

    public static void debug(String tag, String msg) {
    }

    public static void verbose(String tag, String msg) {
    }
}
