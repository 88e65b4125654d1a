package kd.epm.epbs.business.bd;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Which models a model picker (F7, filter, remembered choice) may offer: the ids the user may use.
 */
public class F7ParamContext implements Serializable {
    protected final Set<Long> limitedModelIds = new LinkedHashSet<>();
    private boolean onlyManager;

    /** Whether only models the user administers are offered, so each one offered may be managed. */
    public boolean isOnlyManager() {
        return onlyManager;
    }

    public void setOnlyManager(boolean onlyManager) {
        this.onlyManager = onlyManager;
    }

    public Set<Long> getLimitedModelIds() {
        return limitedModelIds;
    }

    /** The filter on epbs_model that keeps the models this context allows. */
    public QFilter genQFilter() {
        return new QFilter("id", QCP.in, limitedModelIds);
    }
}
