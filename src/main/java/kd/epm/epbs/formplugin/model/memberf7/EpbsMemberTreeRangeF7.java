/*
 * Lets the user pick a range of members, adding dimension and view handling like the single-tree
 * form on top of MemberTreeRangeF7Base. It also adds a second tree, "treevar", with its own search
 * box and up/down navigation. Whenever the variable tree is built, the keys of the selection
 * cached in the page cache are passed to the variable tree builder. The search handlers read the
 * variable tree's root from the page cache and do nothing if no root is cached. Each selected row
 * is filled from an EpbsSelectedMember created by getSelectedMember. fillBillList writes that
 * row's extra grid columns and turns its offset and filter cells on or off. Changing the dimension
 * can clear the chosen range through F7CommonUtils, reloads the dimension, resets the view and
 * rebuilds the left tree.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.member.f7.F7CommonUtils;
import kd.epm.epbs.formplugin.member.f7.MemberTreeRangeF7Base;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsMemberTree;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsSelectedF7Cache;

import org.jetbrains.annotations.NotNull;

public class EpbsMemberTreeRangeF7 extends MemberTreeRangeF7Base implements IMetaDataEntity,IEpbsMemberTree, IEpbsSelectedF7Cache {


    @Override
    public void initialize() {
        super.initialize();

        // Sends the dimension field's lookup back to this plugin so beforeF7Select can filter it;
        // forms without that field skip this.
        BasedataEdit _f7View = (BasedataEdit) this.getView().getControl("dimension");
        if (_f7View != null) {
            _f7View.addBeforeF7SelectListener(this);
        }

        AbstractMemberF7Parameter _f7Param = this.getF7Parameter();
        // The variable tree is wired up only when the parameter shows variables and the form has
        // the control.
        if (_f7Param.isShowVar()) {
            TreeView varTree = (TreeView) this.getControl("treevar");
            if (varTree != null) {
                Map<String, Object> properties = varTree.getCustomProperties();
                // The custom property "cpn" is set to false and pushed through
                // updateControlMetadata so the rendered control receives it.
                properties.put("cpn", Boolean.FALSE);
                this.getView().updateControlMetadata("treevar", properties);
                // Node-click listening is added only in single-select mode, where setMulti is
                // given false. Check and query listeners are added in both modes.
                if (!_f7Param.isMultiSelect()) {
                    varTree.setMulti(_f7Param.isMultiSelect());
                    BaseTreeBuilder.registerNodeListener(varTree, this);
                }
                BaseTreeBuilder.registerNodeCheckListener(varTree, this);
                BaseTreeBuilder.registerQueryListener(varTree, this);
            }
        }

        // The search box listener is added whether or not variables are shown; the null check
        // covers forms without the box.
        Search searchVar = (Search) this.getControl("varsearch");
        if (searchVar != null) {
            searchVar.addEnterListener(this);
        }

        // Of these keys, click below handles only varup and vardown; the other two get only what
        // super.click does.
        this.addClickListeners(new String[]{
                "propertyup", "propretydown", "varup", "vardown"
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();

        // Any key other than varup or vardown falls to the default branch and does nothing here.
        switch (clickKey) {
            case "varup":
                clickVarSearchUp(evt);
                break;
            case "vardown":
                clickVarSearchDown(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
        Search _search = (Search) evt.getSource();
        String _text = evt.getText();

        // Text from the variable search box is trimmed before searching, so "  cash " searches for
        // "cash".
        if ("varsearch".equals(_search.getKey())) {
            searchVar(_text.trim());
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
        // Only the dimension field receives the dimension filter.
        if ("dimension".equals(evt.getProperty().getName())) {
            evt.getCustomQFilters().add(getDimensionFilter((MemberF7Parameter) this.getF7Parameter()));
        }
    }

    @Override
    protected void init_base() {
        super.init_base();

        MemberF7Parameter _f7Param = (MemberF7Parameter) this.getF7Parameter();
        Long dimensionId = _f7Param.getDimensionId();
        // A default dimension is chosen and cached only when none was passed in; the model field
        // is set in both cases.
        if (IDUtils.isNull(dimensionId)) {
            dimensionId = getDefaultDimensionId(_f7Param);
            _f7Param.initDimensionInfo(dimensionId);

            this.cacheF7Parameter(this.getPageCache(), _f7Param);
        }
        this.getModel().setValue("dimension", dimensionId);
    }

    @Override
    protected void showTree(@NotNull AbstractMemberF7Parameter f7Param) {
        super.showTree(f7Param);

        // The variable tree is built from the keys of the cached selection, so members already
        // chosen are known to the builder when the tree is rebuilt.
        Map<String, SelectedMember> selectedIdsFromCache = this.getSelectedIdsFromCache(this.getPageCache());
        Set<String> selectedMemberIds = selectedIdsFromCache.keySet();
        f7Param.getVarTreeBuilder(f7Param).buildTree((TreeView) this.getControl("treevar"), this.getPageCache(), selectedMemberIds);
    }

    @Override
    protected void init_leftTree(AbstractMemberF7Parameter f7Param) {
        super.init_leftTree(f7Param);

        // A null argument falls back to the current parameter before the variable tree check. Note
        // that super.init_leftTree has already received the original argument.
        if (f7Param == null) {
            f7Param = this.getF7Parameter();
        }
        if (f7Param.isShowVar()) {
            Map<String, SelectedMember> selectedIdsFromCache = this.getSelectedIdsFromCache(this.getPageCache());
            f7Param.getVarTreeBuilder(f7Param).buildTree((TreeView) this.getControl("treevar"), this.getPageCache(), selectedIdsFromCache.keySet());
        }
    }

    @Override
    protected void init_view() {
        super.init_view();
        Object view = this.getModel().getValue("view");
        // Only an empty view gets the default; an existing view is kept.
        if (view == null) {
            setDefaultView();
        }
    }

    protected void setDefaultView() {
        MemberF7Parameter _f7Param = (MemberF7Parameter) this.getF7Parameter();
        // The default view comes from the parameter's current dimension. The view is stored in the
        // parameter and the page cache before the model field is set.
        long viewId = getDefaultViewId(_f7Param);

        _f7Param.setViewId(viewId);
        this.cacheF7Parameter(this.getPageCache(), _f7Param);

        this.getModel().setValue("view", viewId);
    }

    @Override
    protected void initUI() {
        super.initUI();

        MemberF7Parameter f7Parameter = (MemberF7Parameter) this.getF7Parameter();
        getView().setVisible(f7Parameter.isEnableDimension(), new String[]{"dimension", "dimensionpanel"});

        // Without variables, the variable tree and its tab are both disabled and hidden.
        if (!f7Parameter.isShowVar()) {
            getView().setEnable(Boolean.FALSE, new String[]{"treevar", "tabvar"});
            getView().setVisible(Boolean.FALSE, new String[]{"treevar", "tabvar"});
        }
    }


    // 查询
    protected void searchVar(String searchText) {
        AbstractMemberF7Parameter f7Parameter = this.getF7Parameter();
        // The variable tree root comes from the page cache, so searching does nothing until a tree
        // has been built and cached.
        TreeNode root = f7Parameter.getVarTreeBuilder(f7Parameter).getRootNodeFromCache(this.getPageCache());
        if (root != null) {
            leftSearch((TreeView) this.getView().getControl("treevar"), root, searchText);
        }
    }

    // 下查找
    protected void clickVarSearchDown(EventObject evt) {
        AbstractMemberF7Parameter f7Parameter = this.getF7Parameter();
        TreeNode root = f7Parameter.getVarTreeBuilder(f7Parameter).getRootNodeFromCache(this.getPageCache());
        if (root != null) {
            // true moves to the next match downward; clickVarSearchUp passes false to move upward.
            leftSearchNext((TreeView) this.getView().getControl("treevar"), root, true);
        }
    }

    // 上查找
    protected void clickVarSearchUp(EventObject evt) {
        AbstractMemberF7Parameter f7Parameter = this.getF7Parameter();
        TreeNode root = f7Parameter.getVarTreeBuilder(f7Parameter).getRootNodeFromCache(this.getPageCache());
        if (root != null) {
            leftSearchNext((TreeView) this.getView().getControl("treevar"), root, false);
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

    /**
     * 组装选择数据
     */
    @Override
    protected EpbsSelectedMember getSelectedMember(Map<String, Object> node, String type) {

        // The node id is turned into text with String.valueOf, so a node without an "id" entry
        // passes the text "null".
        return new EpbsSelectedMember().loadMember(
                String.valueOf(node.get("id")),
                type,
                getF7Parameter()
        );
    }

    @Override
    protected void fillBillList(@NotNull SelectedMember selectedMember) {
        super.fillBillList(selectedMember);

        // The cast relies on the selection having been built by getSelectedMember as an
        // EpbsSelectedMember.
        EpbsSelectedMember epbsSelectedMember = (EpbsSelectedMember) selectedMember;
        // 表格赋值
        getModel().setValue("shownumber", epbsSelectedMember.getShowNumber(), epbsSelectedMember.getRowIndex());
        getModel().setValue("dimid", epbsSelectedMember.getDimId(), epbsSelectedMember.getRowIndex());
        getModel().setValue("dimname", epbsSelectedMember.getDimName(), epbsSelectedMember.getRowIndex());
        getModel().setValue("viewid", epbsSelectedMember.getViewId(), epbsSelectedMember.getRowIndex());
        getModel().setValue("propid", epbsSelectedMember.getPropId(), epbsSelectedMember.getRowIndex());

        // A type "2" row stores the property type and property name. Any other row stores its own
        // type and leaves propname unset.
        if ("2".equals(epbsSelectedMember.getType())) {
            getModel().setValue("type", epbsSelectedMember.getPropType(), epbsSelectedMember.getRowIndex());
            getModel().setValue("propname", epbsSelectedMember.getPropName(), epbsSelectedMember.getRowIndex());
        } else {
            getModel().setValue("type", epbsSelectedMember.getType(), epbsSelectedMember.getRowIndex());
        }

        // 偏移和过滤列的可用状态
        getView().setEnable(isOffset(getF7Parameter(), epbsSelectedMember), selectedMember.getRowIndex(), new String[]{"offset"});
        getView().setEnable(epbsSelectedMember.isCanFilter(), selectedMember.getRowIndex(), new String[]{"filter"});

    }

    @Override
    protected void propertyChanged_dimension(PropertyChangedArgs evt) {
        if (evt.getChangeSet() == null || evt.getChangeSet().length == 0) {
            return;
        }

        ChangeData changeData = evt.getChangeSet()[0];
        // A dimension cleared to empty is put back to its old value and redrawn, since it may not
        // be emptied directly.
        if (changeData.getNewValue() == null && changeData.getOldValue() != null) {
            // 不允许直接置空
            getModel().getDataEntity().set("dimension", changeData.getOldValue());
            getView().updateView("dimension");
            return;
        }

        AbstractMemberF7Parameter _f7Param = getF7Parameter();

        if (evt.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
            // 切换维度时按参数清空已选成员
            if (_f7Param instanceof MemberF7Parameter &&
                    ((MemberF7Parameter) _f7Param).isClearSelectWhenChangeDimension()) {
                // Switching dimension clears the chosen member range through F7CommonUtils,
                // working on the view, the model and the page cache.
                F7CommonUtils utils = F7CommonUtils.get();
                utils.clearMemberRange(getView(), this.getModel(), this.getPageCache());
            }

            DynamicObject dimension = (DynamicObject) evt.getChangeSet()[0].getNewValue();
            // A new dimension is always applied when none was loaded; otherwise it is applied only
            // when the id changes. The view is then reset and the left tree rebuilt, which also
            // rebuilds the variable tree when variables are shown.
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
    protected void propertyChanged_view(PropertyChangedArgs evt) {
        super.propertyChanged_view(evt);
        UserMemoryBean userMemoryBean = getUserMemoryBean(getF7Parameter());
        // 缓存选中视图
        userMemoryBean.putLinkValue("dimview_" + getF7Parameter().getDimensionId(),
                this.getModel().getDataEntity().getDynamicObject("view").getLong("id"));
        // The updated memory bean is saved through UserQuerySelectHelper.saveOrUpdate.
        UserQuerySelectHelper.saveOrUpdate(userMemoryBean);
    }
}
