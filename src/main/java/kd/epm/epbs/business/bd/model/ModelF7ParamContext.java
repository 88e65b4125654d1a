package kd.epm.epbs.business.bd.model;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * A model picker's context for a page of some apps: the models of those apps the user administers.
 */
public class ModelF7ParamContext extends F7ParamContext {
    private final List<AppTypeEnum> queryAppTypes = new ArrayList<>();
    private boolean onlyManager;

    /** Whether only models the user administers are offered, so each one offered may be managed. */
    public boolean isOnlyManager() {
        return onlyManager;
    }

    public void setOnlyManager(boolean onlyManager) {
        this.onlyManager = onlyManager;
    }

    public List<AppTypeEnum> getQueryAppTypes() {
        return queryAppTypes;
    }
}
