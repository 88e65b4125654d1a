/*
 * Lets the user pick members from a tree, with a dimension field and a view field on top of
 * MemberTreeF7Base. At initialization, an F7 parameter that has no dimension id gets a default
 * dimension, and an empty view gets a default view. Both results are written into the model.
 * Choosing another dimension reloads the dimension info into the parameter, resets the view to its
 * default and rebuilds the left tree. Choosing a view stores that view id per dimension in the
 * user's remembered selections. The F7 parameter is shared state, so each change to it is followed
 * by cacheF7Parameter on the page cache, which lets later requests see the change.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.member.f7.MemberTreeF7Base;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsMemberTree;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsSelectedF7Cache;

public class EpbsMemberTreeF7 extends MemberTreeF7Base implements IMetaDataEntity,IEpbsMemberTree, IEpbsSelectedF7Cache {

    @Override
    public void initialize() {
        super.initialize();

        // Sends the dimension field's own lookup back to this plugin, so beforeF7Select can add
        // the dimension filter. The null check lets forms without that control load normally.
        BasedataEdit _f7View = (BasedataEdit) this.getView().getControl("dimension");
        if (_f7View != null) {
            _f7View.addBeforeF7SelectListener(this);
        }
    }

    @Override
    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
        super.beforeF7Select_view(evt);

        // The view lookup is limited by the parameter's view filter and lists views ordered by
        // creation time.
        evt.getCustomQFilters().add(((MemberF7Parameter) getF7Parameter()).getViewFilter());
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();

        formShowParameter.getListFilterParameter().setOrderBy("createtime");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // Only the dimension field gets the dimension filter; other lookups keep just what the
        // base class added.
        if ("dimension".equals(evt.getProperty().getName())) {
            evt.getCustomQFilters().add(getDimensionFilter((MemberF7Parameter) this.getF7Parameter()));
        }
    }


    @Override
    protected void propertyChanged_view(PropertyChangedArgs evt) {
        super.propertyChanged_view(evt);
        DynamicObject view = this.getModel().getDataEntity().getDynamicObject("view");
        // A cleared view is not remembered, and returning here keeps getLong from being called on
        // null.
        if (view == null) {
            return;
        }
        UserMemoryBean userMemoryBean = getUserMemoryBean(getF7Parameter());
        // 缓存选中视图
        userMemoryBean.putLinkValue("dimview_" + getF7Parameter().getDimensionId(), view.getLong("id"));
        UserQuerySelectHelper.saveOrUpdate(userMemoryBean);
    }

    @Override
    protected void propertyChanged_dimension(PropertyChangedArgs evt) {
        // A missing or empty change set leaves nothing to react to.
        if (evt.getChangeSet() == null || evt.getChangeSet().length == 0) {
            return;
        }

        ChangeData changeData = evt.getChangeSet()[0];
        if (changeData.getNewValue() == null && changeData.getOldValue() != null) {
            // 不允许直接置空
            getModel().getDataEntity().set("dimension", changeData.getOldValue());
            getView().updateView("dimension");
            return;
        }

        AbstractMemberF7Parameter _f7Param = getF7Parameter();

        // Only an actual dimension object triggers the reload; the cleared case has already
        // returned above.
        if (evt.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
            // 切换维度时按参数清空已选成员
            if (_f7Param instanceof MemberF7Parameter &&
                    ((MemberF7Parameter) _f7Param).isClearSelectWhenChangeDimension()) {
                clearSelected();
            }

            DynamicObject dimension = (DynamicObject) evt.getChangeSet()[0].getNewValue();
            // With no dimension loaded yet, the new one is always applied. Otherwise it is applied
            // only when the id differs, so picking the same dimension again keeps the view and the
            // tree. setDefaultView runs after initDimensionInfo, so it reads a parameter that
            // already holds the new dimension.
            if (IDUtils.isNull(_f7Param.getDimensionId())) {
                _f7Param.initDimensionInfo(dimension.getLong("id"));
                this.setDefaultView();
                this.init_leftTree(_f7Param);
            } else {
                if (!_f7Param.getDimensionId().equals(dimension.getLong("id"))) {
                    _f7Param.initDimensionInfo(dimension.getLong("id"));
                    this.setDefaultView();
                    this.init_leftTree(_f7Param);
                }
            }
        }
    }

    @Override
    protected void init_base() {
        super.init_base();

        MemberF7Parameter _f7Param = (MemberF7Parameter) this.getF7Parameter();
        Long dimensionId = _f7Param.getDimensionId();
        // The default dimension and the page-cache update happen only when the parameter arrived
        // without a dimension. The model value is set in both cases so the field shows the
        // dimension in use.
        if (IDUtils.isNull(dimensionId)) {
            dimensionId = getDefaultDimensionId(_f7Param);
            _f7Param.initDimensionInfo(dimensionId);

            this.cacheF7Parameter(this.getPageCache(), _f7Param);
        }
        this.getModel().setValue("dimension", dimensionId);
    }

    protected void setDefaultView() {
        MemberF7Parameter _f7Param = (MemberF7Parameter) this.getF7Parameter();
        // The default view is looked up from the current parameter, stored back into it and cached
        // before the model's view field is set.
        long viewId = getDefaultViewId(_f7Param);

        _f7Param.setViewId(viewId);
        this.cacheF7Parameter(this.getPageCache(), _f7Param);

        this.getModel().setValue("view", viewId);
    }

    @Override
    protected void initUI() {
        super.initUI();
        // The dimension field and its panel are shown only when the parameter enables dimensions.
        this.getView().setVisible(((MemberF7Parameter) this.getF7Parameter()).isEnableDimension(), new String[]{"dimension", "dimensionpanel"});
    }

    @Override
    protected void init_view() {
        super.init_view();
        Object view = this.getModel().getValue("view");
        MemberF7Parameter _f7Param = (MemberF7Parameter) this.getF7Parameter();

        // A view already present in the model is kept; only an empty one gets the default.
        if (view == null) {
            long viewId = getDefaultViewId(_f7Param);

            _f7Param.setViewId(viewId);
            this.cacheF7Parameter(this.getPageCache(), _f7Param);

            this.getModel().setValue("view", viewId);
        }
    }


    // 取 @ 之后的部分作为节点 id
    @Override
    protected String getNodeId(String nodeId) {
        // For example, "abc@123" gives "123" and "123" gives "123"; with several @ signs, as in
        // "a@b@c", the second part "b" is used.
        String[] split = nodeId.split("@");
        if (split.length > 1) {
            nodeId = split[1];
        } else {
            nodeId = split[0];
        }
        return nodeId;
    }

}
