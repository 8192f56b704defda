// Stand-in for the Flutter embedding's FlutterActivity (the engine is not served here): an
// Activity that takes the engine from provideFlutterEngine, else makes one, and hands it to
// configureFlutterEngine. It draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FlutterEngine engine = provideFlutterEngine(this);
    if (engine == null) {
      engine = new FlutterEngine(this);
      engine.getDartExecutor().executeDartEntrypoint(
          io.flutter.embedding.engine.dart.DartExecutor.DartEntrypoint.createDefault());
    }
    configureFlutterEngine(engine);
  }

  public FlutterEngine provideFlutterEngine(Context context) {
    return null;
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }
}
