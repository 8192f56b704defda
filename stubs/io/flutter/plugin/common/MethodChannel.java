// Stand-in for Flutter's MethodChannel: calls go through the stand-in BinaryMessenger.
package io.flutter.plugin.common;

/**
 * Unlike Flutter's MethodChannel, arguments are passed without encoding and the other side's
 * handler runs synchronously inside invokeMethod.
 */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setAppHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.sendToDart(name, new MethodCall(method, arguments), callback);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }
}
