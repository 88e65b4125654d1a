package kd.epm.epbs.common.util;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Reads JSON written by fastjson into the type a TypeReference names.
 */
public class JSONUtils {
    public static Object parse(String json, TypeReference<?> type) {
        return JSON.parseObject(json, type.getType());
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }

    /** The JSON text of a bean (its properties). */
    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> java.util.List<T> parseArray(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
