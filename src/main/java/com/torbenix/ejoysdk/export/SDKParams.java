/*
 * A String-to-Object HashMap with put overloads that return this for chaining, and typed lookups
 * that fall back to a default.
 */
package com.torbenix.ejoysdk.export;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SDKParams extends HashMap<String, Object> {
    public SDKParams() {
        super();
    }

    public SDKParams(String key, Object value) {
        super();
        this.put(key, value);
    }

    public SDKParams(SDKParams params) {
        super();
        // A null or empty source leaves the new map empty; otherwise all its entries are copied
        // in.
        if (params != null && !params.isEmpty()) {
            this.put(params);
        }
    }

    @Override
    public SDKParams put(String key, Object obj) {
        super.put(key, obj);
        return this;
    }

    public SDKParams put(Map<String, Object> map) {
        super.putAll(map);
        return this;
    }

    public Iterator<Map.Entry<String, Object>> iterator() {
        return this.entrySet().iterator();
    }

    public <T> T get(String key, T defaultValue) {
        Object value = this.get(key);
        // Unchecked cast: a stored value of another type surfaces as a ClassCastException at the
        // caller. A stored null returns the default, just like a missing key.
        return (value == null) ? defaultValue : (T) value;
    }

    public static<T> T get(SDKParams params, String key, T defaultValue) {
        // A null params map also yields the default.
        return (params == null) ? defaultValue : params.get(key, defaultValue);
    }
}
