/*
 * Reads typed values from a JSONObject, returning the supplied default only when the key is
 * absent. A key that is present but holds a value that cannot be converted, including JSON null,
 * still throws JSONException instead of yielding the default.
 */
package com.mitetor;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public JsonUtils() {
    }

    public static final int getIntOrDefault(JSONObject object, String key, int defaultValue) throws JSONException {
        return object.has(key) ? object.getInt(key) : defaultValue;
    }

    public static final float getFloatOrDefault(JSONObject object, String key,
                                                float defaultValue) throws JSONException {
        // The number is read as a double and narrowed, so precision beyond float is lost.
        return object.has(key) ? (float) object.getDouble(key) : defaultValue;
    }

    public static final String getStringOrDefault(JSONObject object, String key,
                                                  String defaultValue) throws JSONException {
        return object.has(key) ? object.getString(key) : defaultValue;
    }

    public static final long getLongOrDefault(JSONObject object, String key,
                                              long defaultValue) throws JSONException {
        return object.has(key) ? object.getLong(key) : defaultValue;
    }
}
