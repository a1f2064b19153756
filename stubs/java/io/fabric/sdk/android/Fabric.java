/*
 * Stand-in for Fabric's kit registry (not served by any registry; analytics are not rebuilt).
 * It keeps the kits it is given and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<?>, Kit> KITS = new LinkedHashMap<>();
    private static final Fabric INSTANCE = new Fabric();

    public static synchronized Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            KITS.put(kit.getClass(), kit);
        }
        return INSTANCE;
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        Kit kit = KITS.get(type);
        if (kit == null) {
            try {
                kit = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return null;
            }
            KITS.put(type, kit);
        }
        return type.cast(kit);
    }
}
