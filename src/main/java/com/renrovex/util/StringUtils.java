package com.renrovex.util;

import com.renrovex.tools.InnerTools;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request parameters and their signature.
 */
public class StringUtils {

    /** The top-level fields of json as text, sorted by name. */
    public static Map<String, String> parseOptions(JSONObject json) {
        Map<String, String> options = new TreeMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested objects and arrays are stored as their JSON text.
            options.put(key, json.optString(key));
        }
        return options;
    }

    /**
     * MD5 (hex) of "k1=v1&k2=v2&...&key=secret": the parameters sorted by name and joined with
     * separator, then keyName=key. Null when there are no parameters.
     */
    public static String getSign(Map<String, String> options, String separator, String keyName, String key) {
        if (options == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts by name whatever map is passed. Example: {b=2, a=1}, "&", "key",
        // "s" signs "a=1&b=2&key=s"; an empty map signs "key=s".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(options).entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append(separator);
        }
        sb.append(keyName).append('=').append(key);
        return InnerTools.getMD5(sb.toString());
    }
}
