// Stand-in for Flutter's FlutterEngine: it runs no Dart code and only carries the executor whose
// messenger joins the app's channels to the Dart side that a test or the launcher plays.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public FlutterEngine(Context context) {
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
