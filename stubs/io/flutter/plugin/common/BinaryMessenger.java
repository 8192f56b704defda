// Stand-in for Flutter's BinaryMessenger: it joins both sides of each channel name without the
// wire codec. The app's MethodChannel calls reach the handler that the Dart side set on that name
// (notImplemented when none is set), and the Dart side's calls reach the handler that the app set.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> appHandlers = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

  void setAppHandler(String channel, MethodChannel.MethodCallHandler handler) {
    appHandlers.put(channel, handler);
  }

  void sendToDart(String channel, MethodCall call, MethodChannel.Result result) {
    deliver(dartHandlers.get(channel), call, result);
  }

  /** The Dart side: answers the app's calls on this channel; null removes the handler. */
  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }

  /** The Dart side: calls the handler that the app set on this channel. */
  public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
    deliver(appHandlers.get(channel), new MethodCall(method, arguments), result);
  }

  private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
    MethodChannel.Result reply = result != null ? result : new MethodChannel.Result() {
      @Override public void success(Object value) {}
      @Override public void error(String code, String message, Object details) {}
      @Override public void notImplemented() {}
    };
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMethodCall(call, reply);
    }
  }
}
