package com.jalvodor.smarthome.utils;

import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the arguments the page passes to the plug-ins. A missing or null argument gives null
 * (false for booleans) instead of throwing.
 */
public class DataUtil {

    public static String getString(JSONArray args, int index) {
        return args == null || args.isNull(index) ? null : args.optString(index);
    }

    public static String getString(CordovaArgs args, int index) {
        return args == null || args.isNull(index) ? null : args.optString(index);
    }

    public static String getString(JSONObject obj, String key) {
        return obj == null || obj.isNull(key) ? null : obj.optString(key);
    }

    public static JSONObject getJSONObject(JSONArray args, int index) {
        return args == null ? null : args.optJSONObject(index);
    }

    public static boolean getBoolean(CordovaArgs args, int index) {
        return args != null && args.optBoolean(index);
    }

    /**
     * The page's ArrayBuffer arrives base64 encoded; null when nothing was passed.
     */
    public static byte[] getStrBytes(CordovaArgs args, int index) {
        if (args == null || args.isNull(index)) return null;
        try {
            return args.getArrayBuffer(index);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Nested objects become maps and arrays become lists; JSON null becomes null.
     */
    public static Map<String, Object> jsonObj2Map(JSONObject obj) {
        if (obj == null) return null;
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(obj.opt(key)));
        }
        return map;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) return jsonObj2Map((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * A snapshot name from the current time, e.g. "20240105_093012_345.jpg"; names sort by time.
     */
    public static String getFileNameWithTime() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
    }
}
