package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * An enum of a model (epbs_enum_item): how its values are picked, and whether only detail (leaf) values
 * may be picked.
 */
public class EnumBean implements Serializable {
    private final String selectType;
    private final boolean allowDetail;

    public EnumBean(String selectType, boolean allowDetail) {
        this.selectType = selectType;
        this.allowDetail = allowDetail;
    }

    public String getSelectType() {
        return selectType;
    }

    public boolean getAllowDetail() {
        return allowDetail;
    }
}
