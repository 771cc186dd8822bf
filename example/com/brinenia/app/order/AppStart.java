package com.brinenia.app.order;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import devices.DeviceConnection;
import devices.FlutterSide;
import devices.LanPrinter;
import devices.PrintWorkers;
import devices.QrDisplay;
import devices.ReceiptPrinter;

/**
 * The start: Robolectric hosts the app and this plays the rest of the host's part. It starts
 * MainActivity, then reads the input file (system property "input") line by line: a line either
 * attaches a device or is one channel call from the Flutter side, whose reply it prints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceConnection.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Android gives the device a random 64-bit ANDROID_ID on first boot.
        String androidId = String.format("%016x", new SecureRandom().nextLong());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // As on Android, an image that can't be read decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject step = new JSONObject(line);
            if (step.has("attach")) {
                attach(step);
            } else {
                call(activity, step.getString("method"), step.optJSONObject("arguments"));
            }
        }
        // Print jobs run on the app's daemon worker threads.
        PrintWorkers.awaitIdle();
    }

    private static void attach(JSONObject step) throws Exception {
        String device = step.getString("attach");
        if ("printer".equals(device)) {
            ReceiptPrinter.attach(step.getInt("vendorId"), step.getInt("productId"), step.optString("manufacturer"));
        } else if ("display".equals(device)) {
            QrDisplay.attach();
        } else if ("lanPrinter".equals(device)) {
            LanPrinter.start(step.getInt("port"));
        } else {
            throw new IllegalArgumentException("unknown device: " + device);
        }
        System.out.println("attached " + step);
    }

    private static void call(MainActivity activity, String method, JSONObject json) throws Exception {
        // As Flutter's standard codec delivers them: org.json gives Integer or Long for whole
        // numbers, and the print data is bytes (Dart's Uint8List).
        Map<String, Object> arguments = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                arguments.put(key, "data".equals(key) ? ((String) value).getBytes(StandardCharsets.UTF_8) : value);
            }
        }
        System.out.println("call " + method + " " + (json == null ? "{}" : json));
        System.out.println("reply " + method + ": " + FlutterSide.call(activity, method, arguments));
    }
}
