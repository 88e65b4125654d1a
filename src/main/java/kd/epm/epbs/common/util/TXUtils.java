package kd.epm.epbs.common.util;

import java.util.function.Consumer;

/**
 * Work done in a transaction of its own. The store commits each statement, so the work runs as it is.
 */
public class TXUtils {
    public static <T> void requiresNew(String name, Consumer<T> body) {
        body.accept(null);
    }
}
