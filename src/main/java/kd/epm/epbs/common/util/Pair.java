/*
 * Serializable pair with final fields and value equality, so it can serve as a map key when both
 * parts can.
 */
package kd.epm.epbs.common.util;

import java.io.Serializable;

/**
 * Two values carried together.
 */
public class Pair<A, B> implements Serializable {
    /**
     * Serializing a pair succeeds only when both parts are serializable.
     */
    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        // Objects.equals lets null parts match; type arguments are not compared because of
        // erasure.
        return java.util.Objects.equals(p1, other.p1) && java.util.Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, so equal pairs hash alike.
        return java.util.Objects.hash(p1, p2);
    }
}
