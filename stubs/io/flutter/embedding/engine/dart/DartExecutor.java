// Stand-in for Flutter's DartExecutor: no Dart VM runs here, so the entrypoint starts nothing;
// the messenger is where the Dart side is played.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
  private final BinaryMessenger binaryMessenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return binaryMessenger;
  }

  public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
  }

  public static class DartEntrypoint {
    public static DartEntrypoint createDefault() {
      return new DartEntrypoint();
    }
  }
}
