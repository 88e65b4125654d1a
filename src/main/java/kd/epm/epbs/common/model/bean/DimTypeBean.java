package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

/**
 * A dimension type (epbs_dimtype): which entity keeps the member trees of its dimensions (and its table),
 * which entity the members' own data, which form edits a member, and whether its dimensions have views.
 */
public class DimTypeBean implements Serializable {
    private final long id;
    private final DimTypeEnum dimTypeEnum;
    private final String memberTreemodel;
    private final String memberTreeFrom;
    private final String memberTreeTable;
    private final String baseMemberModel;
    private final boolean showView;

    public DimTypeBean(long id, DimTypeEnum dimTypeEnum, String memberTreemodel, String memberTreeFrom, String memberTreeTable,
                       String baseMemberModel, boolean showView) {
        this.id = id;
        this.dimTypeEnum = dimTypeEnum;
        this.memberTreemodel = memberTreemodel;
        this.memberTreeFrom = memberTreeFrom;
        this.memberTreeTable = memberTreeTable;
        this.baseMemberModel = baseMemberModel;
        this.showView = showView;
    }

    public long getId() {
        return id;
    }

    public DimTypeEnum getDimTypeEnum() {
        return dimTypeEnum;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreeFrom() {
        return memberTreeFrom;
    }

    public String getMemberTreeTable() {
        return memberTreeTable;
    }

    public String getBaseMemberModel() {
        return baseMemberModel;
    }

    public boolean isShowView() {
        return showView;
    }
}
