package com.galvonex.util;

import java.util.Collection;
import java.util.Map;

/**
 * Empty checks for strings, collections and maps. A fastjson JSONObject is a Map and a JSONArray
 * a List, so both are covered.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> value) {
        return !isEmpty(value);
    }
}
