package kd.epm.epbs.business.model.bizmodel.f7;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * What the business-model selector offers (passed to it as JSON, "f7Parameter"): the app whose
 * entities it reads, extra filters on models, domains and business models (serialized QFilters), which
 * levels may be picked besides business models, whether several may be picked and one must be, and the
 * ids picked before.
 */
public class BizModelF7Parameter {
    private AppTypeEnum appTypeEnum = AppTypeEnum.EPBS;
    private String modelQFilter;
    private String domainQFilter;
    private String bizModelQFilter;
    private boolean multiSelect;
    private boolean mustSelect = true;
    private boolean canSelectModel;
    private boolean canSelectDomain;
    private List<Long> selectedIds = new ArrayList<>();

    public AppTypeEnum getAppTypeEnum() {
        return appTypeEnum;
    }

    public void setAppTypeEnum(AppTypeEnum appTypeEnum) {
        this.appTypeEnum = appTypeEnum;
    }

    public String getModelQFilter() {
        return modelQFilter;
    }

    public void setModelQFilter(String modelQFilter) {
        this.modelQFilter = modelQFilter;
    }

    public String getDomainQFilter() {
        return domainQFilter;
    }

    public void setDomainQFilter(String domainQFilter) {
        this.domainQFilter = domainQFilter;
    }

    public String getBizModelQFilter() {
        return bizModelQFilter;
    }

    public void setBizModelQFilter(String bizModelQFilter) {
        this.bizModelQFilter = bizModelQFilter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMustSelect() {
        return mustSelect;
    }

    public void setMustSelect(boolean mustSelect) {
        this.mustSelect = mustSelect;
    }

    public boolean isCanSelectModel() {
        return canSelectModel;
    }

    public void setCanSelectModel(boolean canSelectModel) {
        this.canSelectModel = canSelectModel;
    }

    public boolean isCanSelectDomain() {
        return canSelectDomain;
    }

    public void setCanSelectDomain(boolean canSelectDomain) {
        this.canSelectDomain = canSelectDomain;
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }
}
