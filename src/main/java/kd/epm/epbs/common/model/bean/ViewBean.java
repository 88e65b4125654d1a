/*
 * Holds one row of a dimension's views and view groups as values fixed at construction. The group
 * flag tells a group from a view, and groupId links a view to its group. The scope, together with
 * bizModelId and businessdomainId, records which business model or domain a private group belongs
 * to.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.model.ViewScopeEnum;

/**
 * A view or view group of a dimension (epbs_struct_view). A view belongs to a group; a group may be
 * private to a business model or domain.
 */
public class ViewBean implements Serializable {
    private final Long id;
    private final String name;
    /**
     * For a view, the id of the group it belongs to.
     */
    private final long groupId;
    /**
     * True for a view group and false for a view within a group.
     */
    private final boolean group;
    private final boolean isDefault;
    /**
     * Whether this view or group consolidates; a business domain that uses a consolidating entity
     * view group consolidates.
     */
    private final boolean consolidation;
    /**
     * How widely the view or group may be used, for example whether it is private to a business
     * model or domain.
     */
    private final ViewScopeEnum viewScopeEnum;
    private final long bizModelId;
    private final long businessdomainId;

    public ViewBean(Long id, String name, long groupId, boolean group, boolean isDefault, boolean consolidation, ViewScopeEnum viewScopeEnum,
                    long bizModelId, long businessdomainId) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.group = group;
        this.isDefault = isDefault;
        this.consolidation = consolidation;
        this.viewScopeEnum = viewScopeEnum;
        this.bizModelId = bizModelId;
        this.businessdomainId = businessdomainId;
    }

    public Long getId() {
        return id;
    }

    public String getNameString() {
        return name;
    }

    public long getGroupId() {
        return groupId;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isConsolidation() {
        return consolidation;
    }

    public ViewScopeEnum getViewScopeEnum() {
        return viewScopeEnum;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public long getBusinessdomainId() {
        return businessdomainId;
    }
}
