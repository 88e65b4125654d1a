/*
 * Drives the left-hand tree of a data-role permission page and the permission panel shown to its
 * right. The tree has three tabs: model, data model and indicator. Each tab remembers its own
 * focused node in the page cache. Clicking a node first sends a "save" message to the panel
 * already open on the right, and only if that succeeds does it open an "<app>_dataperm_authentry"
 * form for the new node inside "splitpanelap1". The toolbar adds nodes through a picker chosen by
 * the focused node's second-level branch, deletes nodes after a permission check and moves nodes,
 * and each of these rebuilds the tree through DataRoleTreeChange. The methods share state through
 * page-cache keys: "focusNodeId", "selectPermTab", "<tab>$selectNodeId", "pageIdList", the
 * right-panel form key and "DATA_CHANGED".
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Parameter;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7SelectVO;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Util;
import kd.epm.epbs.business.permission.data.DataRoleDynamicTreeBuilder;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.tree.TreeChangneHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.permission.data.f7.DataRoleF7Helper;
import kd.epm.epbs.formplugin.treelist.CatalogTreeBillListBuilder;
import kd.epm.epbs.formplugin.treelist.CatalogTreeBillListContext;
import kd.epm.epbs.formplugin.treelist.TreeListSelectedF7Helper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Listens to the tab control, the tree and the toolbar buttons, and supplies the tree view, the
 * "#" root id, the role filter and the tree/empty-panel switch through the overridden methods
 * below.
 */
public class DataRoleLeftTreePlugin extends AbstractBasePlugIn implements TabSelectListener, DataRoleLeftTreeListener,
        InetPluginProviderService<Map<String,Object>, DynamicObjectCollection> {
    
    @Override
    public void initialize() {
        
        super.initialize();
        // Registering here makes treeNodeClick(TreeNodeEvent) run for every node click on
        // "treeviewap".
        getTreeView().addTreeNodeClickListener(this);
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tabap = getView().getControl("tabap");
        // Switching tabs on "tabap" is handled by tabSelected, which rebuilds the tree for the
        // chosen tab.
        tabap.addTabSelectListener(this);
        //树工具栏绑定事件
        addClickListeners("btn_addnew","btn_edit","btn_delete","btn_moveup","btn_movedown","treeflexclick");
    }
    
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String selectTabKey = tabSelectEvent.getTabKey();
        String lastTabKey = (String) getPageCache().get("selectPermTab");   //上次选中点页签
        // Also ignores any tab key that DataRoleDynamicTreeBuilder has not registered in the page
        // cache for this page.
        if (selectTabKey.equals(lastTabKey) || !DataRoleDynamicTreeBuilder.hasTab(getPageCache(),selectTabKey)) {   //如果是当前选中的tab不动作
            return;
        }
        
        String focusNodeId = getTreeView().getTreeState().getFocusNodeId();
        if (StringUtils.isNotEmpty(focusNodeId)) {
             // The focus of the tab being left is stored under "<tab>$selectNodeId", so coming
             // back to that tab restores it; before any switch the page shows the first tab, the model tab.
             getPageCache().put((lastTabKey == null ? "modeltab" : lastTabKey) + "$selectNodeId",focusNodeId);  //缓存之前页签选中的节点
        }

        // The target tab's remembered focus is empty on its first visit, so a per-tab default is
        // used. For any tab key other than the three listed, preSelectFocusId stays empty.
        String preSelectFocusId = getPageCache().get(selectTabKey + "$selectNodeId"); //新打开的页签，选中的节点
        if (StringUtils.isEmpty(preSelectFocusId)) {
            if (selectTabKey.equals("modeltab")) {
                // 默认选中 企业模型 全部节点
                preSelectFocusId = "0";  // 全部节点
            } else if (selectTabKey.equals("epdmtab")) {
                // 默认选中 数据模型目录：研发大类
                preSelectFocusId = "2002574111513845493";
            } else if (selectTabKey.equals("epmltab")) {
                // 默认选中 指标目录节点
                preSelectFocusId = DataRoleDynamicTreeBuilder.EPML_TREE_ROOT_ID + "";
            }
        }
        
        //点击节点
        if (treeNodeClick(preSelectFocusId)) { //新页签打开并选中
            // The tab is recorded and the tree rebuilt only after the right panel has accepted the
            // switch. Otherwise the else branch reactivates the old tab, so the visible tab and
            // "selectPermTab" stay in step.
            getPageCache().put("selectPermTab", selectTabKey);
            createTree(preSelectFocusId);
        } else {  //新页签打开失败
            //页签回退到上次的。
            Tab source = (Tab) tabSelectEvent.getSource();
            // "modeltab" stands in when no tab has been recorded yet, because the page starts on
            // the model tab.
            source.activeTab(lastTabKey == null ? "modeltab" : lastTabKey);
        }
    }
    
    /**
     * Walks each direct child of the cached root and returns the id of the child whose subtree
     * contains the focused node, for example "0" when a model under the enterprise-model branch
     * has focus. Returns null when no child contains it. click and closedCallBack use this branch
     * id to choose the picker and the way results are parsed.
     */
    private String findSecondNodeId() {
        TreeNode root = AbstractTreeBuilder.getRootWithCache(getTreeView());
        TreeNode focusTreeNode = DataRoleUtils.getFocusTreeNode(getTreeView());
        if(CollectionUtils.isNotEmpty(root.getChildren())){
            for (TreeNode child : root.getChildren()) {
                TreeNode treeNode = child.getTreeNode(focusTreeNode.getId());
                if(treeNode!=null){
                    return child.getId();
                }
            }
        }
        return null;
    }
    
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control  = (Control)evt.getSource();
        switch (control.getKey()) {
            case "treeflexclick":
            case "btn_addnew":{  //新增加模型、实体、研发大类... 节点
                // The branch of the focused node decides which picker opens; each picker returns a
                // different type of result.
                String secondNodeId = findSecondNodeId();
                // Callback id "btn_addnew" routes the picker's selection to closedCallBack, which
                // merges the chosen items into the tree.
                CloseCallBack closecallback = new CloseCallBack(this, "btn_addnew");

                if("0".equals(secondNodeId)){
                    //企业模型
                    BizModelF7Parameter bizModelF7Parameter = new BizModelF7Parameter();
                    //过滤出:应用标识=EMR引用的模型、已经启用、类型为2
                    QFilter qFilter = new QFilter("id", "in", AuthSetUtils.queryRefModelId(AppTypeEnum.EMR.getAppNum()));
                    qFilter.and("enable","=","1").and("type","=","2");
                    // The filter is handed to the picker form as a serialized string, not as a
                    // QFilter object.
                    bizModelF7Parameter.setBizModelQFilter(qFilter.toSerializedString());
                    BizModelF7Util.openF7(this.getView(),closecallback,bizModelF7Parameter);
                } else if("2002574111513845493".equals(secondNodeId)){
                    //实体数据模型(研发大类)
                    CatalogTreeBillListContext context = new CatalogTreeBillListContext("iscx_catalog", "epdm_dm");
                    context.setQueryAllChilds(true);
                    context.setOrderby("priority");
                    context.setCatalogs(AuthSetUtils.queryRefModelId(AppTypeEnum.EPDM.getAppNum()));
                    context.setTreeBuilderClazz(CatalogTreeBillListBuilder.class.getName());
                    context.addFilter(EpdmDataModelCacheHelper.getIscCategoryCommonQFilter());
                    TreeListSelectedF7Helper.createListShowParameter("epdm_datamodel_treeselect", context, showParam -> {
                        ListShowParameter listShowParameter = (ListShowParameter) showParam;
                        // Multi-select lets several data models be added in one pass;
                        // closedCallBack expects a ListSelectedRowCollection here.
                        listShowParameter.setMultiSelect(true);
                        listShowParameter.setShowTitle(true);
                        listShowParameter.setCloseCallBack(closecallback);
                        this.getView().showForm(listShowParameter);
                    });
                } else if(StringUtils.equals(DataRoleDynamicTreeBuilder.EPML_TREE_ROOT_ID+"",secondNodeId)){
                    //指标目录： 方案
                    ListShowParameter listShowParameter = BosListF7Utils.createListShowParameter("epml_checkscenario", closecallback);
                    this.getView().showForm(listShowParameter);
                } else {
                    //未选中可用节点
                    this.getView().showTipNotification(ResManager.loadKDString("请先现在可用节点，然后新增。","DataRoleLeftTreePlugin_3","epm-epbs-formplugin"));
                }
                break;
            }
            case "btn_delete":{  //删除节点
                // true turns on the data-permission check. After the user confirms,
                // confirmCallBack calls deleteNode(false) to retry without it.
                deleteNode(true);
                break;
            }
            case "btn_moveup":
            case "btn_movedown":{
                TreeChangneHelper treeChangeHelper = new DataRoleTreeChange(getTreeView());
                // The boolean selects the direction: up for "btn_moveup", down otherwise. After
                // the tree refresh, the new focus is written to "focusNodeId".
                treeChangeHelper.addAfterRefreshOp(node -> rightAuthFlexChange(node, getPageCache(), getView())).move("btn_moveup".equals(control.getKey()));
                break;
            }
        }
    }
    
    /**
     * The before-op can veto a deletion; the after-op tells the right panel and returns the node
     * to focus once the tree is rebuilt.
     */
    private void deleteNode(boolean validate) {
        TreeChangneHelper treeChangeHelper = new DataRoleTreeChange(getTreeView());
        treeChangeHelper.addBeforeOp((delNode, parentnode) -> {
            //如果这个模型有权限数据。
            if (validate && hasDataAuth(delNode)) {
                String entityNumberName = getTreeEntityDisplayName();
                String confirmMessage  = String.format(ResManager.loadKDString("该%1$s已经添加数据权限记录，如果删除%2$s，将清除已有的数据权限记录，请确认。","DataRoleLeftTreePlugin_2","epm-epbs-formplugin"),entityNumberName,entityNumberName);
                this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel,new ConfirmCallBackListener("btn_delete",this));
                return false;
            }
            // Nodes directly under "#" are the branch nodes (model, data model, indicator) and can
            // never be deleted.
            if (isRoot(delNode.getParentid())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("节点%s不允许删除。","DataRoleLeftTreePlugin_4","epm-epbs-formplugin"),delNode.getText()));
                return false;
            }
            return true;
        }).addAftereOp((delNode, parentnode) -> {
            boolean empty = false;
            HashMap<String, Object> data = new HashMap<>();
            // When the parent is a branch node and getAllChildNodeIds counts at most one id, the
            // branch is treated as empty: the tree is hidden and the empty panel is shown.
            if (isRoot(parentnode.getParentid())) {  //父节点是根节点的直接下级节点，且其下最多只剩一个节点。
                int cnt = AbstractTreeBuilder.getAllChildNodeIds(parentnode, false).size();
                if (cnt <= 1) {
                    empty = true;
                }
            }
            IContext context = new EpbsContext("deleteNode", data);
            data.put("isOnlyRoot", empty);
            showTreeView(!empty);   //下面没有维护模型，不显示，弹出操作界面。
            data.put("leftTreeBizModelId", parentnode.getId());   //右面的操作面板
            data.put("deleteLeftTreeBizModelId", delNode.getId());
            //通知右侧界面，模型删除的消息。
            sendMessage(getPageCache().get(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey()),context);

            //关闭右侧已打开的界面
            String pageId = getPageCache().get("pageIdList");
            // The right-hand page whose id is cached in "pageIdList" is closed, the close action
            // is pushed to the client, and the id is dropped.
            if (StringUtils.isNotEmpty(pageId)){
                IFormView iFormView = this.getView().getViewNoPlugin(pageId);
                iFormView.close();
                getView().sendFormAction(iFormView);
                getPageCache().remove("pageIdList");
            }
            // Without a cached form id, the next treeNodeClick does not send a "save" message to a
            // page that is already closed.
            getPageCache().remove(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey());

            // Marks the data role as changed for the parent form.
            getView().getPageCache().put("DATA_CHANGED", "1");
            // 删除完成后刷新树状态，需要把缓存的最后一次树节点清除。
            getPageCache().remove("focusNodeId");
            // Focus moves to the deleted node's parent, or to its nearest ancestor that is not
            // disabled.
            return findUpTreeNode(AbstractTreeBuilder.getRootWithCache(getTreeView()), parentnode);
        }).delete();
    }
    
    /**
     * Climbs by looking up each parentid in root until it reaches a node that is not disabled.
     * Returns null if a lookup leaves the tree.
     */
    private TreeNode findUpTreeNode(TreeNode root, TreeNode node){
        if(node==null){
            return null;
        }
        if(node.isDisabled()){
            return findUpTreeNode(root,root.getTreeNode(node.getParentid()));
        }
        return node;
    }
    //缓存右侧权限面板对应的焦点节点
    private static void rightAuthFlexChange(TreeNode focusTreeNode, IPageCache pageCache, IFormView formView) {
        // treeNodeClick(TreeNodeEvent) compares against this key to skip repeat clicks and uses it
        // to restore focus after a refused switch.
        pageCache.put("focusNodeId", focusTreeNode.getId());
    }
    //模型编辑、添加模型or指标扩展
    private void openEditPage() {
        FormShowParameter editFormShowParameter = new FormShowParameter();
        editFormShowParameter.setFormId("epbs_auth_model");
        editFormShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        editFormShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_edit"));
        //模型打开模型编辑
        if (isModelNode()) {
            // A model node passes its own id as modelId. Any other node passes its parent as
            // modelId and its own id as businessModelId.
            editFormShowParameter.setCustomParam("modelId", this.getTreeView().getTreeState().getFocusNodeId());
        } else {
            Map focusNode = getTreeView().getTreeState().getFocusNode();
            editFormShowParameter.setCustomParam("modelId",focusNode.get("parentid"));
            editFormShowParameter.setCustomParam("businessModelId",focusNode.get("id"));
        }
        this.getView().showForm(editFormShowParameter);
    }
    
    private boolean isModelNode() {
        TreeNode focusNode = DataRoleUtils.getFocusTreeNode(getTreeView());
        // A node is a model when its data equals exactly "epbs_model".
        return "epbs_model".equals(focusNode.getData());
    }
    
    private String getTreeEntityDisplayName() {
        TreeNode focusNode = DataRoleUtils.getFocusTreeNode(getTreeView());
        // Resolves the entity number from the focused node's data to its localized metadata
        // display name for the confirm text. The "0" node returns "NULL" instead.
        if(!"0".equals(focusNode.getId())){
            Pair<String, String> pair = DataRoleUtils.genTreeNodeData(focusNode);
            String entityNumber = pair.p2;
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            return dataEntityType.getDisplayName().getLocaleValue();
        }
        return "NULL";
    }
    
    /**
     * 判断这个节点及其下级节点，是否有数据权限。
     */
    private boolean hasDataAuth(TreeNode delNode) {
        // Collects the permission-tree id (p1 of genTreeNodeData) of delNode and of the nodes
        // iterate visits beneath it. Nodes without data add nothing, and a delNode without data
        // adds no ids at all.
        List<Long> permTreeIds = new ArrayList<>(10);
        if (delNode.getData() != null) {
            delNode.iterate(10,e->{
                if (e.getData() != null) {
                    permTreeIds.add(IDUtils.toLong(DataRoleUtils.genTreeNodeData(e).p1));
                }
            });
        }
        // True when any "epbs_dataperm_assign" row has its permtree in the collected ids.
        return QueryServiceHelper.exists("epbs_dataperm_assign", new QFilter("permtree", "in", permTreeIds).toArray());
    }
    
    @Override
    public TreeView getTreeView() {
        return (TreeView)this.getView().getControl("treeviewap");
    }

    @Override
    public String getRootId() {
        // "#" is the virtual root; isRoot compares against the same literal, so both must change
        // together.
        return "#";
    }
    
    @Override
    public QFilter[] filters() {
        // Tree rows are restricted to the role currently being edited.
        return new QFilter("role", "=", getRoleId()).toArray();
    }

    private long getRoleId() {
        // The custom parameter wins; when it is absent or 0, the id cached in the page under
        // "roleId" is used.
        long roleId = getView().getFormShowParameter().getCustomParam("roleId") == null ? 0l : IDUtils.toLong(getView().getFormShowParameter().getCustomParam("roleId"));
        if (roleId == 0) {
            //从缓存获取roleId
            roleId = IDUtils.toLong(getView().getPageCache().get("roleId"));
        }
        return roleId;
    }
    
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        // Clicking the node that already has focus does nothing, so the right panel is not
        // reopened.
        if (nodeId.equals(getPageCache().get("focusNodeId"))) {
            return;
        }
        // When the right panel refuses to save, the tree is refreshed back to the last accepted
        // focus.
        if(!treeNodeClick(nodeId)) {
            evt.setCancel(false);
            TreeBuilderUtils.refreshTree(getTreeView(),getPageCache().get("focusNodeId"));
        }
    }

    /**
     * Asks the open right panel to save. If that succeeds, it opens the panel for nodeId and
     * records the focus. It returns the save result so callers can roll back the tree or the tab.
     */
    private boolean treeNodeClick(String nodeId) {

        TreeNode root = AbstractTreeBuilder.getRootWithCache(getTreeView());
        TreeNode focusTreeNode = root.getTreeNode(nodeId);
        long treeId = 0;  //左边树节点 数据权限方案 id
        String entityNumber = null; //实体标识
        // A node without data keeps treeId 0 and a null entityNumber, so no permission form is
        // opened for it.
        if (focusTreeNode.getData() != null) {
            //如果存着树Id
            Pair<String, String> pair = DataRoleUtils.genTreeNodeData(focusTreeNode);
            treeId = IDUtils.toLong(pair.p1);
            entityNumber = pair.p2;
        }

        Long bizModelId = IDUtils.toLong(nodeId); // 左边树节点 业务模型 id、根目录id、指标方案id
        //应用标识
        String appNum = null;
        //模型，以获取应用标识编码, 和企业模型id
        long modelId = DataRoleUtils.getEpbsModelId(root,focusTreeNode);
        // Data models under the data-model branch have no enterprise model, so getEpbsModelId
        // gives 0. The fixed branch id is passed instead, so the panel receives a non-zero model
        // id.
        if (modelId == 0 && StringUtils.equals(entityNumber,"epdm_datamodel")) {
            //研发大类下的数据模型没有企业模型概念。设计一个特殊的id
            modelId = 2002574111513845493L;
        }
        //调用公共处理的逻辑。
        Map<String,Object> param = new HashMap<>();
        param.put("leftTreelId", treeId);   //左边树节点 数据权限方案 id
        param.put("roleId", getRoleId());
        param.put("KEY_MODEL_ID", modelId);   //企业模型id
        param.put("focusParentNodeId", focusTreeNode.getParentid());
        param.put("leftTreeBizModelId", bizModelId);  // 左边树节点 业务模型id、根目录id、指标方案id
        param.put("leftTreeEntityNumber", entityNumber); 

        String lastFormId = getPageCache().get(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey());   //上一个缓存的界面
        //判断上一个页面是否没保存
        EpbsOperationResult result = lastFormId==null ? new EpbsOperationResult() : sendMessage(lastFormId,new EpbsContext("save", param));

        // A node without an entity number, such as a catalog or branch node, leaves the right side
        // empty: the previous page is closed and its key removed.
        if(result.isSuccess() && StringUtils.isEmpty(entityNumber)){ //如果左边的树节点 无实体标识
            //上个界面保存成功，关闭。
            InteractivePageUtil.closePage(this.getView(),lastFormId,true);
            getPageCache().remove(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey());
        }
        if(result.isSuccess() && StringUtils.isNotEmpty(entityNumber)){
            // 加载数据权限方案
            if ("epbs_model".equals(entityNumber)) { // 当前节点是模型
                // 取模型的来源应用标识
                appNum = ModelCacheHelper.getModel(NumberUtils.toLong(nodeId)).getSrcAppNum();
            } else if (entityNumber!=null && entityNumber.length() > 6) { // 当前节点是平台实体
                // 平台实体取所属应用  //如：im_materialinfo,空间+实体编码标识
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
                appNum = dataEntityType.getAppId();
            } else {
                appNum = entityNumber; //指标方案
            }

            String formId = appNum + "_dataperm_authentry";
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParams(param);
            formShowParameter.setFormId(formId);
            // The panel inherits this page's status, so a read-only role view opens a read-only
            // panel.
            formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
            formShowParameter.setCustomParam("leftTreeEntityNumber", entityNumber);  //实体标识
            // The permission form is embedded in the "splitpanelap1" container rather than opened
            // as a new window.
            formShowParameter.getOpenStyle().setTargetKey("splitpanelap1");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The page id comes from InteractivePageUtil and is cached in the page cache by form
            // id.
            formShowParameter.setPageId(InteractivePageUtil.getPageIdAndCache(getPageCache(), formShowParameter.getFormId(), true));

            // deleteNode and the next node click read these two keys to message and close this
            // panel.
            getPageCache().put(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey(), formShowParameter.getFormId());
            getPageCache().put("pageIdList", formShowParameter.getPageId());
            getView().showForm(formShowParameter);
        }
        if(result.isSuccess()){
            TreeNode treeNode = root.getTreeNode(nodeId);
            // Delete is enabled only for nodes that are not branch nodes directly under "#".
            getView().setEnable(treeNode!=null && !isRoot(treeNode.getParentid()),"btn_delete");
            getPageCache().put("focusNodeId",nodeId);
        }
        return result.isSuccess();
    }
    
    
    protected boolean isRoot(String nodeId) {
        return "#".equals(nodeId);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //构建左树
        initLeftTree();
    }
    
    
    @Override
    public void showTreeView(boolean showTree) {
        // The empty-model panel and the tree panel are always shown one at a time, never both.
        getView().setVisible(!showTree,"emptymodelflex");
        getView().setVisible(showTree,"treeflexpanelap");
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Cancel leaves everything unchanged; only OK reaches the retry below.
        if(MessageBoxResult.Cancel.getValue() == result.getValue()){
            //取消
            return;
        }
        switch (messageBoxClosedEvent.getCallBackId()){
            case "btn_delete":{
                deleteNode(false);  //重新删除,不走验证逻辑（有权限记录的节点允许删除）
                break;
            }
        }
    }
    
    /**
     * 关闭新增界面,左树增加节点
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Runs only for the add picker and only when it returned a selection.
        if("btn_addnew".equals(actionId) && closedCallBackEvent.getReturnData()!=null){
            String secondNodeId = findSecondNodeId();
            // A detached copy of the branch node, with parent "#" and empty text, carries the
            // picked children. mergeNode then inserts only the children the tree does not already
            // have.
            TreeNode secondNode = new TreeNode(getRootId(), secondNodeId, "");

            List<TreeNode> treeNodes = null;
            if("0".equals(secondNodeId)){
                //企业模型
                List<BizModelF7SelectVO> res = (List<BizModelF7SelectVO>) closedCallBackEvent.getReturnData();
                treeNodes = DataRoleF7Helper.getTreeNode(res).get(secondNodeId);
            } else if("2002574111513845493".equals(secondNodeId)){
                //实体数据模型(研发大类)
                ListSelectedRowCollection selectRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                treeNodes = DataRoleF7Helper.getTreeNode2Epdm(selectRows).get(secondNodeId);
                //挂到研发大类节点下
                treeNodes.forEach(e->e.setParentid(secondNodeId));
            } else if(StringUtils.equals(DataRoleDynamicTreeBuilder.EPML_TREE_ROOT_ID+"",secondNodeId)){
                //指标方案
                ListSelectedRowCollection selectRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                treeNodes = DataRoleF7Helper.getTreeNode2Epml(selectRows).get(secondNodeId);
            }
            secondNode.addChildren(treeNodes);
            List<TreeNode> addList = new ArrayList<>(10);
            TreeChangneHelper treeChangeHelper = new DataRoleTreeChange(getTreeView());
            // mergeNode calls the callback once for each inserted node. addList records those
            // nodes, and enterprise models also get the default permission settings copied onto
            // them.
            treeChangeHelper.addAfterRefreshOp(node -> rightAuthFlexChange(node, getPageCache(), getView())).mergeNode(secondNode, null, (insertNode, parentNode) -> {
                addList.add(insertNode);
                //如果添加了个企业模型，给他复制默认的权限设置。
                if (insertNode.getData() != null && insertNode.getData().toString().contains("epbs_model")) {
                    AuthSetUtils.copyDefaultAuthSet2Model(IDUtils.toLong(insertNode.getId()));
                }
            });
            //最终插入节点为0 ，说明树不变化，所选节点都已存在。
            if (addList.isEmpty()) {
                // An empty addList means every picked item already existed, so the tree is
                // unchanged.
                this.getView().showErrorNotification(ResManager.loadKDString("新增节点已经存在，不能重复添加。","DataRoleLeftTreePlugin_1","epm-epbs-formplugin"));
            }
            
            //显示树界面
            showTreeView(true);
            //表单父界面是否修改
            getView().getPageCache().put("DATA_CHANGED", "1");
        }
    }


    /**
     * 左侧树节点变化后，缓存树节点并重建左树。
     */
    class DataRoleTreeChange extends TreeChangneHelper {
        /**
         * Plugs this plugin's tree rebuild into TreeChangneHelper's move, delete and merge
         * operations.
         */
        public DataRoleTreeChange(TreeView treeView) {
            super(treeView);
        }
        protected void refreshTree(TreeNode selectNode) {
            // The changed root is cached first so that createTree rebuilds from the new structure
            // and then focuses selectNode.
            DataRoleDynamicTreeBuilder.cacheNode(treeView,root);
            DataRoleLeftTreePlugin.this.createTree(selectNode.getId());
        }
    }
}
