/*
 * Stores the application context on the first init call and sets up the crash handler and logger
 * then; later calls change nothing.
 */
package appcore;

import android.content.Context;
import app.crash.CrashHandler;
import logging.Logger;

public abstract class AppGlobal {
    private static Context appContext;

    public static void init(Context c) {
        if (appContext == null) {
            appContext = c.getApplicationContext();
            CrashHandler.getInstance().init(appContext);
            Logger.init();
        }
    }
}
