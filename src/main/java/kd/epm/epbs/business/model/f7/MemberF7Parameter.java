package kd.epm.epbs.business.model.f7;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.member.f7.tree.PropertyTreeBuilder;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * What a selector of a model's dimension members is opened with: the members are kept in the member
 * tree entity of the dimension's type, their custom properties in epbs_propertydefined with the values
 * in epbs_propertyvalue. Beyond the common settings it carries filters every listed member must meet,
 * whether only leaves and whether the top members may be picked (other members show disabled in the
 * tree), whether the members are limited to those the user manages, and the class the choice is
 * returned as.
 */
public class MemberF7Parameter extends AbstractMemberF7Parameter {
    private boolean verifyManagerPermission;
    private boolean onlySelLeaf;
    private boolean canSelectRoot = true;
    private boolean enableDimension;
    private boolean clearSelectWhenChangeDimension;
    private String dimensionQfilter;
    private Long bizModelId;
    private long domainId;
    private boolean showTextAndTimeProp;
    private List<String> customCommFilters = new ArrayList<>();

    @JSONField(serialize = false)
    @Override
    public String getEntityNumber() {
        DimTypeBean dimType = getDimType();
        return dimType == null ? null : dimType.getMemberTreemodel();
    }

    @JSONField(serialize = false)
    @Override
    public String getCustomPropertyForm() {
        return "epbs_propertydefined";
    }

    @JSONField(serialize = false)
    @Override
    public String getCustomPropertyValueForm() {
        return "epbs_propertyvalue";
    }

    @JSONField(serialize = false)
    @Override
    public String getViewMemberFormId() {
        return getEntityNumber();
    }

    /** A dimension without a member tree cannot offer members. */
    @Override
    public void check() {
        super.check();
        if (getEntityNumber() == null) {
            throw new KDBizException(ResManager.loadKDString("维度不存在，请刷新后重试。", "MemberF7Parameter_0", "epm-epbs-business"));
        }
    }

    private DimTypeBean getDimType() {
        if (getModelId() == null || getDimensionId() == null) {
            return null;
        }
        return EpbsModelCacheHelper.get(getModelId()).getDimTypeByDimensionId(getDimensionId());
    }

    /** The common member filter and the custom ones. */
    @Override
    public QFBuilder listFilter() {
        QFBuilder builder = super.listFilter();
        for (String filter : customCommFilters) {
            builder.add(QFilter.fromSerializedString(filter));
        }
        return builder;
    }

    /** The member tree, with the members that may not be picked disabled. */
    @Override
    public BaseTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new BaseTreeBuilder(f7Parameter) {
            @Override
            protected TreeNode node(DynamicObject m) {
                TreeNode node = super.node(m);
                boolean top = m.getLong("parent") == 0L;
                node.setDisabled(onlySelLeaf && !m.getBoolean("isleaf") || !canSelectRoot && top);
                return node;
            }
        };
    }

    /** The custom properties, each value's node id "propertyId@valueId" (a property's node id is its own). */
    @Override
    public BaseTreeBuilder getCustomPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new PropertyTreeBuilder(f7Parameter) {
            @Override
            protected List<TreeNode> children(String parentId) {
                List<TreeNode> nodes = super.children(parentId);
                return "props".equals(parentId) ? nodes : nodes.stream()
                        .map(n -> new TreeNode(parentId, parentId + "@" + n.getId(), n.getText())).collect(Collectors.toList());
            }
        };
    }

    /** A filter every listed member must meet, besides model, dimension and view. */
    public void addCustomCommFilter(QFilter filter) {
        customCommFilters.add(filter.toSerializedString());
    }

    public List<String> getCustomCommFilters() {
        return customCommFilters;
    }

    public void setCustomCommFilters(List<String> customCommFilters) {
        this.customCommFilters = customCommFilters == null ? new ArrayList<>() : customCommFilters;
    }

    /** The members shown as picked when the selector opens, in this order. */
    @JSONField(deserialize = false)
    public void setSelectIds(Collection<Long> memberIds) {
        List<SelectedData> selected = new ArrayList<>();
        if (memberIds != null) {
            for (Long id : memberIds) {
                selected.add(new SelectedData(id, 0L));
            }
        }
        setSelectedMembers(selected);
    }

    /** The member shown as picked when the selector opens; null for none. */
    @JSONField(deserialize = false)
    public void setSelectId(Long memberId) {
        List<Long> ids = new ArrayList<>();
        if (memberId != null && memberId != 0L) {
            ids.add(memberId);
        }
        setSelectIds(ids);
    }

    public boolean isVerifyManagerPermission() {
        return verifyManagerPermission;
    }

    public void setVerifyManagerPermission(boolean verifyManagerPermission) {
        this.verifyManagerPermission = verifyManagerPermission;
    }

    public boolean isOnlySelLeaf() {
        return onlySelLeaf;
    }

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }

    public boolean isCanSelectRoot() {
        return canSelectRoot;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    /** The views the members may be picked in: the views (not the groups) of the dimension. */
    @JSONField(serialize = false)
    public QFilter getViewFilter() {
        return new QFilter("model", "=", getModelId()).and(new QFilter("dimension", "=", getDimensionId()))
                .and(new QFilter("isgroup", "=", false));
    }

    /** Whether variables of a range may be offset: in the ranges of variables. */
    public boolean canShowVarOffset() {
        return isShowVar();
    }

    /** Whether the dimension may be switched in the selector. */
    public boolean isEnableDimension() {
        return enableDimension;
    }

    public void setEnableDimension(boolean enableDimension) {
        this.enableDimension = enableDimension;
    }

    public boolean isClearSelectWhenChangeDimension() {
        return clearSelectWhenChangeDimension;
    }

    public void setClearSelectWhenChangeDimension(boolean clearSelectWhenChangeDimension) {
        this.clearSelectWhenChangeDimension = clearSelectWhenChangeDimension;
    }

    /** A serialized filter on the dimensions the selector may switch to. */
    public String getDimensionQfilter() {
        return dimensionQfilter;
    }

    public void setDimensionQfilter(String dimensionQfilter) {
        this.dimensionQfilter = dimensionQfilter;
    }

    /** The business model whose dimensions the selector may switch to; none when null. */
    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    /** The business domain whose dimensions the selector may switch to; 0 for none. */
    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    /** Whether text and time properties, which take a filter condition, may be picked in a range. */
    public boolean isShowTextAndTimeProp() {
        return showTextAndTimeProp;
    }

    public void setShowTextAndTimeProp(boolean showTextAndTimeProp) {
        this.showTextAndTimeProp = showTextAndTimeProp;
    }
}
