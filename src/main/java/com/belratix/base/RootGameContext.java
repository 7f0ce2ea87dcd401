/*
 * Applies server results to the shared game data by reflection. mergeChanges looks up each result
 * key as a public field of the object's runtime class, so fields declared in subclasses are found
 * too. Numbers are converted to the field's primitive type, and updateTimestampForKey runs after
 * each field that is handled. The timestamp and change-event hooks do nothing here.
 */
package com.belratix.base;

import com.belratix.app.AppConfig;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ProductInfo;
import com.belratix.dolphin.particleSys.ParticleScheme;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the game context: the data the server sends that every app shares. mergeChanges copies a
 * result's keys into the public fields of the same name.
 */
public class RootGameContext {

    public AppConstants appConstants;
    public String contentCdnVersion;
    public StormHashMap contentPackages;
    public StormHashMap filesToDownload;
    public StormHashMap ads;
    public StormHashMap androidPointPackages;
    public ArrayList<ProductInfo> androidMarketProductInfos;
    public HashMap<String, ArrayList<ParticleScheme>> particleSystemSchemes;
    public String session;
    public long loginTime;

    /**
     * The one shared context, the same object as GameContext.instance().
     */
    public static RootGameContext instance() {
        return GameContext.instance();
    }

    /**
     * Keys without a public field of their name, and values that don't fit the field, are left
     * out.
     */
    public void mergeChanges(StormHashMap changes) {
        for (Map.Entry<String, Object> entry : changes.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            try {
                // getField finds only public fields, inherited ones included; any other key throws
                // NoSuchFieldException and is skipped without logging.
                Field field = getClass().getField(key);
                Class<?> type = field.getType();
                // A null value clears an object field; a primitive field keeps its value, yet the
                // timestamp hook still runs for it.
                if (value == null) {
                    if (!type.isPrimitive()) {
                        field.set(this, null);
                    }
                } else if (type == String.class) {
                    field.set(this, value.toString());
                } else if (type == int.class) {
                    // The value is narrowed or truncated, so a Float 2.7 becomes 2. A non-number
                    // such as a String throws ClassCastException, which is logged below and leaves
                    // the field unchanged.
                    field.setInt(this, ((Number) value).intValue());
                } else if (type == long.class) {
                    field.setLong(this, ((Number) value).longValue());
                } else if (type == float.class) {
                    field.setFloat(this, ((Number) value).floatValue());
                } else if (type == double.class) {
                    field.setDouble(this, ((Number) value).doubleValue());
                } else if (type == boolean.class) {
                    // Goes through getBoolean, so the text "1" and any non-zero number count as
                    // true.
                    field.setBoolean(this, changes.getBoolean(key));
                } else if (type.isInstance(value)) {
                    field.set(this, value);
                } else {
                    // A value that fits no branch is skipped, and its timestamp is not updated.
                    continue;
                }
                updateTimestampForKey(key);
            } catch (NoSuchFieldException e) {
            } catch (Exception e) {
                android.util.Log.d(AppConfig.LOG_TAG, "mergeChanges could not set " + key, e);
            }
        }
    }

    public void updateLoginTime() {
        // Wall-clock milliseconds since the epoch.
        loginTime = System.currentTimeMillis();
    }

    public boolean hasChangeEvents() {
        return false;
    }

    public void updateTimestampForKey(String key) {
    }

    public void removeTimestampForKey(String key) {
    }
}
