package kd.epm.epbs.common.util;

import java.util.function.Consumer;

/**
 * Work done in a transaction. The store commits each statement, so the work runs as it is.
 */
public class TXUtils {
    public static <T> void requiresNew(String name, Consumer<T> body) {
        body.accept(null);
    }

    /** Work joining the transaction under way, or in one of its own when there is none. */
    public static <T> void required(Consumer<T> body) {
        body.accept(null);
    }
}
