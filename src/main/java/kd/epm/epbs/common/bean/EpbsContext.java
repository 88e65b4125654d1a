package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * A message between pages with its operation key and data.
 */
public class EpbsContext<T> implements IContext<T>, Serializable {
    private final String opKey;
    private final T data;

    public EpbsContext(String opKey, T data) {
        this.opKey = opKey;
        this.data = data;
    }

    @Override
    public String getOpKey() {
        return opKey;
    }

    @Override
    public T getData() {
        return data;
    }
}
