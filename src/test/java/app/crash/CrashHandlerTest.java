/*
 * Tests CrashHandler: collectInfo builds an ordered report map for a throwable, and init makes the
 * singleton the process-wide default uncaught handler while it keeps the previous handler to
 * forward crashes to.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void collectInfoListsExceptionPackageAndVersionBeforeBuildFields() {
        // The first four keys come in this fixed order, which needs a map that keeps insertion
        // order; build fields such as MODEL follow and mirror android.os.Build.
        Map<?, ?> info = CrashHandler.getInstance().collectInfo(context, new IllegalStateException("boom"));
        List<Object> keys = new ArrayList<>(info.keySet());
        assertEquals(List.of("exception", "app", "versionName", "versionCode"), keys.subList(0, 4));
        assertTrue(((String) info.get("exception")).contains("IllegalStateException: boom"));
        assertEquals("com.brinenia.app.order", info.get("app"));
        assertEquals(Build.MODEL, info.get("MODEL"));
    }

    @Test
    public void uncaughtExceptionIsHandedOnToTheHandlerInstalledBefore() {
        // AppGlobal.init may have installed the handler in an earlier test of this sandbox.
        ReflectionHelpers.setStaticField(CrashHandler.class, "appContext", null);
        // A one-element array lets the lambda record the forwarded throwable, since a lambda may
        // only capture effectively final locals.
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        CrashHandler.getInstance().init(context);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        RuntimeException crash = new RuntimeException("crash");
        // Called directly rather than by throwing, so the test thread survives; the very same
        // throwable object must reach the earlier handler.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn[0]);
    }
}
