/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String serializeToBase64(Object obj) {
        return java.util.Base64.getEncoder().encodeToString(org.apache.commons.lang3.SerializationUtils.serialize((java.io.Serializable) obj));
    }

    public static Object deSerializeFromBase64(String text) {
        return org.apache.commons.lang3.SerializationUtils.deserialize(java.util.Base64.getDecoder().decode(text));
    }

    /** JSON of a value; a DynamicObject is written as its properties and values. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj));
    }

    private static Object plain(Object obj) {
        if (obj instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject d = (kd.bos.dataentity.entity.DynamicObject) obj;
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : d.getDataEntityType().getProperties()) {
                map.put(p.getName(), plain(d.get(p.getName())));
            }
            return map;
        }
        if (obj instanceof java.util.Collection) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            ((java.util.Collection<?>) obj).forEach(o -> list.add(plain(o)));
            return list;
        }
        return obj;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
