/*
 * Runs a three-pane maintenance page for dimensions, their views and their members. Clicking a
 * dimension in the left tree caches its id, sets which buttons can be used for that dimension's
 * type, and rebuilds the view tree. Clicking a view caches the view and fills the member pane. The
 * members appear either as a tree grid built in memory (initMemberTree) or as a paged bill list
 * whose query comes from setFilter (initMemberList). The current selections live in the page cache
 * under dimensionId, viewTreeId, viewId and isShowByPage, so every request reads them back from
 * there. Buttons and toolbar items open modal or tab forms with callback ids. closedCallBack and
 * confirmCallBack then reload the dimension tree, the view tree or the member pane.
 */
package kd.epm.epbs.formplugin.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.action.AbstractMemberAction;
import kd.epm.epbs.business.model.action.MemberCutAction;
import kd.epm.epbs.business.model.action.MemberDeleteAction;
import kd.epm.epbs.business.model.action.MemberPasteAction;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.business.model.member.MemberDao;
import kd.epm.epbs.business.model.member.MemberDaoFactory;
import kd.epm.epbs.business.model.member.task.BaseDataMemberTask;
import kd.epm.epbs.business.model.memberic.MemberIcUtils;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.DayEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.JumpTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.enums.model.MonthEnum;
import kd.epm.epbs.common.enums.model.PeriodYearEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimManagerMemberTree;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.common.tree.RowTreeNode;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.model.export.MemberExcelExportHelper;
import kd.epm.epbs.formplugin.model.export.MemberExportTask;
import kd.epm.epbs.formplugin.model.importplugin.DimMemImportBasePlugin;
import kd.epm.epbs.formplugin.model.memberIc.ViewMemberDynamicTreeBuilder;

import org.elasticsearch.common.Strings;
import org.jetbrains.annotations.NotNull;

/**
 * 功能描述：
 * <p>
 * 1、选择维度，加载维度下的视图
 * <p>
 * 2、选择维度视图，加载对应成员
 * <p>
 * 3、上移，下移
 * 4、导入，导出
 * 5、新增成员，维度视图，维度
 *
 */
public class DimensionManagerListPlugin extends AbstractBaseListPlugin
        implements TreeNodeClickListener, LeftTreeSearch, HyperLinkClickListener, TreeNodeQueryListener {
    /**
     * Control keys. VIEW_TREE and DIM_TREE are the two left trees. MEMBER_TREE is the tree entry
     * grid used for the in-memory member tree. MEMBER_LIST is the paged bill list used while
     * isShowByPage holds.
     */
    protected static final String VIEW_TREE = "viewtree";
    protected static final String DIM_TREE = "dimtree";
    protected static final String MEMBER_TREE = "treeentryentity";
    protected static final String MEMBER_LIST = "memberlist";
    protected static final String MEMBER_ENTITY = "entryentity";
    /**
     * When true, initDimTree gives each dimension node an icon for its dimension type through
     * SetIcon. It stays false unless setIconVisible(true) is called.
     */
    boolean iconVisible = false;
    /**
     * Page-cache flag that exists only while the dimension-tree search runs. initMemberTree checks
     * it and skips restoring row selection during a search.
     */
    protected static final String IS_SEARCH = "issearch";
    /**
     * Copy of the selected view id for this plugin instance. getViewId fills it from the page
     * cache when it is null, and cacheViewId overwrites it on every view-tree click.
     */
    private Long viewId;
    /**
     * Page-cache key that holds the id of the view last drawn in the member pane. initMemberTree
     * carries the grid's selected members over only when it redraws that same view.
     */
    private static final String MEMBERTREE_VIEW = "membertree_view";
    /**
     * Member query fields copied into the tree grid. createMemberRow drops the dots and appends
     * "_tree", so "modifier.name" is written to "modifiername_tree" and "level" to "level_tree".
     */
    private final String[] MEMBER_FIELDS = { "number", "longnumber", "name", "level", "enable", "sourcetype",
            "modifier.name", "modifytime", "aggoprt", "storagetype", "reftype" };
    /**
     * Model cache filled lazily by getModelCache. propertyChanged clears it when the model field
     * changes, so the next access loads the cache of the new model.
     */
    private EpbsModelCache modelCacheClearThread;
    /**
     * Member cache of the current dimension, filled by getEpbsMemberCache. cacheDimensionId resets
     * it, so a dimension switch never reads members of the previous dimension.
     */
    private EpbsMemberCache epbsMemberCache;

    /**
     * Registers this plugin for node clicks on both trees. It also routes the bill list's
     * column-creation, package-data and filter events to this class, so the paged member list gets
     * its columns, cell values and query from here.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[] { "entryentity" });
        TreeView treeView = this.getControl(VIEW_TREE);
        treeView.addTreeNodeClickListener(this);
        TreeView dimTreeView = this.getControl(DIM_TREE);
        dimTreeView.addTreeNodeClickListener(this);
        BillList billList = this.getControl(MEMBER_LIST);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList.addPackageDataListener(this::packageData);
        billList.addSetFilterListener(this::setFilter);
    }

    /**
     * Builds the paged member list query from the focused view-tree node. It starts from an id = 0
     * filter, which matches no rows, so the list stays empty unless paging mode is on and a node
     * is focused. A member node id such as "12@34" narrows the list to member 34 and the members
     * below it. A plain view id such as "12" shows every member of view 12. Both cases add the
     * data-permission filter, and the list is ordered by level, then dseq.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter qFilter = new QFilter("id", "=", 0L);
        if (isShowByPage()) {
            String viewTreeFocusId = getViewTreeFocusId();
            if (viewTreeFocusId != null) {
                // Member nodes of the view tree have ids of the form viewId@memberId, so ids[0] is
                // the view and ids[1] is the member.
                String[] ids = viewTreeFocusId.split("@");
                if (ids.length > 1) {
                    // 带@的节点为成员节点，否则为视图节点
                    Long dimensionId = getDimensionId();
                    // With no dimension cached there is no member cache to ask. The empty filter
                    // is applied and the method returns before any cache lookup.
                    if (dimensionId == 0) {
                        e.getQFilters().add(qFilter);
                        e.setOrderBy("level,dseq");
                        return;
                    }
                    EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), dimensionId);
                    // If the member is missing from the cache, qFilter keeps the match-nothing
                    // filter and the list shows no rows.
                    MemberBean member = epbsMemberCache.getMember(Long.parseLong(ids[1]));
                    if (member != null) {
                        // Uses the long-number prefix to reach descendants and adds the member's
                        // own id. For example, a long number "A!B" gives the pattern "A!B!%",
                        // which matches "A!B!C" but not "A!BC", so members that only look alike by
                        // prefix are left out.
                        qFilter = new QFilter("view", "=", member.getViewId())
                                .and("longnumber", "like", member.getLongNumber() + "!%").or("id", "=", member.getId());
                        //数据权限
                        qFilter.and(DimMemManagerPermHelper.getQf(getModelId(), getDimensionId(), member.getViewId()));
                    }
                } else {
                    // A node without "@" is a view, and the node id itself is the view id.
                    qFilter = new QFilter("view", "=", Long.parseLong(viewTreeFocusId));
                    //数据权限
                    qFilter.and(DimMemManagerPermHelper.getQf(getModelId(), getDimensionId(), Long.parseLong(viewTreeFocusId)));
                }
            }
        }
        e.getQFilters().add(qFilter);
        e.setOrderBy("level,dseq");
    }

    /**
     * Wires the view and dimension buttons and the two toolbars to click and itemClick. It hooks
     * the two search boxes and the hyperlinks of both member controls. It then points the bill
     * list at the member entity of the cached dimension.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(
                new String[] { "btn_addviewgp", "btn_addview", "btn_editview", "btn_delview", "btn_adddim", "btn_editdim", "btn_deldim", "searchbefore", "searchnext" });
        this.addItemClickListeners(new String[] { "operationtoor", "toolbarap" });

        Search searchap = this.getControl("searchap");
        // Searches the dimension tree. IS_SEARCH is set only around leftSearch, so any member
        // reload that the search triggers does not restore a selection, and the flag is gone once
        // the search returns.
        searchap.addEnterListener(evt -> {
            String text = evt.getText().trim();
            TreeView dimTv = getControl(DIM_TREE);
            getView().getPageCache().put(IS_SEARCH, "1");
            this.leftSearch(dimTv, text);
            getView().getPageCache().remove(IS_SEARCH);
        });

        Search searchMember = this.getControl("searchmember");
        // Member search reloads only when the focused view node is a group. In that case
        // refreshList reopens the view-group member list, which carries its own search.
        searchMember.addEnterListener(evt -> {
            TreeView treeView = this.getControl(VIEW_TREE);
            Map<String, Object> focusNodeData = AbstractTreeBuilder.getFocusNodeData(treeView);
            if (focusNodeData != null && Objects.equals(focusNodeData.get("isgroup"), true)) {
                refreshList();
            }
        });

        TreeEntryGrid entryGrid = this.getControl(MEMBER_TREE);
        entryGrid.addHyperClickListener(this);

        entryGrid.addCellClickListener(this);
        BillList billList = this.getControl(MEMBER_LIST);
        billList.addHyperClickListener(this);
        // Switches the bill list to the cached dimension's member tree entity before its data is
        // built on this request. Any failure here, such as a missing cache entry, is swallowed,
        // and the list keeps its entity.
        try {
            Long dimensionId = getDimensionId();
            if (dimensionId != null && dimensionId != 0L) {
                DimTypeBean dimType = this.getModelCache().getDimTypeByDimensionId(dimensionId);
                if (dimType != null) {
                    billList.setEntityId(dimType.getMemberTreemodel());
                }
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Runs on first load. Fields for business domain, business model and member list start hidden.
     * When the page was opened from a business model or business domain (bizModelIdOrBusId), that
     * record is loaded, its model is copied into "model" and locked, and dimension deletion is
     * hidden. Otherwise a default model is chosen. The dimension tree is then built and the
     * dimensions' storage types are refreshed. Business exceptions become a tip instead of failing
     * the page.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false, "businessdomainid");
        this.getView().setVisible(false, "bizmodel", "memberlist");
        try {
            Object bizModelId = getView().getFormShowParameter().getCustomParam("bizModelIdOrBusId");
            if (bizModelId != null) {
                DynamicObject bizModel;
                // A business domain id is written as the raw id into businessdomainid. A business
                // model is written as the loaded object into bizmodel. Each path shows only its
                // own field.
                if (jumpTypeIsBusinessDomain()) {
                    bizModel = BusinessDataServiceHelper.loadSingle(bizModelId,
                            this.getMetaDataEntity(this.getView(), "epbs_businessdomain"), "model");
                    this.getModel().setValue("businessdomainid", bizModelId);
                    this.getView().setVisible(true, "businessdomainid");
                    getView().setVisible(false, "bizmodel");
                } else {
                    bizModel = BusinessDataServiceHelper.loadSingle(bizModelId,
                            this.getMetaDataEntity(this.getView(), "epbs_bizmodel"), "model");
                    this.getModel().setValue("bizmodel", bizModel);
                    getView().setVisible(false, "businessdomainid");
                    getView().setVisible(true, "bizmodel");
                }
                this.getModel().setValue("model", bizModel.get("model"));
                this.getView().setVisible(false, "btn_deldim");
                this.getView().setEnable(false, "model");
            } else {
                setDefaultModel();
            }
            long modelId = this.getModelId();
            // Without a model there is nothing to load, so the trees stay empty.
            if (!IDUtils.isNull(modelId)) {
                // A focusNodeId custom parameter preselects a dimension node. initDimTree treats
                // null and "0" as "keep the tree's current focus".
                Object focusNodeIdObj = this.getView().getFormShowParameter().getCustomParam("focusNodeId");
                String focusNodeId = null;
                if (focusNodeIdObj != null) {
                    focusNodeId = String.valueOf(focusNodeIdObj);
                }
                initDimTree(focusNodeId);
            }
            this.jumpDimBtnVisible();
            // 更新维度存储类型
            DimensionServiceHelper.upProcessStorage(getModelId());
        } catch (KDBizException ex) {
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    /**
     * Returns true only when the jumpType custom parameter equals the business-domain value. A
     * missing parameter gives false, so callers fall back to business-model handling.
     */
    private Boolean jumpTypeIsBusinessDomain() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object jumpType = formShowParameter.getCustomParam("jumpType");
        if (jumpType != null) {
            return JumpTypeEnum.BUSS_DOMAIN.getValue().equals(jumpType);
        }
        return false;
    }

    /**
     * Raw id of the focused view-tree node. It can be a plain view id, "root", or a member node id
     * of the form viewId@memberId.
     */
    protected String getViewTreeFocusId() {
        return this.getPageCache().get("viewTreeId");
    }

    /**
     * Reads the view id from the page cache once per instance, with a missing entry counting as 0.
     * It throws "please select a view" on 0, so each caller also serves as a check that a view is
     * selected. For example, right after a dimension's "#" root is clicked the cache entry is
     * removed, and any view action then throws.
     */
    protected Long getViewId() {
        if (viewId == null) {
            String viewIdStr = this.getPageCache().get("viewId");
            viewId = viewIdStr != null ? Long.parseLong(viewIdStr) : 0L;
        }
        if (viewId == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择视图。", "DimensionManagerListPlugin_24", "epm-epbs-formplugin"));
        }
        return viewId;
    }

    /**
     * Returns 0 when no dimension is cached or when the cached id is "#", the virtual root of the
     * dimension tree. Otherwise it parses the cached id.
     */
    protected Long getDimensionId() {
        String dimensionIdStr = this.getPageCache().get("dimensionId");
        return dimensionIdStr != null && !"#".equals(dimensionIdStr) ? Long.parseLong(dimensionIdStr) : 0L;
    }

    /**
     * Same as getDimensionId, but throws "please select a dimension" instead of returning 0. Most
     * member and view actions go through it.
     */
    private Long getDimensionIdWithCheck() {
        Long dimensionId = getDimensionId();
        if (dimensionId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请选择维度", "DimensionManagerListPlugin_14", "epm-epbs-formplugin"));
        }
        return dimensionId;
    }

    /**
     * Takes the id from the bizmodel field when it is set. If the field is empty but a nonzero
     * bizModelId parameter was passed, the business model record no longer loads, so it throws and
     * asks for the page to be reopened. Otherwise it returns 0, meaning the page was not opened
     * from a business model.
     */
    protected long getBizModelId() {
        DynamicObject bizModel = (DynamicObject)this.getModel().getValue("bizmodel");
        if (bizModel != null) {
            return bizModel.getLong("id");
        } else {
            Object bizModel1 = this.getView().getFormShowParameter().getCustomParam("bizModelId");
            if (bizModel1 != null && !Objects.equals(bizModel1, 0L)) {
                throw new KDBizException(ResManager.loadKDString("模型不存在，可能已被删除，请重新打开页面。", "DimensionManagerListPlugin_1", "epm-epbs-formplugin"));
            } else {
                return 0L;
            }
        }
    }

    /**
     * Single entry point for rebuilding the view tree, used after view, member and dimension
     * changes.
     */
    private void initViewTreeRouter(String focusNodeId) {
        initViewTree(focusNodeId);
    }

    /**
     * Builds the view tree of the cached dimension from the view entity. Nodes are ordered by
     * creation time, several roots are allowed, and ViewMemberDynamicTreeBuilder receives the
     * model and dimension ids as custom parameters. It sets folder and leaf icons, picks a focus
     * node and raises a click on it. That click drives cacheViewId and refreshList, so rebuilding
     * the tree also reloads the member pane.
     */
    private void initViewTree(String focusNodeId) {
        Long dimensionId = this.getDimensionId();
        TreeView treeView = this.getControl(VIEW_TREE);
        // Null or "0" means "no preferred node", so the tree's current focus is kept, for example
        // after a delete.
        if (focusNodeId == null || "0".equals(focusNodeId)) {
            focusNodeId = treeView.getTreeState().getFocusNodeId();
        }
        QFilter qFilter = new QFilter("dimension", "=", dimensionId);
        DynamicTreeContext context = new DynamicTreeContext(this.getMetaDataEntity(this.getView(), "epbs_struct_view"));
        context.setSelectFields("id,number,name,parent,isgroup");
        context.setOrderby("createtime");
        context.setqFilters(qFilter.toArray());
        context.setFocusTreeId(focusNodeId);
        context.setClickFirstChild(true);
        context.setMultiRoot(true);
        HashMap<String, Object> customParam = new HashMap<>(16);
        customParam.put("modelId", this.getModelId());
        customParam.put("dimensionId", this.getDimensionId());
        context.setCustomParams(customParam);
        AbstractTreeBuilder<?> treeBuilder = new ViewMemberDynamicTreeBuilder<>(context).buildTree(treeView);
        TreeNode root = treeBuilder.getRoot();
        TreeNode focusNode = null;
        // 设置图标
        if (root != null) {
            SetFolderIconIc(treeBuilder.getRoot());
            if (focusNodeId != null) {
                focusNode = root.getTreeNode(focusNodeId);
            }
            // With no usable focus (none, or the root: the focus an earlier dimension without
            // views left, whose id every view tree's root has), the first top-level node is chosen.
            // If it is a group, its first child view is chosen instead, so a real view is loaded
            // when possible.
            if (focusNode == null || focusNode == root) {
                List<TreeNode> children = root.getChildren();
                if (!CollectionUtils.isEmpty(children)) {
                    // 选中的是一个组时，选中它的第一个子节点
                    focusNode = children.get(0);
                    Map<String, Object> data = (Map<String, Object>)focusNode.getData();
                    if (Objects.equals(data.get("isgroup"), true)) {
                        children = focusNode.getChildren();
                        if (!CollectionUtils.isEmpty(children)) {
                            focusNode = children.get(0);
                        }
                    }
                }
            }
            // A tree with only a root keeps the root focused. The view-tree click then clears the
            // member grid through the "root" branch.
            if (focusNode == null) {
                focusNode = root;
            }
            treeView.focusNode(focusNode);
            treeView.expand(focusNode.getId());
            // Raises a node click so that the view-tree branch of treeNodeClick caches this view
            // and loads its members, just as a user click would.
            treeView.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        }
    }

    /**
     * Builds the dimension tree for the current model, or for the dimensions of a business model
     * or domain. It labels each dimension with its short number, focuses a node and raises a click
     * on it. That click goes on to rebuild the view tree and the member pane, so one call
     * refreshes all three panes.
     */
    private void initDimTree(String focusNodeId) {
        TreeView treeView = this.getControl(DIM_TREE);
        // look select key
        if (focusNodeId == null || "0".equals(focusNodeId)) {
            focusNodeId = treeView.getTreeState().getFocusNodeId();
        }

        Object dimensionId = this.getView().getFormShowParameter().getCustomParam("dimensionId");
        DynamicTreeContext context = getDimTreeContext(dimensionId, focusNodeId);
        AbstractTreeBuilder<?> treeBuilder = new NoParentDynamicTreeBuilder(context).buildTree(treeView);
        TreeNode root = treeBuilder.getRoot();

        // 虚拟根节点不显示
        if (root.getId().equals("#") || root.getId().equals("0")) {
            treeView.setRootVisible(false);
            treeView.deleteAllNodes();
            treeView.addNode(root);
        }

        // Appends the short number to each top-level dimension's text. For example, a dimension
        // "Account" with short number "AC" is shown as "Account(AC)".
        List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode treeNode : children) {
                Map map = (Map)treeNode.getData();
                String shortnumber = map.get("shortnumber").toString();
                String text = treeNode.getText();
                treeNode.setText(text + "(" + shortnumber + ")");
            }
            if (iconVisible) {
                SetIcon(children);
            }
        }
        // Keeps the requested or previous focus when it still exists. Otherwise it falls back to
        // the first dimension, or to the root when the model has none.
        TreeNode focusNode = root.getTreeNode(focusNodeId);
        if (focusNode == null) {
            if (!CollectionUtils.isEmpty(children)) {
                focusNode = children.get(0);
            } else {
                focusNode = root;
            }
        }
        treeView.focusNode(focusNode);
        treeView.expand(focusNode.getId());
        // Clicking the chosen dimension caches its id and rebuilds the view tree through
        // treeNodeClick.
        treeView.treeNodeClick(focusNode.getParentid(), focusNode.getId());
    }

    /**
     * Sets a font icon on each dimension node from its dimension type number. Two queries are
     * used: dimension id to type id, then type id to type number. For example, node 5 with type id
     * 9 whose number is "Account" gets the account icon. Nodes whose type is unknown or not in the
     * table keep the custom icon. Any failure, such as a node id that is not numeric, is
     * swallowed, and the nodes keep whatever icons were set so far.
     */
    private void SetIcon(List<TreeNode> nodes) {
        try {
            Map<String, String> dic = new HashMap<>(16);
            dic.put("InternalCompany", "kdfont kdfont-gongyingshang5");
            dic.put("Entity", "kdfont kdfont-bumen2");
            dic.put("Period", "kdfont kdfont-rili");
            dic.put("Account", "kdfont kdfont-jiliangdanwei");
            dic.put("Currency", "kdfont kdfont-qian15");
            dic.put("Year", "kdfont kdfont-daijiesuan");
            dic.put("Process", "kdfont kdfont-liuliang2");
            dic.put("DataType", "kdfont kdfont-kecheng");
            dic.put("FEntity", "kdfont kdfont-weiduzhitianchong2");
            dic.put("Version", "kdfont kdfont-zhideng2");
            dic.put("Scenario", "kdfont kdfont-kecheng");
            String custom = "kdfont kdfont-zidingyi";
            List<Long> ids = nodes.stream().map(x -> Long.parseLong(x.getId())).collect(Collectors.toList());
            DynamicObjectCollection types =
                    QueryServiceHelper.query(this.getMetaDataEntity(this.getView(), "epbs_dimension"), "id, dtypeid",
                            new QFilter[] { new QFilter("id", "in", ids) });
            Map<Long, Long> dimId2TypeIdMap = new HashMap<>(types.size());
            types.forEach(x -> {
                Long previous = dimId2TypeIdMap.put(x.getLong("id"), x.getLong("dtypeid"));
            });
            List<Long> typeIds = types.stream().map(x -> x.getLong("dtypeid")).collect(Collectors.toList());
            DynamicObjectCollection typeId2Number = QueryServiceHelper.query("epbs_dimtype", "id, number",
                    new QFilter[] { new QFilter("id", "in", typeIds) });
            Map<Long, String> typeId2NumberMap = new HashMap<>();
            typeId2Number.forEach(x -> {
                String previous = typeId2NumberMap.put(x.getLong("id"), x.getString("number"));
            });
            nodes.forEach(item -> {
                // The custom icon is set first, so any node not matched below keeps it.
                item.setIcon(custom);
                if (!Strings.isNullOrEmpty(item.getId()) && dimId2TypeIdMap.containsKey(Long.parseLong(item.getId()))) {
                    Long typeId = dimId2TypeIdMap.get(Long.parseLong(item.getId()));
                    if (typeId2NumberMap.containsKey(typeId)) {
                        String type = typeId2NumberMap.get(typeId);
                        if (!Strings.isNullOrEmpty(type)) {
                            item.setIcon(dic.getOrDefault(type, custom));
                        }
                    }
                }
            });
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Sets icons on two levels only. The root gets a folder. A top-level leaf whose parent is not
     * "0" gets a leaf icon. Every other top-level node gets a folder, and its direct children get
     * leaf icons. Deeper nodes are not touched.
     */
    private void SetFolderIconIc(TreeNode root) {
        if (root == null) {
            return;
        }
        List<TreeNode> nodes = root.getChildren();
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        HashMap<String, String> dic = new HashMap<>(16);
        dic.put("folder", "kdfont kdfont-wenjianjia2");
        dic.put("leaf", "kdfont kdfont-jichuziliao4");
        root.setIcon(dic.get("folder"));
        nodes.forEach(item -> {
            if (item.isLeaf() && !"0".equals(item.getParentid())) {
                item.setIcon(dic.get("leaf"));
            } else {
                item.setIcon(dic.get("folder"));
                List<TreeNode> children = item.getChildren();
                if (children != null && !children.isEmpty()) {
                    children.forEach(nc -> nc.setIcon(dic.get("leaf")));
                }
            }
        });
    }

    @NotNull
    private DynamicTreeContext getDimTreeContext(Object dimensionId, String focusNodeId) {
        // 从业务模型或业务领域跳转时只加载其关联的维度
        Long bizModelId = (Long)this.getView().getFormShowParameter().getCustomParam("bizModelIdOrBusId");
        QFilter qFilter = new QFilter("dtypeid.type", "not in",
                Arrays.asList(DimTypeEnum.From.getValue(), DimTypeEnum.Route.getValue()));
        if (bizModelId == null || bizModelId == 0L) {
            if (dimensionId != null) {
                qFilter.and("id", "=", dimensionId);
            } else {
                qFilter.and("model", "=", this.getModelId());
            }
            DynamicTreeContext context = new DynamicTreeContext(this.getMetaDataEntity(this.getView(), "epbs_dimension"));
            context.setSelectFields("id,number,name,issysdimension,shortnumber,name as refname");
            context.setOrderby("dseq");
            context.setqFilters(qFilter.toArray());
            context.setFocusTreeId(focusNodeId);

            return context;
        } else {
            Set<Long> dimensions;
            if (jumpTypeIsBusinessDomain()) {
                BizModelDomainBean bizModelDomain = getModelCache().getBizModelDomainById(bizModelId);
                dimensions = bizModelDomain.getDimensions();
            } else {
                BizModelBean bizModelBean = getModelCache().getBizModelById(bizModelId);
                dimensions = bizModelBean.getDimensions();
            }
            DynamicTreeContext context = new DynamicTreeContext(this.getMetaDataEntity(this.getView(), "epbs_dimension"));
            context.setSelectFields("id,number,name,issysdimension,shortnumber,name as refname");
            qFilter.and(new QFilter("id", "in", dimensions));
            context.setOrderby("dseq");
            context.setqFilters(qFilter.toArray());
            context.setFocusTreeId(focusNodeId);
            return context;
        }

    }

    /**
     * Refuses the view-maintenance buttons when a management permission is set on the dimension,
     * and shows a tip instead. It throws when no dimension is selected.
     */
    private boolean hasDimManage() {
        // 维度设置了管理权时，视图的新增、修改、删除需要管理员操作
        if (DimMemManagerPermHelper.hasAuthSet(this.getModelId(), this.getDimensionIdWithCheck())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("维度设置了管理权，该操作需要管理员才能操作。", "DimensionManagerListPlugin_32", "epm-epbs-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Handles the view, dimension and search buttons. Each view button also passes hasDimManage,
     * which is evaluated only after the key matches because of the && order, so other buttons
     * never trigger the permission check or its tip. Business exceptions from the selection checks
     * are shown as tips.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        try {
            if ("btn_addviewgp".equals(key) && hasDimManage()) {
                Map<String, Object> params = new HashMap<>(16);
                params.put("isGroup", true);
                this.showAddViewForm(params, key, null);
            } else if ("btn_addview".equals(key) && hasDimManage()) {
                EpbsModelCache modelCache = this.getModelCache();
                this.getDimensionIdWithCheck();
                Map<String, Object> params = new HashMap<>(16);
                TreeView treeView = getTreeView();
                Map<String, Object> focusNodeData = AbstractTreeBuilder.getFocusNodeData(treeView);
                // Finds the view group for the new view. If a group is focused, the cached view id
                // is the group itself. If a view is focused, its group id comes from the model
                // cache. With no focus the value stays 0 and the action is refused.
                long viewGpId = 0L;
                if (focusNodeData != null) {
                    // 当选中节点为组时,其视图组id为选中视图id
                    if (Objects.equals(focusNodeData.get("isgroup"), true)) {
                        viewGpId = this.getViewId();
                    } else {
                        viewGpId = modelCache.getViewById(this.getViewId()).getGroupId();
                    }
                }
                if (viewGpId == 0L) {
                    throw new KDBizException(ResManager.loadKDString("请选择视图组。", "DimensionManagerListPlugin_34", "epm-epbs-formplugin"));
                }
                // 检查 往来主体维度一个视图组下只能创建一个视图
                if (this.getDimType().getDimTypeEnum() == DimTypeEnum.InternalCompany) {
                    // Any existing view whose parent is this group blocks the add for
                    // internal-company dimensions.
                    if (QueryServiceHelper.exists(modelCache.getMetaDataEntity("epbs_struct_view"),
                            new QFilter[] { new QFilter("parent", "=", viewGpId) })) {
                        throw new KDBizException(
                                ResManager.loadKDString("往来主体维度一个视图组下只能创建一个视图。", "DimensionManagerListPlugin_35", "epm-epbs-formplugin"));
                    }
                }
                params.put("parent", viewGpId);
                this.showAddViewForm(params, key, null);
            } else if ("btn_editview".equals(key) && hasDimManage()) {
                // Opens the view form in edit mode. The non-null pkId is what selects edit mode in
                // showAddViewForm.
                this.showAddViewForm(null, key, this.getViewId());
            } else if (key.equals("btn_delview") && hasDimManage()) {
                Long viewId = this.getViewId();
                if (Objects.equals(viewId, 0L)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要删除的数据。", "DimensionManagerListPlugin_2", "epm-epbs-formplugin"));
                    return;
                }
                TreeView treeView = getTreeView();
                Map<String, Object> focusNodeData = AbstractTreeBuilder.getFocusNodeData(treeView);
                if (focusNodeData != null && Objects.equals(focusNodeData.get("isgroup"), true)) {
                    // A group gets a confirm naming the group by its node text. A plain view gets
                    // a warning that its members go with it. Both pass the view id as the
                    // confirm's custom value, which confirmCallBack parses for deleteView.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_delview", this);
                    focusNodeData = treeView.getTreeState().getFocusNode();
                    if (focusNodeData != null) {
                        this.getView().showConfirm(String.format(
                                ResManager.loadKDString("确认要删除“%s”视图组吗？", "DimensionManagerListPlugin_15",
                                        "epm-epbs-formplugin"), focusNodeData.get("text")),
                                "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks, null,
                                String.valueOf(viewId));
                    }
                } else {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_delview", this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("删除该视图的同时会删除其包含的所有视图成员，是否继续删除？", "DimensionManagerListPlugin_16", "epm-epbs-formplugin"),
                            "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks, null, String.valueOf(viewId));
                }
            } else if ("btn_adddim".equals(key)) {
                // Adding a dimension needs a model, which is passed to the dimension form. The
                // close callback id "btn_adddim" makes closedCallBack rebuild the dimension tree.
                if (this.getModelId() == 0L) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择体系。", "DimensionManagerListPlugin_3", "epm-epbs-formplugin"));
                    return;
                }
                Map<String, Object> params = new HashMap<>(16);
                params.put("model", this.getModelId());
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_dimension_form"));
                showParameter.setCustomParams(params);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                showParameter.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(showParameter);
            } else if ("btn_editdim".equals(key)) {
                if (this.getModelId() == 0L) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择体系。", "DimensionManagerListPlugin_3", "epm-epbs-formplugin"));
                    return;
                }
                // Loads the dimension's name only for the edit form caption. If the record is not
                // found, the caption is built from an empty name.
                Long id = this.getDimensionIdWithCheck();
                String name = "";
                DynamicObject dynamicObject =
                        QueryServiceHelper.queryOne(this.getMetaDataEntity(this.getView(), "epbs_dimension"), "name",
                                new QFilter("id", "=", id).toArray());
                if (dynamicObject != null) {
                    name = dynamicObject.getString("name");
                }
                BaseShowParameter param = new BaseShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId(this.getMetaDataEntity(this.getView(), "epbs_dimension"));
                param.setPkId(id);
                param.setStatus(OperationStatus.EDIT);
                param.setCloseCallBack(new CloseCallBack(this, key));
                param.setCaption(String.format(
                        ResManager.loadKDString("%s维度", "DimensionManagerListPlugin_4", "epm-epbs-formplugin"), name));
                this.getView().showForm(param);
            } else if ("btn_deldim".equals(key)) {
                Long focusNodeId = this.getDimensionId();
                if (Objects.equals(focusNodeId, 0L)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要删除的数据。", "DimensionManagerListPlugin_2", "epm-epbs-formplugin"));
                    return;
                }
                // The confirm text names the dimension by the focused node's refname, the alias
                // selected in getDimTreeContext, and carries the dimension id for deleteDim.
                TreeView treeView = this.getControl(DIM_TREE);
                Map<String, Object> focusNodeData = AbstractTreeBuilder.getFocusNodeData(treeView);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_deldim", this);
                this.getView().showConfirm(
                        String.format(
                                String.format(ResManager.loadKDString(
                                        "删除维度“%s”"
                                                + "时会将该维度下的视图组、视图、成员全部删除，是否继续删除？", "DimensionManagerListPlugin_5", "epm-epbs-formplugin"),
                                        focusNodeData.get("refname"))),
                        "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks, null,
                        String.valueOf(focusNodeId));
            } else if ("searchbefore".equals(key) || "searchnext".equals(key)) {
                // Moves to the previous or next match of the last dimension-tree search.
                TreeView treeView = this.getControl(DIM_TREE);
                this.leftSearchNext(treeView, key);
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 删除视图
     *
     * @param viewId
     */
    private void deleteView(Long viewId) {
        OperationResult operationResult =
                OperationServiceHelper.executeOperate("delete",
                        this.getMetaDataEntity(this.getView(), "epbs_struct_view"), new Object[] { viewId },
                        OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功。", "DimensionManagerListPlugin_6", "epm-epbs-formplugin"));
            initViewTreeRouter(null);
        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult,
                    ResManager.loadKDString("删除", "DimensionManagerListPlugin_36", "epm-epbs-formplugin"));
        }
    }

    /**
     * 删除维度
     *
     * @param dimId
     */
    private void deleteDim(Long dimId) {
        OperationResult operationResult =
                OperationServiceHelper.executeOperate("delete",
                        this.getMetaDataEntity(this.getView(), "epbs_dimension"), new Object[] { dimId },
                        OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功。", "DimensionManagerListPlugin_6", "epm-epbs-formplugin"));

        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult,
                    ResManager.loadKDString("删除", "DimensionManagerListPlugin_36", "epm-epbs-formplugin"));
        }
        initDimTree(null);
    }

    /**
     * Looks up the dimension type of the selected dimension in the model cache, and throws when no
     * dimension is selected.
     */
    protected DimTypeBean getDimType() {
        Long dimensionId = this.getDimensionIdWithCheck();
        EpbsModelCache modelCache = this.getModelCache();
        return modelCache.getDimTypeByDimensionId(dimensionId);
    }

    /**
     * 删除成员
     *
     * @param memberIds
     */
    private void deleteMember(Long[] memberIds) {
        MemberDeleteAction memberDelAction =
                new MemberDeleteAction(this.getView(), this.getModelId(), getDimensionId(), getViewId(), memberIds);
        memberDelAction.doAction();
        if (!memberDelAction.getSuccessPkIds().isEmpty()) {
            if (isShowByPage()) {
                initViewTreeRouter(null);
            } else {
                refreshList();
            }
        }
    }

    /**
     * Acts only on a Yes result, dispatching on the callback id. The view and dimension deletes
     * parse the id carried as the confirm's custom value. Member deletion parses the JSON array
     * written by memberDel. The base-data update starts its background job.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("btn_delview".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String viewId = (String)evt.getCustomVaule();
            this.deleteView(Long.parseLong(viewId));
        } else if ("btn_deldim".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String customVaule = evt.getCustomVaule();
            this.deleteDim(Long.parseLong(customVaule));
        } else if ("member_del".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String customVaule = evt.getCustomVaule();
            List<Long> lists = JSONArray.parseArray(customVaule, Long.class);
            this.deleteMember(lists.toArray(new Long[0]));
        } else if ("member_ref_bdupdate".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            memberRefBdUpdateConfirm();
        }
    }

    /**
     * Opens the view form as a modal with the model, the dimension and the dimension type value
     * added to the given parameters. A null map is replaced with a new one. A non-null pkId opens
     * the selected view for editing. Otherwise the form opens for adding and receives the jump
     * source and jump type. Groups get the view-group caption in both cases.
     */
    protected void showAddViewForm(Map<String, Object> params, String key, Object pkId) {
        if (params == null) {
            params = new HashMap<>(16);
        }
        params.put("model", this.getModelId());
        params.put("dimension", this.getDimensionIdWithCheck());
        params.put("dimTypeValue", this.getDimType().getDimTypeEnum().getValue());
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_struct_view"));
        billShowParameter.setCustomParams(params);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        if (pkId != null) {
            billShowParameter.setPkId(this.getViewId());
            billShowParameter.setStatus(OperationStatus.EDIT);
            if (this.getModelCache().getViewById((Long)pkId).isGroup()) {
                billShowParameter.setCaption(ResManager.loadKDString("维度视图组", "DimensionManagerListPlugin_19", "epm-epbs-formplugin"));
            }
        } else {
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            billShowParameter.setCustomParam("bizModelIdOrBusId",getBizModelIdOrBusIdJump());
            billShowParameter.setCustomParam("jumpType", getJumpType());
        }
        if (Objects.equals(params.get("isGroup"), true)) {
            billShowParameter.setCaption(ResManager.loadKDString("维度视图组", "DimensionManagerListPlugin_19", "epm-epbs-formplugin"));
        }
        this.getView().showForm(billShowParameter);
    }

    /**
     * Routes toolbar items to their member actions. Business exceptions raised by the selection
     * checks, such as no member, cross-level selection or no view, become tips.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        try {
            if ("member_add".equals(itemKey)) {
                memberAdd();
            } else if ("member_del".equals(itemKey)) {
                memberDel();
            } else if ("member_enable".equals(itemKey) || "member_disable".equals(itemKey)) {
                memberEnable(itemKey);
            } else if ("member_move_up".equals(itemKey) || "member_move_down".equals(itemKey)) {
                memberMove(itemKey);
            } else if ("propertydefined".equals(itemKey)) {
                propertyDefined();
            } else if ("btn_refresh".equals(evt.getItemKey())) {
                this.initDimTree(null);
            } else if ("member_import".equals(itemKey)) {
                memberImport();
            } else if ("member_share".equals(itemKey)) {
                //参照
                memberShare();
            } else if ("member_ic".equals(itemKey)) {
                //内关联
                memberIc();
            } else if ("member_export".equals(itemKey)) {
                memberExport();
            } else if ("btn_memberimport".equals(itemKey)) {
                //基础资料导入
                btnMemberImport();
            } else if ("member_cut".equals(itemKey)) {
                //剪切
                memberCut();
            } else if ("member_paste".equals(itemKey)) {
                //粘贴
                memberPaste();
            } else if ("member_ref_report".equals(itemKey)) {
                // 引用报表
                memberRefReport();
            } else if ("member_ref_bdupdate".equals(itemKey)) {
                // 基础资料更新
                memberRefBdUpdate();
            } else if ("member_log".equals(itemKey)) {
                //操作日志
                showMemberLog();
            } else if ("update_storage".equals(itemKey)) {
                //更新存储类型
                updateStorage();
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Cut is refused when the selected members have more than one parent (getMemberIds with
     * checkMultiLevel true). MemberCutAction receives the ids, and the pane is not refreshed
     * afterwards.
     */
    protected void memberCut() {
        Long[] memberIds = this.getMemberIds(true);
        AbstractMemberAction memberAction =
                new MemberCutAction(getView(), getModelId(), getDimensionIdWithCheck(), getViewId(), memberIds);
        memberAction.doAction();
    }

    /**
     * Pastes through MemberPasteAction for the current view, using the selected members. It then
     * refreshes the same way as deleteMember: paging mode rebuilds the view tree, and tree mode
     * reloads the grid.
     */
    protected void memberPaste() {
        Long[] memberIds = this.getMemberIds(false);
        AbstractMemberAction memberAction =
                new MemberPasteAction(getView(), getModelId(), getDimensionIdWithCheck(), getViewId(), memberIds);
        memberAction.doAction();
        if (isShowByPage()) {
            initViewTreeRouter(null);
        } else {
            refreshList();
        }
    }

    /**
     * Opens the internal-company association selector for the current view. Its result comes back
     * through closedCallBack under "member_ic", where failures are shown.
     */
    private void memberIc() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(getMetaDataEntity(this.getView(), "epbs_member_ic_select"));
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("dimensionId", this.getDimensionId());
        formShowParameter.setCustomParam("viewId", this.getViewId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "member_ic"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the member reference report in a new tab. Selecting members is optional here
     * (mustSelect false), so an empty id list is passed when nothing is chosen.
     */
    protected void memberRefReport() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // 使用新页签打开
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), getBizAppId());
        formShowParameter.setFormId(getMetaDataEntity(this.getView(), "epbs_memreferreport"));
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("dimensionId", this.getDimensionId());
        formShowParameter.setCustomParam("viewId", this.getViewId());
        Long[] memberIds = this.getMemberIds(false, false);
        formShowParameter.setCustomParam("memberIds", Arrays.asList(memberIds));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Recomputes storage types for the current view, writes an operation log, reloads the member
     * pane, then shows success. A failure raised by the service stops before the log is written.
     */
    protected void updateStorage() {
        DimensionServiceHelper.updateStorage(getModelId(), getDimensionId(), getViewId());
        IOperationTypeInfo opName = new OperationTypeInfo("update_storage",
                new MultiLangEnumBridge("更新存储类型", "DimensionManagerListPlugin_43", "epm-epbs-formplugin"));
        writeLog(opName,new MultiLangEnumBridge("更新成功。", "DimensionManagerListPlugin_28","epm-epbs-formplugin"));
        refreshList();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("更新成功。", "DimensionManagerListPlugin_28", "epm-epbs-formplugin"));
    }

    /**
     * Opens the member operation log list in a new tab. The page id joins this page's id, the log
     * form id and the dimension id, so each dimension gets its own log tab and reopening the same
     * dimension reuses it.
     */
    protected void showMemberLog() {
        ListShowParameter formShowParameter = new ListShowParameter();
        // 使用新页签打开
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), getBizAppId());
        formShowParameter.setFormId("bos_list");
        formShowParameter.setBillFormId("epbs_member_log");
        Long dimensionId = this.getDimensionId();
        formShowParameter.setPageId(this.getView().getPageId() + formShowParameter.getBillFormId() + dimensionId);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("dimensionId", dimensionId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Starts the background export job MemberExportTask. If nothing is selected in paging mode,
     * the focused view-tree node id is passed so the job exports that node's data. In tree mode
     * with no selection, the node id is null and the id list is empty. The "memberExport"
     * page-cache flag marks that this page started the export, which memberExportClose checks.
     */
    protected void memberExport() {
        Long[] memberIds = this.getMemberIds(false, false);
        String viewTreeFocusId = null;
        if (memberIds.length == 0 && isShowByPage()) {
            // 选中视图的所有数据
            viewTreeFocusId = getViewTreeFocusId();
        }
        this.getView().getPageCache().put("memberExport", "1");
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setShowClose(false)
                .setJobTitle(ResManager.loadKDString("数据导出", "DimensionManagerListPlugin_44", "epm-epbs-formplugin"))
                .setTaskClassName(MemberExportTask.class.getName()).setContext(getMemberExcelExportHelper())
                .addCustomParams("modelId", getModelId()).addCustomParams("dimensionId", getDimensionIdWithCheck())
                .addCustomParams("viewId", getViewId()).addCustomParams("viewTreeFocusId", viewTreeFocusId)
                .addCustomParams("memberIds", Arrays.asList(memberIds)).showForm(this, new CloseCallBack(this, "memberExport_close"));
    }

    /**
     * Downloads the exported file once the export form closes. It proceeds only when this page set
     * the export flag. The job must report taskend "true" and result code "200". The file URL is
     * authorized for download before it is sent to the browser. Any exception, including a missing
     * result, becomes a tip. The flag is removed in finally, so a second close callback does
     * nothing.
     */
    protected void memberExportClose(Map<String, Object> returnData) {
        //只处理由本页面发起的导出
        if ("1".equals(getView().getPageCache().get("memberExport"))) {
            try {
                if (!Objects.equals(returnData.get("taskend"), "true")) {
                    throw new KDBizException(ResManager.loadKDString("数据导出中，请勿关闭导出页面。", "DimensionManagerListPlugin_45",
                            "epm-epbs-formplugin"));
                }
                JobResult jobResult = RealTimeJobBuilder.getJobResult(returnData);
                if (!"200".equals(jobResult.getCode())) {
                    throw new KDBizException(jobResult.getMessage());
                }
                String fileUrl = (String)jobResult.getData();
                EpbsModelCache modelCache = this.getModelCache();
                // 下载授权
                DownFileUtil.authorizedDownLoadFileUrl(fileUrl, getModelId(),
                        ((ModelBean)modelCache.getModel()).getSrcAppNum(),
                        modelCache.getMetaDataEntity("epbs_dimension_manager"),
                        "47150e89000000ac");
                if (StringUtils.isNotEmpty(fileUrl)) {
                    POIUtils.downloadFile(getView(), fileUrl);
                }
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
            } finally {
                getView().getPageCache().remove("memberExport");
            }
        }
    }

    /**
     * Returns the helper passed to the export job as its context. Subclasses can override it to
     * supply a different exporter.
     */
    protected MemberExcelExportHelper getMemberExcelExportHelper() { //供子类覆写
        return new MemberExcelExportHelper();
    }

    /**
     * Opens the generic import form as a modal for the current view. It loads that form's
     * configuration and attaches the import plugin named by getMemberImportClazz. Closing the form
     * returns "member_import", which reloads the member pane or the view tree.
     */
    protected void memberImport() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(getMetaDataEntity(this.getView(), "epbs_import"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCustomParam("dimensionId", this.getDimensionId());
        showParameter.setCustomParam("viewId", this.getViewId());
        FormConfig formConfig = FormMetadataCache.getFormConfig(getMetaDataEntity(this.getView(), "epbs_import"));
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin(getMemberImportClazz());
        CloseCallBack callBack = new CloseCallBack(this.getPlugin(), "member_import");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Name of the plugin class attached to the import form. Subclasses can override it to plug in
     * their own import rules.
     */
    protected String getMemberImportClazz() {
        return DimMemImportBasePlugin.class.getName();
    }

    /**
     * Opens the custom-property list of the selected dimension in a new tab, captioned with the
     * dimension's name. The page id includes the dimension id, so each dimension reuses one tab.
     * It throws when no dimension or view is selected.
     */
    protected void propertyDefined() {
        ListShowParameter listShowParameter = new ListShowParameter();
        long modelId = this.getModelId();
        Long dimensionId = this.getDimensionIdWithCheck();
        EpbsModelCache modelCache = this.getModelCache();
        DimensionBean dimensionBean = modelCache.getDimensionById(dimensionId);
        String metaDataEntity = this.getMetaDataEntity(this.getView(), "epbs_propertydefined");
        listShowParameter.setPageId(this.getView().getPageId() + metaDataEntity + dimensionId);
        listShowParameter.setCustomParam("model", modelId);
        listShowParameter.setCustomParam("dimension", dimensionId);
        listShowParameter.setCustomParam("viewId", this.getViewId());

        String jumpType = getJumpType();
        listShowParameter.setCustomParam("jumpType", jumpType);
        listShowParameter.setBillFormId(this.getMetaDataEntity(this.getView(), metaDataEntity));
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(listShowParameter, getView(), getBizAppId());
        listShowParameter.setCaption(
                String.format(ResManager.loadKDString("%s维度自定义属性列表", "DimensionManagerListPlugin_17", "epm-epbs-formplugin"),
                        dimensionBean.getNameString()));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "propertydefined_close"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Jump type passed when the page was opened, or null when absent.
     */
    private String getJumpType() {
        return (String)getView().getFormShowParameter().getCustomParam("jumpType");
    }

    /**
     * Asks for confirmation and shows how many members are selected. The ids travel as a JSON
     * string because the confirm carries one string value, which confirmCallBack parses back into
     * Long values.
     */
    protected void memberDel() {
        Long[] memberIds = this.getMemberIds(false);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("member_del", this);
        String msg = String.format(ResManager.loadKDString("选中%s条数据，确认删除选中成员及其所有下级成员吗？", "DimensionManagerListPlugin_20", "epm-epbs-formplugin"), memberIds.length);
        this.getView().showConfirm(
                msg, "",
                MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks, null, JSON.toJSONString(memberIds));
    }

    /**
     * Moves the selected members up or down with the platform move_up or move_down operation on
     * the dimension's member tree entity. It reloads the pane on success. On failure it shows the
     * result under the localized operation name.
     */
    protected void memberMove(String itemKey) {
        Long[] memberIds = this.getMemberIds(false);
        EpbsModelCache modelCache = this.getModelCache();
        String memberTreemodel = modelCache.getMemberTreeModelByDimensionId(this.getDimensionIdWithCheck());
        OperationResult operationResult =
                OperationServiceHelper.executeOperate("member_move_up".equals(itemKey) ? "move_up" : "move_down",
                        memberTreemodel, memberIds, OperateOption.create());
        if (operationResult.isSuccess()) {
            refreshList();
        } else {
            String opName;
            if ("member_move_up".equals(itemKey)) {
                opName = ResManager.loadKDString("上移", "DimensionManagerListPlugin_41", "epm-epbs-formplugin");
            } else {
                opName = ResManager.loadKDString("下移", "DimensionManagerListPlugin_42", "epm-epbs-formplugin");
            }
            OperationResultUtil.showOperationResult(this.getView(), operationResult, opName);
        }
    }

    /**
     * Enables or disables the selected members on the member tree entity. On failure the pane is
     * still reloaded if any member succeeded, so partial results are shown, and the failure
     * details follow.
     */
    protected void memberEnable(String itemKey) {
        Long[] memberIds = this.getMemberIds(false);
        EpbsModelCache modelCache = this.getModelCache();
        String memberTreeModel = modelCache.getMemberTreeModelByDimensionId(this.getDimensionIdWithCheck());
        String opName;
        if ("member_enable".equals(itemKey)) {
            opName = ResManager.loadKDString("启用", "DimensionManagerListPlugin_37", "epm-epbs-formplugin");
        } else {
            opName = ResManager.loadKDString("禁用", "DimensionManagerListPlugin_38", "epm-epbs-formplugin");
        }
        OperationResult operationResult =
                OperationServiceHelper.executeOperate("member_enable".equals(itemKey) ? "enable" : "disable",
                        memberTreeModel, memberIds, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("%s成功", "DimensionManagerListPlugin_40", "epm-epbs-formplugin"), opName));
            refreshList();
        } else {
            if (!operationResult.getSuccessPkIds().isEmpty()) {
                refreshList();
            }
            OperationResultUtil.showOperationResult(this.getView(), operationResult, opName);
        }
    }

    /**
     * Opens the member sharing form as a modal, with the current view and its view group as the
     * parent. The result returns under "member_share".
     */
    protected void memberShare() {
        ViewBean viewBean = this.getModelCache().getViewById(this.getViewId());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_member_sharev2"));
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("dimensionId", this.getDimensionId());
        formShowParameter.setCustomParam("dimensionId", this.getDimensionId());
        formShowParameter.setCustomParam("viewId", this.getViewId());
        formShowParameter.setCustomParam("parent", viewBean.getGroupId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "member_share"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the base-data member import list as a modal for the current view and its group. It
     * uses the same "member_import" callback id as file import.
     */
    protected void btnMemberImport() {
        ViewBean viewBean = this.getModelCache().getViewById(this.getViewId());
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_member_import"));
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("dimensionId", this.getDimensionId());
        formShowParameter.setCustomParam("viewId", this.getViewId());
        formShowParameter.setCustomParam("parent", viewBean.getGroupId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "member_import"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 根据维度类型，走到对应的新增编辑页面
     */
    protected void memberAdd() {
        //必须且只能选择一个成员作为上级
        Long[] memberIds = this.getMemberIds(false);
        // Exactly one selected member is needed, because it becomes the new member's parent.
        if (memberIds.length != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只能选择一个成员。", "DimensionManagerListPlugin_21", "epm-epbs-formplugin"));
            return;
        }
        Long memberId = memberIds[0];

        EpbsModelCache modelCache = this.getModelCache();
        DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(this.getDimensionIdWithCheck());
        String memberTreeFrom = dimTypeBean.getMemberTreeFrom();

        // 往来主体维度校验选中成员是否可以新增下级
        if (DimTypeEnum.InternalCompany == dimTypeBean.getDimTypeEnum()) {
            // For internal-company dimensions, the add is refused whenever
            // MemberIcUtils.checkIcAddValid returns true for the parent member.
            MemberBean member = EpbsMemberCacheHelper.get(getModelId(), getDimensionIdWithCheck()).getMember(memberId);
            if (MemberIcUtils.checkIcAddValid(member)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前成员不可新增下级。", "MemberIcFormPlugin_2", "epm-epbs-formplugin"));
                return;
            }
        }

        // Runs the "addnew" operation against the parent id first. The add form opens only if that
        // operation succeeds, so its validations can stop the add before any form is shown.
        OperationResult operationResult = OperationServiceHelper.executeOperate("addnew",
                dimTypeBean.getMemberTreemodel(), new Object[] { memberId }, OperateOption.create());
        if (operationResult.isSuccess()) {
            Map<String, Object> params = new HashMap<>(16);
            FormShowParameter formShowParameter;
            // 年处理 走弹窗
            if (DimTypeEnum.Year == dimTypeBean.getDimTypeEnum()) {
                formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            } else {
                formShowParameter = new BillShowParameter();
                // 使用新页签打开
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), getBizAppId());
            }
            params.put("modelId", this.getModelId());
            params.put("dimensionId", this.getDimensionId());
            params.put("viewId", this.getViewId());
            params.put("parent", memberId);
            params.put("bizModelId", this.getBizModelId());
            params.put("bizModelIdOrBusId", getView().getFormShowParameter().getCustomParam("bizModelIdOrBusId"));
            params.put("jumpTypeIsBusinessDomain", jumpTypeIsBusinessDomain());
            formShowParameter.setFormId(memberTreeFrom);
            formShowParameter.setCustomParams(params);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "member_add"));
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            this.getView().showForm(formShowParameter);
        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult,
                    ResManager.loadKDString("新增", "DimensionManagerListPlugin_39", "epm-epbs-formplugin"));
        }
    }

    /**
     * get the select memberids
     *
     * @param checkMultiLevel need check is multi level
     * @return memberids
     */
    private Long[] getMemberIds(Boolean checkMultiLevel) {
        return getMemberIds(checkMultiLevel, true);
    }

    /**
     * get the select memberids
     *
     * @param checkMultiLevel need check is multi level
     * @param mustSelect      must select member
     * @return memberids
     */
    private Long[] getMemberIds(Boolean checkMultiLevel, Boolean mustSelect) {
        Long[] memberIds;
        if (isShowByPage()) {
            BillList billList = this.getControl(MEMBER_LIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            if (mustSelect && primaryKeyValues.length == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择一个成员。", "DimensionManagerListPlugin_18", "epm-epbs-formplugin"));
            }
            // Primary keys of the member list are cast straight to Long.
            memberIds = Arrays.stream(primaryKeyValues).map(p -> (Long)p).toArray(Long[]::new);
            // 如果是多层级的成员，则不允许操作
            if (checkMultiLevel && memberIds.length > 0) {
                // Counts distinct parent ids in the member table of the dimension's type. The loop
                // stops at the second row, so at most two rows are read before it throws.
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("select distinct fparentid from ").append(this.getDimType().getMemberTreeTable())
                        .append(" where ").appendIn("fid", memberIds);
                // Try-with-resources closes the data set even when the throw leaves the loop.
                try (DataSet dataSet = DB.queryDataSet("QueryParentCount", this.getModelCache().getAppDBRoute(),
                        sqlBuilder)) {
                    int count = 0;
                    while (dataSet.hasNext()) {
                        dataSet.next();
                        if (++count > 1) {
                            throw new KDBizException(ResManager.loadKDString("不允许跨层级操作。",
                                    "DimensionManagerListPlugin_26", "epm-epbs-formplugin"));
                        }
                    }
                }
            }
        } else {
            TreeEntryGrid entryentity = this.getControl(MEMBER_TREE);
            int[] selectRows = entryentity.getSelectRows();
            if (mustSelect && selectRows.length == 0) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择一个成员。", "DimensionManagerListPlugin_18", "epm-epbs-formplugin"));
            }
            // In tree mode the parent comes from each grid row's "pid" value, which
            // createMemberRow copied from the member's parent.
            memberIds = new Long[selectRows.length];
            Set<Long> pids = new HashSet<>(16);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MEMBER_TREE, selectRows[i]);
                long pid = entryRowEntity.getLong("pid");
                pids.add(pid);
                memberIds[i] = entryRowEntity.getLong("id");
            }
            if (checkMultiLevel && pids.size() > 1) {
                throw new KDBizException(
                        ResManager.loadKDString("不允许跨层级操作。", "DimensionManagerListPlugin_26", "epm-epbs-formplugin"));
            }
        }
        return memberIds;
    }

    /**
     * Handles clicks on both trees and always ends with jumpDimBtnVisible. A dimension click
     * caches the dimension, sets button states for its type and its base-data source, shows or
     * hides the view panel and rebuilds the view tree. A view click caches the view and reloads
     * the member pane.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView tree = (TreeView)evt.getSource();
        Object bizModelIdOrBusId = this.getView().getFormShowParameter().getCustomParam("bizModelIdOrBusId");
        if (DIM_TREE.equals(tree.getKey())) {
            String nodeId = (String)evt.getNodeId();
            // "#" is the dimension tree's virtual root. The cached dimension, the view tree, the
            // cached view ids and both member controls are cleared, and the method returns.
            if ("#".equals(nodeId)) {
                this.getPageCache().remove("dimensionId");
                //清空右侧视图和成员
                TreeView viewTree = this.getControl(VIEW_TREE);
                viewTree.deleteAllNodes();
                this.getPageCache().remove("viewTreeId");
                this.getPageCache().remove("viewId");
                this.getModel().deleteEntryData(MEMBER_TREE);
                BillList billList = this.getControl(MEMBER_LIST);
                billList.setClearSelection(true);
                billList.refreshData();
                return;
            }
            cacheDimensionId((String)evt.getNodeId());
            SplitContainer splitc = (SplitContainer)this.getControl("splitcontainer_inside");
            // When the page was opened from a business model or domain, the inner split keeps a
            // minimum width of 240.
            if (bizModelIdOrBusId != null) {
                splitc.setSubContainerMinWidth(240);
            }
            EpbsModelCache modelCache = this.getModelCache();
            DimTypeBean dimType = modelCache.getDimTypeByDimensionId(this.getDimensionIdWithCheck());
            DimTypeEnum dimTypeEnum = dimType.getDimTypeEnum();
            // 根据维度是否来源于基础资料管理
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getDimensionIdWithCheck(),
                    modelCache.getMetaDataEntity("epbs_dimension"), "id,basedataid");
            // 新增、引入、剪切和粘贴按钮来源于基础资料不可用
            this.getView().setEnable(dynamicObject.getLong("basedataid_id") == 0,
                    "member_cut", "member_paste", "member_share", "member_add");
            this.getView().setVisible(dynamicObject.getLong("basedataid_id") == 0, "member_import");
            this.getView().setVisible(dimTypeEnum.isHasCustomProperty(), "propertydefined", "commomprop", "privateprop");

            // Period dimensions cannot get view groups.
            this.getView().setVisible(DimTypeEnum.Period != dimTypeEnum, "btn_addviewgp");// group
            // 年、期间、往来主体、主体列表、版本、币种、情景维度不显示引入
            this.getView().setVisible(
                    DimTypeEnum.Year != dimTypeEnum && DimTypeEnum.Period != dimTypeEnum
                            && DimTypeEnum.InternalCompany != dimTypeEnum && DimTypeEnum.EntityList != dimTypeEnum
                            && DimTypeEnum.Version != dimTypeEnum && DimTypeEnum.Currency != dimTypeEnum
                            && DimTypeEnum.Scenario != dimTypeEnum,
                    "member_share");

            this.getView().setVisible(!(DimTypeEnum.InternalCompany == dimTypeEnum || DimTypeEnum.EntityList == dimTypeEnum),
                    "member_cut", "member_paste");
            // 来源基础资料的维度 不显示成员导入
            Boolean isVisible = dynamicObject.getLong("basedataid_id") == 0 && (DimTypeEnum.Entity == dimTypeEnum
                    || DimTypeEnum.InternalCompany == dimTypeEnum || DimTypeEnum.Custom == dimTypeEnum || DimTypeEnum.Account == dimTypeEnum);
            this.getView().setVisible(isVisible, "btn_memberimport");

            // Dimension types that do not use views hide the left view panel. The view tree is
            // still rebuilt below.
            splitc.hidePanel(SplitDirection.left, !dimType.isShowView());
            this.getView().setVisible(dimType.isShowView(), "view_tree");
            this.getView().setVisible(false, "member_ic");// 内关联隐藏
            // 数据类型
            this.getView().setVisible(dimTypeEnum.hasDataType(), "datatype_tree");
            this.getView().setVisible(DimTypeEnum.Account == dimTypeEnum, "drcrdirect_tree");
            this.getView().setVisible(DimTypeEnum.Entity == dimTypeEnum, "defcurrency_tree");// 仅主体显示默认币种
            // 流程卡片隐藏上下移操作
            this.getView().setVisible(!(DimTypeEnum.From == dimTypeEnum || DimTypeEnum.Route == dimTypeEnum || DimTypeEnum.Process == dimTypeEnum),
                    "operationtoor");
            initViewTreeRouter(null);
        } else if (VIEW_TREE.equals(tree.getKey())) {
            String nodeId = (String)evt.getNodeId();
            cacheViewId(nodeId);
            // "root" carries no view, so only the member grid is cleared. cacheViewId has already
            // set the paging flag for it.
            if ("root".equals(evt.getNodeId())) {
                this.getModel().deleteEntryData(MEMBER_TREE);
                return;
            }
            // Member nodes (viewId@memberId) skip the button updates and keep the states set when
            // their view was clicked.
            if (!nodeId.contains("@")) {
                EpbsModelCache modelCache = this.getModelCache();
                DimTypeEnum dimTypeEnum = this.getModelCache().getDimTypeByDimensionId(this.getDimensionIdWithCheck()).getDimTypeEnum();
                // 根据维度是否来源于基础资料管理
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getDimensionIdWithCheck(),
                        modelCache.getMetaDataEntity("epbs_dimension"), "id,basedataid");
                if (dynamicObject != null) {
                    // At view level, the base-data restriction applies only to the dimension's
                    // default view. Other views of a sourced dimension keep cut, paste, share, add
                    // and import.
                    boolean isFromBaseData = dynamicObject.getLong("basedataid_id") != 0 && modelCache.getViewById(this.getViewId()).isDefault();
                    // 新增、引入、剪切和粘贴按钮来源于基础资料视图不可用
                    this.getView().setEnable(!isFromBaseData, "member_cut", "member_paste", "member_share", "member_add");
                    this.getView().setVisible(!isFromBaseData, "member_import");
                    // 年、期间、往来主体、主体列表、版本、币种、情景维度不显示引入
                    this.getView().setVisible(
                            DimTypeEnum.Year != dimTypeEnum && DimTypeEnum.Period != dimTypeEnum
                                    && DimTypeEnum.InternalCompany != dimTypeEnum && DimTypeEnum.EntityList != dimTypeEnum
                                    && DimTypeEnum.Version != dimTypeEnum && DimTypeEnum.Currency != dimTypeEnum
                                    && DimTypeEnum.Scenario != dimTypeEnum,
                            "member_share");

                    this.getView().setVisible(!(DimTypeEnum.InternalCompany == dimTypeEnum || DimTypeEnum.EntityList == dimTypeEnum),
                            "member_cut", "member_paste");
                    // 来源基础资料的维度下默认视图不显示成员导入
                    Boolean isVisible = !isFromBaseData && (DimTypeEnum.Entity == dimTypeEnum
                            || DimTypeEnum.InternalCompany == dimTypeEnum
                            || DimTypeEnum.Custom == dimTypeEnum
                            || DimTypeEnum.Account == dimTypeEnum);
                    this.getView().setVisible(isVisible, "btn_memberimport");
                }
            }
            refreshList();
        }
        // 从业务模型或业务领域跳转时隐藏新增维度、视图组按钮
        jumpDimBtnVisible();
    }

    /**
     * cache viewId and pageCache
     *
     * @param viewNodeId viewNodeId
     */
    protected void cacheViewId(String viewNodeId) {
        if (viewNodeId.contains("@")) {
            this.viewId = Long.parseLong(viewNodeId.split("@")[0]);
            this.getView().setVisible(false, "btn_addviewgp", "btn_addview", "btn_editview", "btn_delview");
            this.getView().getPageCache().put("isShowByPage", "1");
        } else {
            this.getView().getPageCache().put("isShowByPage", "0");
            // Paging is off by default and is switched on below only for nodes that carry
            // children.
            TreeNode root = ViewMemberDynamicTreeBuilder.getRootWithCache(this.getTreeView());
            if (root != null) {
                TreeNode treeNode = root.getTreeNode(viewNodeId);
                if (treeNode != null && treeNode.getChildren() != null) {
                    this.getView().getPageCache().put("isShowByPage", "1");
                }
            }
            this.getView().setVisible(true, "btn_addview", "btn_editview", "btn_delview");
            if (viewNodeId.equals("root")) {
                return;
            }
            this.viewId = Long.parseLong(viewNodeId);
            // 选中视图时，根据维度类型隐藏"新增视图组"
            EpbsModelCache modelCache = this.getModelCache();
            DimTypeBean dimType = modelCache.getDimTypeByDimensionId(this.getDimensionId());
            if (dimType != null) {
                DimTypeEnum dimTypeEnum = dimType.getDimTypeEnum();
                // Period dimensions hide "add view group" whenever a view is clicked, matching the
                // rule applied on a dimension click.
                this.getView().setVisible(DimTypeEnum.Period != dimTypeEnum, "btn_addviewgp");// 期间维度隐藏视图组
            }
        }
        this.getPageCache().put("viewTreeId", viewNodeId);
        this.getPageCache().put("viewId", String.valueOf(this.viewId));
    }

    protected void cacheDimensionId(String dimensionNodeId) {
        this.epbsMemberCache = null;
        // "#" is stored as "0". getDimensionId maps both "#" and a missing entry to 0.
        this.getView().getPageCache().put("dimensionId", dimensionNodeId.equals("#") ? "0" : dimensionNodeId);
    }

    /**
     * True only when the page cache holds "1". A missing entry means tree mode.
     */
    public Boolean isShowByPage() {
        return "1".equals(this.getPageCache().get("isShowByPage"));
    }

    /**
     * Reloads the member pane for the cached view, and throws when no view is cached. A focused
     * group embeds the view-group member list in its container with the data-permission filter for
     * the group. Otherwise the pane switches between the paged bill list and the tree grid by
     * isShowByPage, first pointing the list at the dimension's member entity in paging mode.
     */
    private void refreshList() {
        TreeView treeView = getTreeView();
        Long viewId = this.getViewId();
        EpbsModelCache modelCache = this.getModelCache();
        Map<String, Object> focusNodeData = AbstractTreeBuilder.getFocusNodeData(treeView);
        if (focusNodeData != null && Objects.equals(focusNodeData.get("isgroup"), true)) {
            Long dimensionId = this.getDimensionIdWithCheck();
            DimensionBean dimension = modelCache.getDimensionById(dimensionId);
            this.getView().setVisible(false, "viewmemberlistap");
            this.getView().setVisible(true, "viewgpmemberlistap");
            String memberTreemodel = modelCache.getMemberTreeModelByDimensionId(dimensionId);
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_viewgp_memberlist"));
            listShowParameter.setBillFormId(memberTreemodel);
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey("viewgpmemberlistap");
            listShowParameter.setCustomParam("viewGpId", viewId);
            listShowParameter.setCustomParam("model", this.getModelId());
            listShowParameter.setCustomParam("dimensionId", dimension.getId());
            listShowParameter.setCustomParam("bizModelId", getBizModelId());
            listShowParameter.setCustomParam("dimName", dimension.getNameString());

            // 加入权限控制
            listShowParameter.getListFilterParameter().getQFilters().add(
                    DimMemManagerPermHelper.getQfWithViewGp(getModelId(), dimension.getId(), viewId));

            this.getView().showForm(listShowParameter);
        } else {
            this.getView().setVisible(false, "viewgpmemberlistap");
            this.getView().setVisible(true, "viewmemberlistap");
            Boolean showByPage = isShowByPage();
            this.getView().setVisible(!showByPage, "treeentryentity");
            this.getView().setVisible(showByPage, "memberlist");
            if (showByPage) {
                DimTypeBean dimType = modelCache.getDimTypeByDimensionId(getDimensionId());
                if (dimType != null) {
                    BillList billList = this.getControl(MEMBER_LIST);
                    billList.setEntityId(dimType.getMemberTreemodel());
                    billList.changeBillFormId(dimType.getMemberTreemodel());
                }
                initMemberList(viewId);
            } else {
                initMemberTree(viewId);
            }
        }

    }

    private TreeView getTreeView() {
        return (TreeView)this.getView().getControl(VIEW_TREE);
    }

    /**
     * Redraws the tree grid for one view. It keeps the grid's selected member ids only when
     * redrawing the same view as last time, stores the view as the last drawn, shows start and end
     * dates only for period dimensions, and clears the grid. It then loads the members with the
     * view and tree data-permission filters.
     */
    private void initMemberTree(Long viewId) {
        TreeEntryGrid treeEntity = this.getControl(MEMBER_TREE);
        int[] selectRows = treeEntity.getSelectRows();
        List<Long> selectIds = new ArrayList<>(10);
        if (String.valueOf(viewId).equals(this.getView().getPageCache().get(MEMBERTREE_VIEW))) {
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MEMBER_TREE, selectRow);
                if (entryRowEntity != null) {
                    selectIds.add(entryRowEntity.getLong("id"));
                }
            }
        }
        // A view id of 0 returns before anything is cleared or recorded.
        if (viewId == 0L) {
            return;
        }
        this.getView().getPageCache().put(MEMBERTREE_VIEW, String.valueOf(viewId));
        EpbsModelCache modelCache = this.getModelCache();
        long dimensionId = this.getDimensionIdWithCheck();
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        DimTypeBean dimTypeBean = dimension.getDimType();
        this.getView().setVisible(DimTypeEnum.Period == dimTypeBean.getDimTypeEnum(), "startdate", "enddate");
        Label control = this.getControl("membername");
        control.setText(String.format(ResManager.loadKDString("%s维度成员", "DimensionManagerListPlugin_10", "epm-epbs-formplugin"),
                dimension.getNameString()));
        this.getModel().deleteEntryData(MEMBER_TREE);
        initMemberTree(dimTypeBean,
                new QFilter("view", "=", viewId).and(
                        DimMemManagerPermHelper.getQf2Tree(getModelId(), getDimensionId(), viewId)), selectIds);
    }

    /**
     * Loads the members matching the filter and fills the tree grid in parent-before-child order.
     * It then collapses everything, expands the recorded rows and reselects rows. Type-specific
     * columns are added to the select list: dates for period, debit/credit direction for account,
     * default currency for entity, and data type where the type has one.
     */
    private void initMemberTree(DimTypeBean dimTypeBean, QFilter qFilter, List<Long> selectIds) {
        MemberDao memberDao = MemberDaoFactory.getMemberDao(dimTypeBean);
        String select =
                "id,aggoprt,number,shownumber,longnumber,name,enable,level,member,member.sourcetype as sourcetype,parent,modifier.name,modifytime,dseq,isleaf,storagetype,reftype,refmember.view as refview";
        DimTypeEnum dimType = dimTypeBean.getDimTypeEnum();
        // 期间处理
        if (DimTypeEnum.Period == dimType) {
            select = select
                    + ",member.startyear as startyear,member.startmonth as startmonth,member.startday as startday,member.endyear as endyear,member.endmonth as endmonth,member.endday as endday";
        } else if (DimTypeEnum.Account == dimType) {
            // 科目处理
            select = select + ",member.drcrdirect as drcrdirect";
        } else if (DimTypeEnum.Entity == dimType) {
            // 主体处理
            select = select + ",member.defcurrency as defcurrency";
        }

        if (dimType.hasDataType()) {
            // 数据类型
            select = select + ",member.datatype as datatype";
        }
        // Loads only the first 5000 members by dseq. Members beyond that are not shown.
        DynamicObjectCollection dataList = memberDao.getData(qFilter, select, 0, 5000, "dseq");
        if (!dataList.isEmpty()) {
            //转id=>dynamicobject
            Map<Long, RowTreeNode<DynamicObject>> nodeMap = new HashMap<>(dataList.size());
            for (DynamicObject dynamicObject : dataList) {
                long id = dynamicObject.getLong("id");
                long pid = dynamicObject.getLong("parent");
                nodeMap.put(id, new RowTreeNode<>(id, pid, dynamicObject));
            }

            //关联父子节点
            List<RowTreeNode<DynamicObject>> nodeList = new ArrayList<>(10);
            // A member whose parent was not loaded becomes a top-level row. Examples are the
            // dimension's top members, or members whose parent the permission filter or the row
            // limit left out.
            for (DynamicObject dynamicObject : dataList) {
                Long id = dynamicObject.getLong("id");
                Long parentId = dynamicObject.getLong("parent");
                RowTreeNode<DynamicObject> treeNode = nodeMap.get(id);
                RowTreeNode<DynamicObject> parentNode = nodeMap.get(parentId);
                if (parentNode != null) {
                    parentNode.addChild(treeNode);
                } else {
                    nodeList.add(treeNode);
                }
            }

            // Flattens each top node depth first, so every parent row comes before its children,
            // which the tree grid's row order relies on.
            List<RowTreeNode<DynamicObject>> listNode = new ArrayList<>(10);
            for (RowTreeNode<DynamicObject> dynamicObjectTreeNode : nodeList) {
                listNode(dynamicObjectTreeNode, listNode);
            }

            TreeEntryGrid treeEntity = this.getControl(MEMBER_TREE);
            List<String> expandNodes = treeEntity.getExpandNodes();

            DimManagerMemberTree dimManagerMemberTree = createMemberRow(listNode, expandNodes, dimType, selectIds);
            int[] rows = dimManagerMemberTree.getRows();

            List<Integer> selectRows = new ArrayList<>(10);
            // 收缩所有节点，获取选择的节点
            if (rows != null && rows.length > 0) {
                // Selection starts from the grid's own selected rows after the new rows were
                // created. The grid is pushed to the client before collapsing, so the collapse
                // acts on the new rows.
                selectRows = Arrays.stream(treeEntity.getSelectRows()).boxed().collect(Collectors.toList());
                this.getView().updateView(MEMBER_TREE);
                treeEntity.collapseOne(rows);
            }
            // 需要扩展的节点，默认展开一级节点
            Set<Integer> expands = dimManagerMemberTree.getExpands();
            if (expands != null) {
                treeEntity.expandOne(expands.stream().mapToInt(Integer::intValue).toArray());
            }
            // 恢复之前选中的成员
            List<Integer> extraSelectRows = dimManagerMemberTree.getSelectRows();
            // Adds the rows of previously selected members. The first selected row becomes the
            // focused row, unless a dimension search is running.
            selectRows.addAll(extraSelectRows);
            // 搜索时不设置选中行
            if (!selectRows.isEmpty() && !"1".equals(getView().getPageCache().get(IS_SEARCH))) {
                int rowKey = selectRows.get(0);
                treeEntity.selectRows(selectRows.stream().mapToInt(Integer::intValue).toArray(), rowKey);
            }
        }
    }

    /**
     * Required by TreeNodeQueryListener. No children are supplied here.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    /**
     * Appends a node and then its subtree in pre-order. For example, A with children B (which has
     * child C) and D gives A, B, C, D.
     */
    private void listNode(RowTreeNode<DynamicObject> node, List<RowTreeNode<DynamicObject>> nodeList) {
        nodeList.add(node);
        List<RowTreeNode<DynamicObject>> children = node.getChildren();
        for (RowTreeNode<DynamicObject> child : children) {
            listNode(child, nodeList);
        }
    }

    /**
     * 加载维度成员
     *
     * @param nodeList
     * @param expandNodes
     * @param dimType
     * @param selectIds
     */
    private DimManagerMemberTree createMemberRow(List<RowTreeNode<DynamicObject>> nodeList, List<String> expandNodes, DimTypeEnum dimType,
            List<Long> selectIds
    ) {
        DimManagerMemberTree dimManagerMemberTree = new DimManagerMemberTree();
        if (nodeList.isEmpty()) {
            return dimManagerMemberTree;
        }
        int[] rows = this.getModel().batchCreateNewEntryRow(MEMBER_TREE, nodeList.size());
        dimManagerMemberTree.setRows(rows);
        EpbsModelCache modelCache = this.getModelCache();
        for (int i = 0; i < nodeList.size(); i++) {
            RowTreeNode<DynamicObject> dynamicObjectTreeNode = nodeList.get(i);
            int row = rows[i];
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(MEMBER_TREE, row);

            DynamicObject rowData = dynamicObjectTreeNode.getRow();
            long id = rowData.getLong("id");
            if (selectIds != null && selectIds.contains(id)) {
                dimManagerMemberTree.addSelectRow(row);
            }
            dynamicObject.set("id", id);
            dynamicObject.set("pid", rowData.get("parent"));
            for (String memberField : this.MEMBER_FIELDS) {
                dynamicObject.set(memberField.replace(".", "") + "_tree", rowData.get(memberField));
            }
            // 引用成员显示其引用视图名称，否则显示当前视图名称
            long refView = rowData.getLong("refview");
            // Reference members show the name of the view they reference. Other members, with
            // refview 0, show the current view's name.
            ViewBean refViewBean = modelCache.getViewById(refView == 0 ? this.getViewId() : refView);
            if (refViewBean != null) {
                dynamicObject.set("view_tree", refViewBean.getNameString());
            }

            // 赋值期间维度
            if (DimTypeEnum.Period == dimType) {
                PeriodYearEnum startYear = PeriodYearEnum.get(rowData.getString("startyear"));
                PeriodYearEnum endYear = PeriodYearEnum.get(rowData.getString("endyear"));
                MonthEnum startMonth = MonthEnum.get(rowData.getString("startmonth"));
                MonthEnum endMonth = MonthEnum.get(rowData.getString("endmonth"));
                DayEnum startDay = DayEnum.get(rowData.getString("startday"));
                DayEnum endDay = DayEnum.get(rowData.getString("endday"));
                // Formats the period start as year, month and day joined by spaces through the
                // "%1$s %2$s %3$s" template, using each enum's localized label. The end date uses
                // the same template.
                dynamicObject.set("startdate", String
                        .format(ResManager.loadKDString("%1$s %2$s %3$s", "DimensionManagerListPlugin_11", "epm-epbs-formplugin"),
                                startYear.getName().getLocaleString(), startMonth.getBridge().getLocaleString(),
                                startDay.getBridge().loadKDString()));
                dynamicObject.set("enddate", String
                        .format(ResManager.loadKDString("%1$s %2$s %3$s", "DimensionManagerListPlugin_11", "epm-epbs-formplugin"),
                                endYear.getName().getLocaleString(), endMonth.getBridge().getLocaleString(),
                                endDay.getBridge().loadKDString()));
            } else if (DimTypeEnum.Account == dimType) {
                // 设置借贷算法
                dynamicObject.set("drcrdirect_tree", rowData.getString("drcrdirect"));
            } else if (DimTypeEnum.Entity == dimType) {
                // 设置默认币种
                MemberBean defCurrency = modelCache.getDefCurrencyBeanById(rowData.getLong("defcurrency"));
                if (defCurrency != null) {
                    dynamicObject.set("defcurrency_tree", defCurrency.getNameString());
                }
            }
            if (dimType.hasDataType()) {
                dynamicObject.set("datatype_tree", rowData.getString("datatype"));
            }
            // 是否展开
            List<RowTreeNode<DynamicObject>> children = dynamicObjectTreeNode.getChildren();
            if (expandNodes != null && expandNodes.contains(String.valueOf(id))) {
                dimManagerMemberTree.addExpands(row);
            } else {
                if (!children.isEmpty()) {
                    // 默认展开一级
                    if (rowData.getInt("level") == 1) {
                        dimManagerMemberTree.addExpands(row);
                    }
                }
            }
            // 是否是叶子节点
            dynamicObject.set("isgroupnode", !rowData.getBoolean("isleaf"));
        }
        return dimManagerMemberTree;
    }

    /**
     * Reacts to closed child forms by callback id. View forms refocus the view id they return as a
     * Long, or keep the current focus. Member forms reload the pane, except add, import and share
     * in tree mode, which rebuild the view tree. Dimension forms refocus the returned dimension
     * id. Export and base-data sync close handling is delegated. Business exceptions become tips.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        try {
            if ("btn_addviewgp".equals(actionId) || "btn_addview".equals(actionId)
                    || "btn_editview".equals(actionId)) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof Long) {
                    this.initViewTreeRouter(String.valueOf(returnData));
                } else {
                    this.initViewTreeRouter(null);
                }
            } else if ("member_add".equals(actionId) || "member_edit".equals(actionId)
                    || "member_import".equals(actionId) || "member_enable".equals(actionId)
                    || "member_disable".equals(actionId) || "member_share".equals(actionId)
                    || "member_ic".equals(actionId)) {
                // 内关联失败,装载失败信息
                if ("member_ic".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
                    try {
                        String title = ResManager.loadKDString("业务提示", "DimensionManagerListPlugin_23", "epm-epbs-formplugin");
                        OperationResult operationResult = (OperationResult)closedCallBackEvent.getReturnData();
                        if (!operationResult.isSuccess()) {
                            // Clears the success ids so the result dialog lists only the failures
                            // of the association.
                            operationResult.setSuccessPkIds(new ArrayList<>(1));
                            OperationResultUtil.showOperationResult(title, operationResult, this.getPageCache(), this.getView(), null);
                        }
                    } catch (Exception e) {
                        this.getView().showErrorNotification(e.toString());
                    }
                }
                // Paging mode, and actions that do not add members (edit, enable, disable, ic),
                // only reload the member pane.
                if (isShowByPage() || (!"member_add".equals(actionId) && !"member_import".equals(actionId)
                        && !"member_share".equals(actionId))) {
                    refreshList();
                } else {
                    initViewTreeRouter(null);
                }
            } else if ("btn_adddim".equals(actionId) || "btn_editdim".equals(actionId) || "btn_deldim".equals(actionId)) {
                // 编辑成功后提示
                if ("btn_editdim".equals(actionId) && !ObjectUtils.isEmpty(closedCallBackEvent.getReturnData())) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("保存成功。", "DimensionManagerListPlugin_12", "epm-epbs-formplugin"));
                }
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof Long) {
                    this.initDimTree(String.valueOf(returnData));
                } else {
                    this.initDimTree(null);
                }
            } else if ("memberExport_close".equals(actionId)) {
                memberExportClose((Map<String, Object>)closedCallBackEvent.getReturnData());
            } else if ("baseDataMemberSync".equals(actionId)) {
                baseDataMemberSyncCloseBack(closedCallBackEvent);
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Hands the job's close data to RealTimeJobBuilder.closeCallBack with a handler that reloads
     * the member pane, writes the base-data update log and shows success.
     */
    protected void baseDataMemberSyncCloseBack(ClosedCallBackEvent closedCallBackEvent) {
        RealTimeJobBuilder.closeCallBack(this, closedCallBackEvent.getActionId(), (Map<String, Object>)closedCallBackEvent.getReturnData(), jobResult -> {
            refreshList();
            IOperationTypeInfo opName = new OperationTypeInfo("bdupdate",
                    new MultiLangEnumBridge("基础资料更新", "DimensionManagerListPlugin_29", "epm-epbs-formplugin"));
            writeLog(opName,new MultiLangEnumBridge("更新成功", "DimensionManagerListPlugin_30","epm-epbs-formplugin"));
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("更新成功。", "DimensionManagerListPlugin_28", "epm-epbs-formplugin"));
        });
    }

    /**
     * Clears the cached model cache before the model change is handled, so the trees rebuilt in
     * propertyChanged_model read the new model.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        if ("model".equals(propertyKey)) {
            this.modelCacheClearThread = null;
            this.propertyChanged_model(e);
        }
    }

    // 已有缓存则直接返回，没有则重新获取
    @Override
    public EpbsModelCache getModelCache() {
        if (this.modelCacheClearThread == null) {
            this.modelCacheClearThread = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(this.getModelId());
        }
        return this.modelCacheClearThread;

    }

    /**
     * Opens a member for editing from its number link. It first checks the function permission on
     * the dimension manager entity for a fixed permission item id, then the member-level data
     * permission, and shows an error if either fails. The member id comes from the list's focused
     * row in paging mode, or from the clicked grid row in tree mode. The page id includes the
     * member id, so each member reuses one tab.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("number_tree".equals(fieldName) || "number".equals(fieldName)) {
            // check permission
            EpbsModelCache modelCache = this.getModelCache();
            String appPkId = AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId();
            boolean permission = ModelPermHelper.checkPermission(this.getModelId(), appPkId,
                    modelCache.getMetaDataEntity("epbs_dimension_manager"), "49Y+E201HT1O");
            if (!permission) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“维度管理”的“维度成员修改”权限，请联系管理员。",
                        "DimensionManagerListPlugin_13", "epm-epbs-formplugin"));
                return;
            }

            Object id;
            if (isShowByPage()) {
                BillList list = (BillList)hyperLinkClickEvent.getSource();
                id = list.getFocusRowPkId();
            } else {
                int rowIndex = hyperLinkClickEvent.getRowIndex();
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MEMBER_TREE, rowIndex);
                id = entryRowEntity.get("id");
            }
            if (DimMemManagerPermHelper.isNoPerm(getModelId(), this.getDimensionIdWithCheck(), IDUtils.toLong(id))) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“维度管理”的“维度成员修改”数据管理权，请联系管理员。",
                        "DimensionManagerListPlugin_33", "epm-epbs-formplugin"));
                return;
            }
            String memberTreemodel = modelCache.getMemberTreeModelByDimensionId(this.getDimensionIdWithCheck());
            Map<String, Object> params = new HashMap<>(16);
            params.put("bizModelId", this.getBizModelId());
            params.put("bizModelIdOrBusId", getView().getFormShowParameter().getCustomParam("bizModelIdOrBusId"));
            params.put("jumpTypeIsBusinessDomain", jumpTypeIsBusinessDomain());
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(id);
            billShowParameter.setPageId(this.getView().getPageId() + memberTreemodel + "_" + id);
            billShowParameter.setFormId(memberTreemodel);
            billShowParameter.setCustomParams(params);
            // 使用新页签打开
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(billShowParameter, getView(), getBizAppId());
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "member_edit"));
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * Refuses to clear the model by writing the old value back between beginInit and endInit, so
     * the restore does not raise another property change. A real change empties both trees and
     * rebuilds the dimension tree, which cascades into views and members.
     */
    protected void propertyChanged_model(PropertyChangedArgs e) {
        DynamicObject newModel = (DynamicObject)e.getChangeSet()[0].getNewValue();
        if (newModel == null) {
            //模型不允许清空，恢复原值
            Object oldValue = e.getChangeSet()[0].getOldValue();
            this.getModel().beginInit();
            this.getModel().setValue("model", oldValue);
            this.getModel().endInit();
            return;
        }
        // 清空维度树和视图树节点
        TreeView tree = this.getControl(DIM_TREE);
        tree.deleteAllNodes();
        TreeView viewTree = this.getControl(VIEW_TREE);
        viewTree.deleteAllNodes();
        this.initDimTree(null);
    }

    /**
     * Turns on type-based dimension icons for later initDimTree calls.
     */
    protected void setIconVisible(boolean visible) {
        iconVisible = visible;
    }

    /**
     * 视图成员以列表形式显示
     *
     * @param viewId
     */
    public void initMemberList(Long viewId) {
        EpbsModelCache modelCache = this.getModelCache();
        long dimensionId = this.getDimensionIdWithCheck();
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        this.getView().getPageCache().put(MEMBERTREE_VIEW, String.valueOf(viewId));
        Label control = this.getControl("membername");
        control.setText(String.format(ResManager.loadKDString("%s维度成员", "DimensionManagerListPlugin_10", "epm-epbs-formplugin"),
                dimension.getNameString()));

        BillList billList = this.getControl(MEMBER_LIST);
        Object[] selectPks = billList.getSelectedRows().getPrimaryKeyValues();
        billList.setOrderBy("level,dseq");
        billList.setClearSelection(true);
        billList.refreshData();
        ListSelectedRowCollection currentListAllRowCollection = billList.getCurrentListAllRowCollection();
        List<Integer> selectRows = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : currentListAllRowCollection) {
            if (Arrays.asList(selectPks).contains(listSelectedRow.getPrimaryKeyValue())) {
                selectRows.add(listSelectedRow.getRowKey());
            }
        }
        billList.selectRows(selectRows.stream().mapToInt(s -> s).toArray());
    }

    /**
     * Member cache of the selected dimension, loaded on first use. It throws when no dimension is
     * selected and is reset by cacheDimensionId.
     */
    public EpbsMemberCache getEpbsMemberCache() {
        if (epbsMemberCache == null) {
            this.epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), getDimensionIdWithCheck());
        }
        return epbsMemberCache;
    }

    /**
     * For the view name column, share-reference members display the view of the member they
     * reference: member, then its referenced member, then that member's view. Any failure, such as
     * a member missing from the cache, is swallowed, and the cell keeps its default value.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject dyObject = (DynamicObject)e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc)e.getSource();
        String fieldKey = column.getFieldKey();
        try {
            if (fieldKey.equals("view.name")) {
                // 共享成员显示其引用成员所属视图
                if (MemberRefTypeEnum.SHARE.getValue().equals(dyObject.getString("reftype"))) {
                    long id = dyObject.getLong("id");
                    EpbsMemberCache epbsMemberCache = getEpbsMemberCache();
                    MemberBean member = epbsMemberCache.getMember(id);
                    Long refMember = member.getRefMemberId();
                    MemberBean memberRef = epbsMemberCache.getMember(refMember);
                    ViewBean viewById = getModelCache().getViewById(memberRef.getViewId());
                    e.setFormatValue(viewById.getNameString());
                }
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * 控制选择维度后界面的显示
     */
    private void jumpDimBtnVisible() {
        // Hides add dimension and add view group whenever the page came from a business model or
        // domain (nonzero id).
        long bizModelIdOrBusIdJumpValue = getBizModelIdOrBusIdJump();
        // 有业务对象或者业务领域则隐藏新增维度、维度组
        if (bizModelIdOrBusIdJumpValue != 0L) {
            this.getView().setVisible(false, "btn_adddim", "btn_addviewgp"); // group
        }
    }

    /**
     * 兼容业务模型和业务领域从跳转传递过来的参数
     *
     * @return
     */
    protected long getBizModelIdOrBusIdJump() {
        // For a business domain jump, returns the raw custom parameter cast to Long. Otherwise it
        // returns the business model id, which is 0 when there is none and throws when the model
        // record no longer loads.
        if (jumpTypeIsBusinessDomain()) {
            return (Long)this.getView().getFormShowParameter().getCustomParam("bizModelIdOrBusId");
        }
        return getBizModelId();
    }

    /**
     * Adjusts the member list's columns for the selected dimension, and does nothing for other
     * lists or when no dimension is selected. The data type column, under either key, gets
     * visibility value 63 when the type has a data type and 0 otherwise. Account dimensions on the
     * account structure entity get a debit/credit column inserted at position 5, and entity
     * dimensions a default currency column there.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        BillList list = (BillList)args.getSource();
        try {
            if (!list.getKey().equals(MEMBER_LIST)) {
                return;
            }
            EpbsModelCache modelCache = this.getModelCache();
            Long dimensionId = getDimensionId();
            if (dimensionId != 0L) {
                DimTypeBean dimType = modelCache.getDimTypeByDimensionId(getDimensionId());
                DimTypeEnum dimTypeEnum = dimType.getDimTypeEnum();
                IListColumn listColumn = args.getListColumn("member.datatype");
                if (listColumn == null) {
                    listColumn = args.getListColumn("datatype");
                }
                if (listColumn != null) {
                    listColumn.setVisible(dimTypeEnum.hasDataType() ? 63 : 0);
                }
                List<IListColumn> listColumns = args.getListColumns();
                if (modelCache.getMetaDataEntity("epbs_structofaccount").equals(list.getEntityId()) && dimTypeEnum == DimTypeEnum.Account) {
                    listColumns.add(5,
                            BillListUtil.createComboListColumn("drcrdirect", "member.drcrdirect", ResManager.loadKDString("借贷算法", "DimensionManagerListPlugin_31", "epm-epbs-formplugin")));
                } else if (dimTypeEnum == DimTypeEnum.Entity) {
                    listColumns.add(5,
                            BillListUtil.createComboListColumn("defcurrency", "member.defcurrency.name", ResManager.loadKDString("默认币", "DimensionManagerListPlugin_46", "epm-epbs-formplugin")));
                }
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Asks for confirmation before syncing member names with their base data. confirmCallBack then
     * starts the job.
     */
    private void memberRefBdUpdate() {
        this.getView().showConfirm(
                ResManager.loadKDString("将同步更新引入基础资料的同编码的维度成员名称，请确定。", "DimensionManagerListPlugin_27", "epm-epbs-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("member_ref_bdupdate", this));
    }

    /**
     * Starts BaseDataMemberTask as a background job for the current model, dimension and view. Its
     * close data returns under "baseDataMemberSync", which leads to baseDataMemberSyncCloseBack.
     */
    private void memberRefBdUpdateConfirm() {
        new RealTimeJobBuilder().setShowClose(false)
                .setJobTitle(ResManager.loadKDString("基础资料更新", "DimensionManagerListPlugin_29", "epm-epbs-formplugin"))
                .setTaskClassName(BaseDataMemberTask.class.getName()).addCustomParams("modelId", getModelId())
                .addCustomParams("dimensionId", getDimensionIdWithCheck()).addCustomParams("viewId", getViewId())
                .showForm(this, new CloseCallBack(this, "baseDataMemberSync"));
    }

}
