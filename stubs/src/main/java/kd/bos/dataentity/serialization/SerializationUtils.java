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

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
