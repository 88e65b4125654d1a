/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
