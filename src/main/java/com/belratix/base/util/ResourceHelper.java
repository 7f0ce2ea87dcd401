/*
 * Maps resource names to integer IDs by reading static fields of the app's generated R inner
 * classes through reflection. A per-class cache ensures each name is looked up reflectively at
 * most once. The six public getters each pick one R class and delegate to getResource.
 */
package com.belratix.base.util;

import android.util.Log;

import com.belratix.app.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class ResourceHelper {
    /**
     * Holds one name-to-ID map per R class. Only the six classes put here in the static block are
     * supported, since getResource uses the map from cache.get without a null check.
     */
    private static Map<Class<?>, Map<String, Integer>> cache = new HashMap<Class<?>, Map<String, Integer>>();
    static {
        cache.put(com.belratix.app.R.id.class, new HashMap<String, Integer>());
        cache.put(com.belratix.app.R.drawable.class, new HashMap<String, Integer>());
        cache.put(com.belratix.app.R.layout.class, new HashMap<String, Integer>());
        cache.put(com.belratix.app.R.string.class, new HashMap<String, Integer>());
        cache.put(com.belratix.app.R.anim.class, new HashMap<String, Integer>());
        cache.put(com.belratix.app.R.raw.class, new HashMap<String, Integer>());
    }
    public static int getId(String stringId) {
        return getResource(com.belratix.app.R.id.class, stringId);
    }
    public static int getDrawable(String stringDrawable) {
        return getResource(com.belratix.app.R.drawable.class, stringDrawable);
    }
    public static int getLayout(String stringLayout) {
        return getResource(com.belratix.app.R.layout.class, stringLayout);
    }
    public static int getString(String stringString) {
        return getResource(com.belratix.app.R.string.class, stringString);
    }
    public static int getAnim(String stringAnim) {
        return getResource(com.belratix.app.R.anim.class, stringAnim);
    }
    public static int getRaw(String stringRaw) {
        return getResource(com.belratix.app.R.raw.class, stringRaw);
    }

    protected static int getResource(Class<?> resourceClass, String resourceName) {
        Map<String, Integer> container = cache.get(resourceClass);
        Integer value = container.get(resourceName);
        if (value == null) {
            try {
                // Reads the static int field named resourceName. A missing name yields 0, which is
                // cached too, so later misses skip both reflection and logging. Example:
                // getDrawable("icon") reads R.drawable.icon once and then serves it from the map.
                value = resourceClass.getField(resourceName).getInt(null);
            } catch (Exception e) {
                if (AppConfig.RESOURCE_HELPER_LOGGING)
                    Log.d("Storm8", String.format("resource %s.%s doesn't exist", resourceClass.getName(), resourceName), e);
                value = 0;
            }
            container.put(resourceName, value);
        }

        return value;
    }
}
