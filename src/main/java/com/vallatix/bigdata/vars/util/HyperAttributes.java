/*
 * Holds a per-thread map of named objects next to the MDC. put creates the map on first use, the
 * copy and set methods let another thread take over a snapshot, and clear drops the map.
 */
package com.vallatix.bigdata.vars.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 与MDC并列的线程变量，保存对象而不只是字符串
 */
public final class HyperAttributes {

    private static final ThreadLocal<Map<String, Object>> ATTRIBUTES = new ThreadLocal<>();

    private HyperAttributes() {
    }

    public static <T> void put(String key, T value, Class<T> type) {
        Map<String, Object> attributes = ATTRIBUTES.get();
        if (null == attributes) {
            attributes = new HashMap<>();
            ATTRIBUTES.set(attributes);
        }
        // type.cast throws ClassCastException when value is not of that type; null passes through.
        attributes.put(key, type.cast(value));
    }

    /**
     * A copy of this thread's attributes, or null when it has none.
     */
    public static Map<String, Object> getCopyOfContextMap() {
        Map<String, Object> attributes = ATTRIBUTES.get();
        return null == attributes ? null : new HashMap<>(attributes);
    }

    public static void setAttributesMap(Map<String, Object> attributesMap) {
        // The argument is copied, so a null map throws NullPointerException instead of clearing
        // the thread.
        ATTRIBUTES.set(new HashMap<>(attributesMap));
    }

    public static void clear() {
        ATTRIBUTES.remove();
    }
}
