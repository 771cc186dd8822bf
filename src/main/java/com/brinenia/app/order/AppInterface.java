/*
 * Writes a message passed in from Flutter to the Android debug log.
 */
package com.brinenia.app.order;

import android.util.Log;

public class AppInterface {
    public void doSomethingFromFlutter(String message) {
        Log.d("WebView",""+message);
    }
}
