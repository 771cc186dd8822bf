// Stand-in for Flutter's BinaryMessenger: where a channel's handler is set.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
