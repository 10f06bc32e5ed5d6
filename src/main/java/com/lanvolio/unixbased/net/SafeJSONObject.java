/*
 * Wraps a JSONObject that may be null so reads of a missing or null key return a default instead
 * of throwing. Scalar getters read the value as a string and convert it through ConvertUtils with
 * the same default, which applies again if conversion fails. getTimeLong parses a date string to
 * milliseconds, giving 0 when the key is absent. The nested getters return null for a missing or
 * null key, and getSafeJSONObject wraps the child so chained reads keep the same tolerance.
 */
package com.lanvolio.unixbased.net;

import com.lanvolio.unixbased.libs.ConvertUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeJSONObject {
    private final JSONObject json;


    public SafeJSONObject(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        if (json == null) return "null";
        return json.toString();
    }


    public String getString(String key) throws JSONException {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) throws JSONException {
        // Only absence and null give the default; a present value of another type still reaches
        // getString.
        if (json == null || !json.has(key) || json.isNull(key)) return defaultValue;
        return json.getString(key);
    }

    @SuppressWarnings("unused")
    public boolean getBoolean(String key) throws JSONException {
        return getBoolean(key, false);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean getBoolean(String key, boolean defaultValue) throws JSONException {
        if (json == null || !json.has(key) || json.isNull(key)) return defaultValue;
        // Reading as a string lets both JSON true and the string "true" go through the same
        // conversion.
        return ConvertUtils.toBoolean(json.getString(key), defaultValue);
    }

    @SuppressWarnings("unused")
    public int getInt(String key) throws JSONException {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) throws JSONException {
        if (json == null || !json.has(key) || json.isNull(key)) return defaultValue;
        return ConvertUtils.toInteger(json.getString(key), defaultValue);
    }

    @SuppressWarnings("unused")
    public long getLong(String key) throws JSONException {
        return getLong(key, 0);
    }

    public long getLong(String key, long defaultValue) throws JSONException {
        if (json == null || !json.has(key) || json.isNull(key)) return defaultValue;
        return ConvertUtils.toLong(json.getString(key), defaultValue);
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    public long getTimeLong(String key, int format, boolean useUTC) throws JSONException {
        final String date = getString(key);
        // format and useUTC pass straight to ConvertUtils, which defines their meaning.
        if (date != null) return ConvertUtils.dateToMillis(useUTC, date, format);
        return 0;
    }

    @SuppressWarnings("unused")
    public JSONArray getJSONArray(String key) throws JSONException {
        // org.json isNull is true for a missing key too, so absence also gives null; a value of
        // the wrong type still throws JSONException.
        if (json == null || json.isNull(key)) return null;
        return json.getJSONArray(key);
    }

    @SuppressWarnings("unused")
    public JSONObject getJSONObject(String key) throws JSONException {
        if (json == null || json.isNull(key)) return null;
        return json.getJSONObject(key);
    }

    @SuppressWarnings("SameParameterValue")
    public SafeJSONObject getSafeJSONObject(String key) throws JSONException {
        if (json == null || json.isNull(key)) return null;
        // The wrapper is returned only for a present object; callers must still check for null
        // before chaining.
        final JSONObject jObj = json.getJSONObject(key);
        return new SafeJSONObject(jObj);
    }
}
