/*
 * Converts JSON text into maps and lists by walking org.json objects recursively, turning JSON
 * null into Java null. Typed getters then cast or convert the stored values. The map and list
 * getters also accept plain Map or List values that callers put in, and wrap them in a copy.
 * toString goes back through JSONObject.
 */
package com.drasatia.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object as a map: objects in it are {@link JSONMap}s, arrays {@link JSONList}s, numbers
 * {@link Number}s. {@link #toString()} gives the JSON text.
 */
public class JSONMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public JSONMap() {
    }

    /**
     * @throws IllegalArgumentException if the text is not a JSON object.
     */
    public JSONMap(String pJSON) {
        try {
            super.putAll(toMap(new JSONObject(pJSON)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a JSON object: " + e.getMessage(), e);
        }
    }

    /**
     * @param pMap the entries to copy; null for none.
     */
    public JSONMap(Map<String, ?> pMap) {
        if (pMap != null) {
            super.putAll(pMap);
        }
    }

    public <X> X getAs(Class<X> pClass, String pKey) {
        // Class.cast throws ClassCastException on another type, e.g. getAs(Number.class, key) on a
        // string value; a missing key or a JSON null gives null.
        return pClass.cast(get(pKey));
    }

    public String getAsString(String pKey) {
        Object value = get(pKey);
        return value == null ? null : value.toString();
    }

    public Integer getAsInteger(String pKey) {
        Number value = getAs(Number.class, pKey);
        // intValue truncates: 2.9 gives 2, and long values beyond the int range wrap.
        return value == null ? null : value.intValue();
    }

    public Double getAsDouble(String pKey) {
        Number value = getAs(Number.class, pKey);
        return value == null ? null : value.doubleValue();
    }

    @SuppressWarnings("unchecked")
    public JSONMap getAsMap(String pKey) {
        Map<String, ?> value = getAs(Map.class, pKey);
        // A plain Map is copied into a new JSONMap, so changes to the result do not reach the
        // stored value; a stored JSONMap is returned itself.
        return value == null || value instanceof JSONMap ? (JSONMap) value : new JSONMap(value);
    }

    public JSONList getAsList(String pKey) {
        List<?> value = getAs(List.class, pKey);
        // As with maps, a plain List comes back as a copy, and only a stored JSONList is shared.
        return value == null || value instanceof JSONList ? (JSONList) value : new JSONList(value);
    }

    @Override
    public String toString() {
        // JSONObject wraps nested maps and collections again, so nested JSONMap and JSONList
        // values come out as JSON objects and arrays.
        return new JSONObject(this).toString();
    }

    private static JSONMap toMap(JSONObject pObject) throws JSONException {
        JSONMap map = new JSONMap();
        for (Iterator<?> keys = pObject.keys(); keys.hasNext();) {
            String key = (String) keys.next();
            // Values are converted recursively: {"a":[{"b":1}]} becomes a JSONMap holding a
            // JSONList holding a JSONMap.
            map.put(key, toValue(pObject.get(key)));
        }
        return map;
    }

    private static Object toValue(Object pValue) throws JSONException {
        if (pValue instanceof JSONObject) {
            return toMap((JSONObject) pValue);
        }
        if (pValue instanceof JSONArray) {
            JSONArray array = (JSONArray) pValue;
            JSONList list = new JSONList();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSON null arrives as the JSONObject.NULL sentinel. After mapping it to null, containsKey
        // is true while get returns null.
        return pValue == JSONObject.NULL ? null : pValue;
    }

    /**
     * A JSON array as a list.
     */
    public static class JSONList extends ArrayList<Object> {

        private static final long serialVersionUID = 1L;

        public JSONList() {
        }

        public JSONList(Collection<?> pValues) {
            super(pValues);
        }
    }
}
