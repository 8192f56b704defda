package com.vellabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bridge.EngineHolder;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plays the Dart side over the Flutter stand-in's messenger of the app's cached engine. */
final class Dart {
  static final String INTENT = "com.vellabex.app/intent";
  static final String PLAYBACK = "com.vellabex.app/playback";
  static final String MEDIA = "com.vellabex.app/media_scanner";

  /** What one call was answered with. */
  static final class Reply implements MethodChannel.Result {
    volatile boolean done;
    Object value;
    String errorCode;
    boolean notImplemented;

    @Override public void success(Object result) { value = result; done = true; }

    @Override public void error(String code, String message, Object details) { errorCode = code; done = true; }

    @Override public void notImplemented() { notImplemented = true; done = true; }
  }

  /** An answer of the Dart side: notImplemented, as when it has no handler for the method. */
  static final Object NOT_IMPLEMENTED = new Object();
  /** An answer of the Dart side: none at all. */
  static final Object NO_ANSWER = new Object();

  static BinaryMessenger messenger() {
    return EngineHolder.INSTANCE.getEngine().getDartExecutor().getBinaryMessenger();
  }

  /** Calls the app and runs the main looper until the answer arrives (workers answer there). */
  static Reply call(String channel, String method, Object arguments) {
    return await(send(channel, method, arguments));
  }

  /** Calls the app without waiting for the answer. */
  static Reply send(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    messenger().callFromDart(channel, method, arguments, reply);
    return reply;
  }

  static Reply await(Reply reply) {
    long end = System.currentTimeMillis() + 20_000;
    while (!reply.done && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!reply.done) Thread.yield();
    }
    return reply;
  }

  /** Makes the Dart side listen on a channel; it keeps each call it gets and gives the answer. */
  static List<MethodCall> listen(String channel, Object answer) {
    List<MethodCall> received = new ArrayList<>();
    messenger().setDartHandler(channel, (call, result) -> {
      received.add(call);
      if (answer == NOT_IMPLEMENTED) result.notImplemented();
      else if (answer != NO_ANSWER) result.success(answer);
    });
    return received;
  }

  static List<String> methods(List<MethodCall> calls) {
    List<String> names = new ArrayList<>();
    for (MethodCall call : calls) names.add(call.method);
    return names;
  }

  static Map<String, Object> args(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }
}
