/*
 * A functional interface like BiConsumer, but it takes three arguments.
 */
package kd.epm.epbs.common.util.function;

@FunctionalInterface
public interface ThreeConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
