package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * Two values carried together.
 */
public class Pair<A, B> implements Serializable {
    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }
}
