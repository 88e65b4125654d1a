package kd.epm.epbs.common.bean;

/**
 * A message between pages: what is asked (the operation key) and what goes with it.
 */
public interface IContext {
    String getOpKey();

    Object getData();
}
