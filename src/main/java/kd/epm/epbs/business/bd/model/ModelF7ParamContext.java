package kd.epm.epbs.business.bd.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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

    /** The models a picker of this context may offer. */
    public Collection<Long> getEffectiveModelIds() {
        return getLimitedModelIds();
    }

    public List<AppTypeEnum> getQueryAppTypes() {
        return queryAppTypes;
    }
}
