/*
 * An object is written with Java serialization and its bytes are Base64-encoded into text, and
 * deSerializedBytes reverses both steps; an I/O or class-lookup failure in either direction comes
 * out as IllegalStateException.
 */
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Serializable objects as text, for page caches and page parameters.
 */
public class ObjectSerialUtil {
    public static String toByteSerialized(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The bytes are read only after the try block has closed the stream, which flushes what
        // writeObject buffered.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String serial) {
        // Text that is not valid Base64 throws IllegalArgumentException from the decoder, which is
        // not among the wrapped exceptions.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serial)))) {
            // The cast is unchecked because of erasure, so a wrong T fails with ClassCastException
            // where the caller assigns the result.
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The object as JSON text (for logs). */
    public static String toJson(Object obj) {
        return com.alibaba.fastjson.JSON.toJSONString(obj);
    }
}
