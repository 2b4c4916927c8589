// Stand-in for Fabric (io.fabric.sdk.android), which is not served and sends to an analytics
// service. It only keeps the kits that it is started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<?>, Kit> kits = new HashMap<>();

    public static Fabric with(Context context, Kit... started) {
        for (Kit kit : started) {
            kits.put(kit.getClass(), kit);
        }
        return new Fabric();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Kit> T getKit(Class<T> type) {
        return (T) kits.get(type);
    }
}
