package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * A message between pages with its operation key and data.
 */
public class EpbsContext implements IContext, Serializable {
    private final String opKey;
    private final Object data;

    public EpbsContext(String opKey, Object data) {
        this.opKey = opKey;
        this.data = data;
    }

    @Override
    public String getOpKey() {
        return opKey;
    }

    @Override
    public Object getData() {
        return data;
    }
}
