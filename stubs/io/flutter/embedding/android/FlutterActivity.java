// Stand-in for the Flutter engine's FlutterActivity: a plain Activity that builds a FlutterEngine
// in onCreate and hands it to configureFlutterEngine. Nothing is drawn; Dart is played by whoever
// holds the engine's messenger (tests, AppExample).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine made in onCreate; its messenger is where the Dart side sends and listens. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
