package kd.epm.epbs.business.log.audit;

import kd.epm.epbs.common.bean.EpbsContext;

/**
 * A message of a multidimensional log page to its dimension panel, telling whether a query is about to
 * run with it.
 */
public class EpbsOlapLogContext extends EpbsContext {
    private final boolean hasQueryParam;

    public EpbsOlapLogContext(String opKey, Object data, boolean hasQueryParam) {
        super(opKey, data);
        this.hasQueryParam = hasQueryParam;
    }

    public boolean isHasQueryParam() {
        return hasQueryParam;
    }
}
