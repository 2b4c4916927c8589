// Stand-in for the Flutter embedding's PluginRegistry (io.flutter.*), which is not served.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface Registrar {
    }

    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String key);
}
