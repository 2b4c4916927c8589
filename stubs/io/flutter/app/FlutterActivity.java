// Stand-in for the Flutter embedding's FlutterActivity (io.flutter.*), which is not served. It
// shows a FlutterView, the messenger of the channels, in place of the engine's screens.
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

import java.util.HashSet;
import java.util.Set;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final Set<String> plugins = new HashSet<>();
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterView = new FlutterView(this);
        setContentView(flutterView);
    }

    public FlutterView getFlutterView() {
        return flutterView;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        plugins.add(pluginKey);
        return new Registrar() {
        };
    }

    @Override
    public boolean hasPlugin(String key) {
        return plugins.contains(key);
    }
}
