package kd.epm.epbs.business.bd;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which models a model picker (F7, filter, remembered choice) may offer: the ids the user may use.
 */
public class F7ParamContext implements Serializable {
    protected final Set<Long> limitedModelIds = new LinkedHashSet<>();
    private boolean onlyManager;
    private boolean rptScheme;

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

    /** For a report-up scheme: only models a distribution notice targets (the group's receivers) are offered. */
    public F7ParamContext setRptScheme(boolean rptScheme) {
        this.rptScheme = rptScheme;
        return this;
    }

    public boolean isRptScheme() {
        return rptScheme;
    }

    /** The models a page may use: the allowed ones; for a report-up scheme, those a distribution notice targets. */
    public Collection<Long> getEffectiveModelIds() {
        return noticeTargets(new LinkedHashSet<>(limitedModelIds));
    }

    private Set<Long> noticeTargets(Set<Long> ids) {
        if (rptScheme && !ids.isEmpty()) {
            Set<Long> targets = new LinkedHashSet<>();
            for (DynamicObject notice : QueryServiceHelper.query("epbs_mc_scheme_notice", "tarmodel", new QFilter("tarmodel", QCP.in, ids).toArray())) {
                targets.add(notice.getLong("tarmodel"));
            }
            ids.retainAll(targets);
        }
        return ids;
    }

    /** The filter on epbs_model that keeps the models this context allows (its effective models). */
    public QFilter genQFilter() {
        return new QFilter("id", QCP.in, getEffectiveModelIds());
    }
}
