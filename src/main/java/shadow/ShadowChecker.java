/*
 * Reports whether a plugin runtime class can be loaded by name, logging a warning when found; a
 * missing class yields false.
 */
package shadow;

import android.util.Log;

public abstract class ShadowChecker {
    public static boolean isShadowAvailable() {
        try {
            Class.forName("com.tencent.shadow.core.runtime.ShadowContext");
            Log.w("AppGlobal", "检测到ShadowContext");
            return true;
        } catch (ClassNotFoundException unused) {
            return false;
        }
    }
}
