/*
 * Converts between org.json values and plain Java maps and lists in both directions. toMap and
 * toList walk a JSON tree recursively through getValue, which turns each nested object into a
 * HashMap and each nested array into an ArrayList and leaves leaf values as they are. mapToJson
 * and listToArray go the other way, sending every value through convertObj so that nested maps,
 * lists and arrays become JSONObject and JSONArray. getValueFromArray reads one typed element from
 * a JSONArray, and jsonArrayToList builds a filtered list from one.
 */
package com.torbenix.ejoysdk.lua.channel.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

  /**
   * Each value passes through getValue, so {"a":[1,{"b":2}]} becomes a map whose "a" entry is a
   * list holding 1 and a map from b to 2.
   */
  public static Map<Object, Object> toMap(JSONObject object) {
    Map<Object, Object> map = new HashMap<Object, Object>();

    Iterator<String> itr = object.keys();
    while (itr.hasNext()) {
      String key = itr.next();
      Object value = object.opt(key);
      map.put(key, getValue(value));
    }

    return map;
  }

  /**
   * One element is added per index, in order, so the list size always equals array.length().
   */
  public static List<Object> toList(JSONArray array) {
    List<Object> list = new ArrayList<Object>();

    for (int i = 0; i < array.length(); i++) {
      Object value = array.opt(i);
      list.add(getValue(value));
    }

    return list;
  }

  /**
   * Only JSONArray and JSONObject are converted; numbers, strings, booleans and anything else come
   * back as the same object.
   */
  private static Object getValue(Object value) {
    if (value instanceof JSONArray) {
      return toList((JSONArray) value);
    } else if (value instanceof JSONObject) {
      return toMap((JSONObject) value);
    }

    return value;
  }

  /**
   * Returns null when the array is null or the index falls outside 0 to length minus 1. Otherwise
   * cls picks the matching opt accessor, treating primitive and boxed classes alike, and any class
   * not listed gets the raw element from opt.
   */
  public static Object getValueFromArray(final JSONArray array, final int index, final Class cls) {
    if (array == null || index < 0 || index >= array.length()) {
      return null;
    }
    if (String.class.equals(cls)) {
      return array.optString(index);
    }
    if (boolean.class.equals(cls) || Boolean.class.equals(cls)) {
      return array.optBoolean(index);
    }
    if (int.class.equals(cls) || Integer.class.equals(cls)) {
      return array.optInt(index);
    }
    if (long.class.equals(cls) || Long.class.equals(cls)) {
      return array.optLong(index);
    }
    if (double.class.equals(cls) || Double.class.equals(cls)) {
      return array.optDouble(index);
    }
    if (JSONArray.class.equals(cls)) {
      return array.optJSONArray(index);
    }
    if (JSONObject.class.equals(cls)) {
      return array.optJSONObject(index);
    }
    return array.opt(index);
  }

  /**
   * Copies the elements in order into a new list so that convertObj can hand object arrays to
   * listToArray.
   */
  private static List convertArray(Object[] array) {
    List list = new ArrayList(array.length);
    for (Object obj : array) {
      list.add(obj);
    }
    return list;
  }

  /**
   * Map is tested before arrays and List. Arrays of primitives are boxed element by element.
   * Anything else goes into the JSON unchanged; a null map value leaves its key out.
   */
  private static Object convertObj(Object object) throws JSONException {
    if (object instanceof Map) {
      return mapToJson((Map) object);
    } else if (object instanceof Object[]) {
      return listToArray(convertArray((Object[]) object));
    } else if (object != null && object.getClass().isArray()) {
      return new JSONArray(object);
    } else if (object instanceof List) {
      return listToArray((List) object);
    } else {
      return object;
    }
  }

  public static JSONArray listToArray(List list) throws JSONException {
    JSONArray array = new JSONArray();

    for (Object object : list) {
      array.put(convertObj(object));
    }
    return array;
  }


  /**
   * A null map gives an empty JSONObject. Entries whose key is not a String are skipped, which
   * matters because convertObj passes raw maps here.
   */
  public static JSONObject mapToJson(Map<String, Object> map) throws JSONException {

    JSONObject json = new JSONObject();
    if (map != null) {
      Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, Object> entry = iterator.next();
        Object key = entry.getKey();
        Object value = entry.getValue();

        if (key instanceof String) {
          json.put((String) key, convertObj(value));
        }
      }
    }

    return json;
  }

  /**
   * Keeps only elements whose runtime class is exactly cls, so subclasses are dropped. A primitive
   * class such as int.class never matches because the elements are objects, while Integer.class
   * does.
   */
  public static <T> List<T> jsonArrayToList(final JSONArray array, final Class<T> cls) {
    ArrayList<T> list = new ArrayList<T>();
    if (array != null) {
      // Any exception stops the loop silently, and the elements collected so far are returned.
      try {
        for (int i = 0; i < array.length(); i++) {
          Object value = array.get(i);
          if (value.getClass() == cls) {
            list.add((T) value);
          }
        }
      } catch (Exception ex) {
      }
    }

    return list;
  }

}
