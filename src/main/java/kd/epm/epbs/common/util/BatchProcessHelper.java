package kd.epm.epbs.common.util;

import java.util.List;
import java.util.function.Consumer;

/**
 * Works through a long list in slices of a fixed size.
 */
public class BatchProcessHelper {
    public static <T> void batchConsume(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        for (int from = 0; from < list.size(); from += batchSize) {
            consumer.accept(list.subList(from, Math.min(list.size(), from + batchSize)));
        }
    }
}
