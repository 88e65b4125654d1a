package kd.epm.epbs.common.bean;

/**
 * A message between pages: what is asked (the operation key) and what goes with it (of type T).
 */
public interface IContext<T> {
    String getOpKey();

    T getData();
}
