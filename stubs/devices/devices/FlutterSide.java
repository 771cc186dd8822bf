// Stand-in for the Flutter side of the app's channel: it makes one call through the Flutter
// embedding's DartExecutor, lets the main looper run what the call posted, and gives the reply.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

public final class FlutterSide {
    public static final String CHANNEL = "com.brinenia.app.order/app";

    private FlutterSide() {
    }

    /** "success VALUE", "error CODE MESSAGE", "notImplemented", or "none" where no reply came. */
    public static String call(FlutterActivity activity, String method, Map<String, Object> arguments) {
        String[] reply = {"none"};
        activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = "success " + result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode + " " + errorMessage;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        // The SDK posts its connect events to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }
}
