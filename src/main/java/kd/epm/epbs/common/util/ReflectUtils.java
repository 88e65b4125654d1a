/*
 * Constructors are tried in the order getConstructors returns them. The first public one whose
 * parameter count matches and whose types accept every non-null argument is invoked.
 */
package kd.epm.epbs.common.util;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;

/**
 * Makes an object of a class named at run time, with a constructor that takes the arguments given.
 */
public class ReflectUtils {
    public static Object newInstance(String className, Object[] args) {
        try {
            for (Constructor<?> c : Class.forName(className).getConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length == args.length && accepts(types, args)) {
                    return c.newInstance(args);
                }
            }
            throw new IllegalArgumentException("no constructor of " + className + " takes these arguments");
        } catch (ReflectiveOperationException e) {
            // A missing or abstract class, or a constructor that throws, comes out wrapped in
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            // A primitive parameter type is wrapped (int becomes Integer) so a boxed argument
            // matches it. A null matches any parameter, and for a primitive one newInstance then
            // throws IllegalArgumentException.
            if (args[i] != null && !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
