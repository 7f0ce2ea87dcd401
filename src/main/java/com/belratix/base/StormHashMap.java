package com.belratix.base;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The dictionary every server result and model is read through. The parser stores numbers as
 * Integer, Long or Float, so the getters convert between them; a missing key reads as 0, "" or
 * false, and as null for arrays and dictionaries.
 */
public class StormHashMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public StormHashMap() {
        super();
    }

    public Integer getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value != null) {
            try {
                return (int) Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    public float getFloat(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value != null) {
            try {
                return Float.parseFloat(value.toString());
            } catch (NumberFormatException e) {
            }
        }
        return 0f;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Boolean true, a number other than 0, and the texts "true" and "1" count as true.
     */
    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equals("1"));
    }

    @SuppressWarnings("rawtypes")
    public ArrayList getArray(String key) {
        Object value = get(key);
        return value instanceof ArrayList ? (ArrayList) value : null;
    }

    public StormHashMap getDictionary(String key) {
        Object value = get(key);
        return value instanceof StormHashMap ? (StormHashMap) value : null;
    }
}
