/*
 * Logs a crash report when a thread dies from an uncaught exception, then passes the exception on
 * to the default handler that was installed before. init must run first: it stores the application
 * context, remembers the previous default handler and installs the singleton in its place. A crash
 * then flows uncaughtException → handleException → collectInfo, which builds an ordered map of
 * stack trace, package, version and Build fields, → dumpCrashInfo, which writes one warning line
 * per entry.
 */
package app.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import logging.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    /**
     * Null when no default handler existed before init; the crash then ends after logging.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Set only by the first init call; it also acts as the flag that makes later init calls do
     * nothing.
     */
    private static Context appContext;

    public Map collectInfo(Context pContext, Throwable pThrowable) {
        // LinkedHashMap keeps insertion order, so the log lists exception, app and version before
        // the Build fields.
        Map devInfo = new LinkedHashMap();

        devInfo.put("exception", Log.getStackTraceString(pThrowable));
        devInfo.put("app", pContext.getPackageName());

        try {
            PackageManager pm = pContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pContext.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A missing versionName is stored as the text "null".
                String versionName = pi.versionName == null ? "null"
                        : pi.versionName;
                String versionCode = pi.versionCode + "";
                devInfo.put("versionName", versionName);
                devInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warnWithStack("CrashHandler", "an error occured when collect package info", e);
        }

        Field[] fields = Build.class.getDeclaredFields();
        // A field whose read or toString throws, for instance on a null value, is logged and left
        // out while the loop goes on.
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object o = field.get(null);

                if (o instanceof Object[]) {
                    Object[] array = (Object[]) o;
                    String val = "";
                    for (Object obj : array) {
                        // Each element gets a trailing space: {"arm64-v8a","armeabi-v7a"} becomes
                        // "arm64-v8a armeabi-v7a ".
                        val += obj.toString() + " ";
                    }
                    devInfo.put(field.getName(), val);
                } else {
                    devInfo.put(field.getName(), o.toString());
                }

            } catch (Exception e) {
                Logger.warnWithStack("CrashHandler", "an error occured when collect crash info", e);
            }
        }
        return devInfo;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Logging comes first so the report is written before the previous handler, which may end
        // the process, runs.
        handleException(ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    private CrashHandler() {
    }

    /**
     * 自定义异常处理:收集异常信息并输出到日志.
     *
     * @param ex 未捕获的异常
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(Throwable ex) {
        // A null throwable is neither collected nor logged.
        if (ex == null) {
            return false;
        }

        Map devInfo = collectInfo(appContext, ex);
        dumpCrashInfo(devInfo);

        return true;
    }

    public void init(Context pContext) {
        if (appContext == null) {
            appContext = pContext.getApplicationContext();
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    private void dumpCrashInfo(Map devInfo) {
        Logger.warn("CrashHandler", "**************************************************");
        Logger.warn("CrashHandler", "             application crashed!!!");
        Logger.warn("CrashHandler", "**************************************************");
        for (Object key : devInfo.keySet()) {
            // %-16s left-aligns each key in 16 columns so values line up; longer keys are printed
            // whole.
            Logger.warn("CrashHandler", String.format("%-16s: %s", key, devInfo.get(key)));
        }
    }
}
