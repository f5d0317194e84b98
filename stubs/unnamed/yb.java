package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Flutter engine's FlutterActivity (the engine is a host, not rebuilt here): its
 * onCreate makes the engine and has the app configure it; no Flutter UI is shown.
 */
public class yb extends Activity {
    private gc flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new gc();
        // This default does nothing, while FlutterActivity's registers the app's generated
        // plugins.
        configureFlutterEngine(flutterEngine);
    }

    /** Lets the app register its channels on the engine. */
    public void configureFlutterEngine(gc flutterEngine) {}

    /** The engine this activity made, through which Dart's side reaches the app's channels. */
    public gc getFlutterEngine() {
        return flutterEngine;
    }
}
