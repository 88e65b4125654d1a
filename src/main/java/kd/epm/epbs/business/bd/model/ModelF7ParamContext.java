package kd.epm.epbs.business.bd.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * A model picker's context for a page of some apps: the models of those apps the user administers.
 */
public class ModelF7ParamContext extends F7ParamContext {
    private final List<AppTypeEnum> queryAppTypes = new ArrayList<>();
    private String entityNumber;

    /** The page whose permission on a model lets it be offered. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<AppTypeEnum> getQueryAppTypes() {
        return queryAppTypes;
    }

    public void setQueryAppTypes(List<AppTypeEnum> appTypes) {
        queryAppTypes.clear();
        queryAppTypes.addAll(appTypes);
    }

    /** Only models the user administers are offered. */
    public void setOnlyManager() {
        setOnlyManager(true);
    }

    /** The allowed models that were made in one of the apps queried. */
    @Override
    public Collection<Long> getEffectiveModelIds() {
        Collection<Long> ids = super.getEffectiveModelIds();
        if (!ids.isEmpty()) {
            List<Long> inApps = new ArrayList<>();
            for (DynamicObject model : QueryServiceHelper.query("epbs_model", "id,srcappnum", new QFilter("id", QCP.in, ids).toArray())) {
                if (queryAppTypes.contains(AppTypeEnum.getEnumByAppnum(model.getString("srcappnum")))) {
                    inApps.add(model.getLong("id"));
                }
            }
            ids.retainAll(inApps);
        }
        return ids;
    }
}
