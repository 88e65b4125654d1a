/*
 * A list form that pairs a left tree of groups with a right tree-shaped grid of records that
 * belong to the focused group. Building the left tree, or clicking one of its nodes, leads to
 * initRightTree. That method queries the right entity, filtered by the focused group and its
 * sub-groups, links the rows by parent and writes them into the grid in pre-order. Toolbar items
 * and buttons open forms in a new tab or a modal dialog, and their close and confirm callbacks
 * rebuild the side that changed. The entity keys come from the model fields right_entity and
 * left_entity, while the group field name and the query column set are cached on the plugin
 * instance after first use.
 */
package kd.epm.epbs.formplugin.grouptree;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.common.tree.RowTreeNode;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.permission.data.f7.DataRoleF7Helper;

/**
 * Left-tree search comes from LeftTreeSearch, while the grid's hyperlink, cell and search events
 * arrive through the listener interfaces this class registers itself for.
 */
public class BaseTreeWithGroupListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, SearchEnterListener, LeftTreeSearch, CellClickListener, HyperLinkClickListener {

    /**
     * Control keys for the left tree, the right tree entry grid and the right-hand search box,
     * used in every control lookup below.
     */
    private static final String TREEVIEWAP = "treeviewap";
    private static final String RIGHT_ENTITY = "treeentryentity";
    private static final String SEARCH_LIST = "searchlist";
    //左侧树，根节点，树层级/平铺模式的根节点都是0
    private final static long LEFT_TREE_ROOT_ID = 0;

    // 右侧表，分组的字段，找不到关联左树实体的字段时默认为group
    private String GROUP_FIELD;

    /**
     * Registers the search boxes, the listed button keys and the grid events. The tree node click
     * listener is added separately in initialize.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //左侧树，搜索框查询
        Search treeSearchUnit = getView().getControl("searchap");
        treeSearchUnit.addEnterListener(this);

        //右侧表，搜索框查询
        Search searchlist = getView().getControl(SEARCH_LIST);
        searchlist.addEnterListener(this);

        //注册页面相关按钮事件
        this.addClickListeners("searchbefore", "searchnext"
                , "left_new", "left_edit", "left_delete"
                , "listbefore", "listnext");

        //右边实体
        EntryGrid entryGrid = getView().getControl(RIGHT_ENTITY);
        entryGrid.addHyperClickListener(this);
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        //监听左侧树，节点单击事件
        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * Both the label and the tree depend on left_entity, so getLeftEntity throws here if the model
     * has no left entity set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label label = this.getControl("labelap");
        String displayName = EntityMetadataCache.getDataEntityType(getLeftEntity()).getDisplayName().getLocaleValue();
        label.setText(displayName);//赋值左边树型区域label

        initLeftTree();
    }


    /**
     * The text is trimmed, and an empty or blank entry is ignored. For any source other than the
     * right search box, the text is passed to leftSearch on the left tree.
     */
    @Override
    public void search(SearchEnterEvent event) {
        Search source = (Search) event.getSource();
        String key = source.getKey();
        String text = event.getText().trim();
        if (StringUtils.isEmpty(text)) {
            return;
        }
        if (!SEARCH_LIST.equals(key)) {
            TreeView tv = getView().getControl(TREEVIEWAP);
            leftSearch(tv, text);
        }
    }

    /**
     * (非 Javadoc)
     *
     * @Title: itemClick
     * @Description: 工具栏按钮点击处理
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Toolbar item keys not listed here fall through to default and do nothing beyond the base
        // class handling.
        switch (itemKey) {
            case "bar_refresh":
                //刷新左树
                initLeftTree();
                break;
            // The focused group id and the selected right row id are handed to the new form as the
            // custom params group and parent. Either may be null when nothing is focused or
            // selected. The callback id bar_new makes closedCallBack rebuild the right table.
            case "bar_new":
                //新增
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(baseShowParameter, this.getView(), getBizAppId());
                baseShowParameter.setStatus(OperationStatus.ADDNEW);
                baseShowParameter.setFormId(getRightEntity());
                baseShowParameter.setHasRight(true);
                baseShowParameter.setBillStatus(BillOperationStatus.AUDIT);
                baseShowParameter.setCustomParam("group", getGroupId());
                baseShowParameter.setCustomParam("parent", getRightSelectId());
                baseShowParameter.setCloseCallBack(new CloseCallBack(this, "bar_new"));//标识返回
                this.getView().showForm(baseShowParameter);
                break;
            // Only the first selected grid row is edited, because getRightSelectId reads
            // selectRows[0].
            case "bar_edit":
                Long editId = getRightSelectId();
                if (editId == null) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u7f16\u8f91\u7684\u6570\u636e\u3002", "BaseTreeWithGroupListPlugin_3", "epm-epbs-formplugin", new Object[0]));
                    return;
                }
                rightEdit(editId);
                break;
            case "bar_delete":
                // Deletion also refuses an id of 0, in addition to an empty selection.
                Long deleteId = getRightSelectId();
                if (deleteId == null || deleteId == 0) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u5220\u9664\u7684\u6570\u636e\u3002", "BaseTreeWithGroupListPlugin_1", "epm-epbs-formplugin", new Object[0]));
                    return;
                }
                // The confirmation appears only when DataRoleF7Helper.checkRoleUsePerm returns
                // true for this id; otherwise this branch ends without a prompt.
                if (DataRoleF7Helper.checkRoleUsePerm(deleteId, this.getView()))
                    getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u786e\u8ba4\u5220\u9664\u9009\u4e2d\u884c\uff1f", "BaseTreeWithGroupListPlugin_2", "epm-epbs-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("bar_delete", this));
                break;
            case "bar_permclass":
                break;
            case "bar_copy":
                //拷贝
                break;
            default:
                break;
        }
    }

    /**
     * Opens the right entity form in edit mode for the given primary key, with the same open style
     * as bar_new. The bar_edit callback id rebuilds the right table on close. The number-column
     * hyperlink also uses this method.
     */
    protected void rightEdit(Long editId) {
        BaseShowParameter editShowParameter = new BaseShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(editShowParameter, this.getView(), getBizAppId());
        editShowParameter.setStatus(OperationStatus.EDIT);
        editShowParameter.setFormId(getRightEntity());
        editShowParameter.setHasRight(true);
        editShowParameter.setBillStatus(BillOperationStatus.AUDIT);
        editShowParameter.setPkId(editId);
        editShowParameter.setCloseCallBack(new CloseCallBack(this, "bar_edit"));//标识返回
        this.getView().showForm(editShowParameter);
    }


    /**
     * The actual deletions happen here, after the user answers Yes, and not when the delete
     * buttons are clicked.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("bar_delete".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                String rightEntity = getRightEntity();
                // The selection is read again at confirm time, so the row deleted is whichever row
                // is selected when the prompt closes.
                Long deleteId = getRightSelectId();
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(rightEntity, "longnumber", new QFilter[]{new QFilter("id", "=", deleteId)});
                // Descendants share the ancestor's longnumber followed by "!". For example,
                // longnumber A!B matches A!B!C and A!B!C!D, but not A!BC. The OR on id adds the
                // row itself, because the like pattern only covers children.
                QFilter qFilter = new QFilter("longnumber", "like", dynamicObject.getString("longnumber") + "!%");
                qFilter.or(new QFilter("id", "=", deleteId));
                DeleteServiceHelper.delete(rightEntity, new QFilter[]{qFilter});

                // Rebuilding the right tree removes the deleted rows from the grid and redraws the
                // remaining hierarchy.
                initRightTree();
            }
        } else if ("left_delete".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                String leftEntity = getLeftEntity();
                // The group to delete is the focused left node. leftDelete has already rejected
                // null and the root before showing the prompt.
                Long deleteId = getGroupId();

                QFilter qFilter;
                // Only a hierarchical group entity has longnumber chains, so a flat entity deletes
                // just the single group row.
                if (leftEntityIsTree()) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(leftEntity, "longnumber", new QFilter("id", "=", deleteId).toArray());
                    qFilter = new QFilter("longnumber", "like", dynamicObject.getString("longnumber") + "!%").or("id", "=", deleteId);
                } else {
                    qFilter = new QFilter("id", "=", deleteId);
                }

                DeleteServiceHelper.delete(leftEntity, new QFilter[]{qFilter});

                // Rebuilding the left tree also refreshes the right table, through the node click
                // the tree builder triggers.
                initLeftTree();
            }

        }
    }


    /**
     * 获取右表实体标识
     *
     * @return
     */
    protected String getRightEntity() {
        // Reads the entity key stored in the model's right_entity field and throws a business
        // exception when it is empty, so every right-side operation depends on that field being
        // set.
        String entity = (String) getModel().getValue("right_entity");
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException(ResManager.loadKDString("\u672a\u8bbe\u7f6e\u53f3\u8868\u5b9e\u4f53", "BaseTreeWithGroupListPlugin_8", "epm-epbs-formplugin", new Object[0]));
        }
        return entity;
    }

    /**
     * 获取左树分组实体标识
     *
     * @return
     */
    protected String getLeftEntity() {
        // Reads the left_entity model field in the same way, and throws when it is empty.
        String entity = (String) getModel().getValue("left_entity");
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException(ResManager.loadKDString("\u672a\u8bbe\u7f6e\u5de6\u6811\u5206\u7ec4\u5b9e\u4f53", "BaseTreeWithGroupListPlugin_9", "epm-epbs-formplugin", new Object[0]));
        }
        return entity;
    }

    /**
     * Finds the right entity's field that points at the left group entity. It takes the first
     * basedata property whose base entity equals the left entity key and caches its name in
     * GROUP_FIELD. When no such property exists, it falls back to the literal group. Once
     * GROUP_FIELD holds a value, the metadata is not scanned again for this plugin instance.
     */
    private String getGroupField() {
        if (GROUP_FIELD == null) {
            DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(getRightEntity());
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            for (IDataEntityProperty property : properties) {
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    if (StringUtils.equals(getLeftEntity(), baseEntityId)) {
                        GROUP_FIELD = property.getName();
                        break;
                    }
                }
            }
        }

        if (GROUP_FIELD == null) {
            //没有就用group
            GROUP_FIELD = "group";
        }
        return GROUP_FIELD;
    }

    /**
     * 分组编辑
     */
    private void leftEdit() {
        // A null id means no node is focused, or the focus is on the placeholder "#" node.
        Long editId = getGroupId();
        if (editId == null) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u7f16\u8f91\u7684\u6570\u636e\u3002", "BaseTreeWithGroupListPlugin_3", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        //如果编辑的是根节点，提示不允许编辑
        if (editId == LEFT_TREE_ROOT_ID) {
            getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u5141\u8bb8\u7f16\u8f91\u3002", "BaseTreeWithGroupListPlugin_4", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        // Group editing uses a modal dialog, unlike right-side records, which open through
        // OpenStyleUtil. The left_edit callback id rebuilds the left tree on close.
        BaseShowParameter editShowParameter = new BaseShowParameter();
        //弹出框编辑
        editShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        editShowParameter.setStatus(OperationStatus.EDIT);
        editShowParameter.setFormId(getLeftEntity());
        editShowParameter.setHasRight(true);
        editShowParameter.setPkId(editId);
        editShowParameter.setCloseCallBack(new CloseCallBack(this, "left_edit"));//标识返回
        this.getView().showForm(editShowParameter);
    }

    /**
     * 分组新增
     *
     */
    private void leftNew() {
        // Opens an empty left-entity form in a modal dialog. The left_new close callback rebuilds
        // the left tree so the new group appears.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        //弹出框编辑
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setFormId(getLeftEntity());
        baseShowParameter.setHasRight(true);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "left_new"));//标识返回
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 分组删除
     */
    private void leftDelete() {
        Long deleteId = getGroupId();
        if (deleteId == null) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u5220\u9664\u7684\u6570\u636e\u3002", "BaseTreeWithGroupListPlugin_1", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        //如果删除的是根节点，提示不允许删除
        if (deleteId == LEFT_TREE_ROOT_ID) {
            getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "BaseTreeWithGroupListPlugin_5", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        //如果分组已绑定数据权限角色，提示不允许删除
        QFilter roleFilter = new QFilter("group", "=", deleteId);
        if (leftEntityIsTree()) {
            DynamicObject groupObj = QueryServiceHelper.queryOne(getLeftEntity(), "longnumber", new QFilter("id", "=", deleteId).toArray());
            // Descendant ids are collected with the same longnumber "!" prefix rule used for
            // deletion.
            List<Long> subIds = QueryServiceHelper.query(getLeftEntity(), "id", new QFilter("longnumber", "like", groupObj.getString("longnumber") + "!%").toArray())
                    .stream().map(d -> d.getLong("id")).collect(Collectors.toList());
            // The in clause is added only when there are descendants, so a leaf group is checked
            // by equality alone.
            if (!subIds.isEmpty()) {
                roleFilter = roleFilter.or(new QFilter("group", "in", subIds));
            }
        }
        if (QueryServiceHelper.exists("epbs_dataperm_role", roleFilter.toArray())) {
            getView().showTipNotification(ResManager.loadKDString("\u8be5\u5206\u7ec4\u5df2\u7ed1\u5b9a\u89d2\u8272\u6570\u636e\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "BaseTreeWithGroupListPlugin_6", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        // Confirming triggers the left_delete branch of confirmCallBack, which performs the
        // deletion and rebuilds the tree.
        getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u786e\u8ba4\u5220\u9664\u9009\u4e2d\u7684\u6570\u636e\uff1f", "BaseTreeWithGroupListPlugin_7", "epm-epbs-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("left_delete", this));
    }

    /**
     * (非 Javadoc)
     *
     * @see kd.bos.form.control.events.ClickListener#click(java.util.EventObject)
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key. The buttons registered in registerListener are
        // routed here, and any other key is left to the base class.
        super.click(evt);
        //获取当前控件
        Control control = (Control) evt.getSource();
        //获取当前控件ID
        String key = control.getKey();

        switch (key) {
            case "searchbefore":
            case "searchnext":
                //点击左侧树节点搜索时，上一项、下一项功能
                TreeView tv = getView().getControl(TREEVIEWAP);
                // The control key tells leftSearchNext whether to move to the previous or the next
                // search match in the tree.
                leftSearchNext(tv, key);
                break;
            case "left_edit":
                leftEdit();
                break;
            case "left_new":
                leftNew();
                break;
            case "left_delete":
                leftDelete();
                break;
        }

    }

    /**
     * A left entity counts as hierarchical exactly when its metadata has a property named parent.
     * This decides the tree builder, the delete scope and whether sub-groups are included in the
     * right-side filter.
     */
    private boolean leftEntityIsTree() {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(getLeftEntity());
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (StringUtils.equals(name, "parent")) {
                //如果有parent字段
                return true;
            }
        }
        return false;
    }

    /**
     * 1.查询所有分组数据。
     * 2.按是否有parent字段选择树构建方式，构建成树形结构。
     * 3.在界面绘制左侧树，并触发当前节点点击。
     */
    private void initLeftTree() {
        // The current focus node id is captured before rebuilding, so the new tree can restore
        // focus to the same group instead of resetting the selection.
        TreeView tv = getView().getControl(TREEVIEWAP);
        //构建树形结构
        String focusNodeId = tv.getTreeState().getFocusNodeId();

        DynamicTreeContext context = new DynamicTreeContext(getLeftEntity());
        context.setFocusTreeId(focusNodeId);
        // For a flat group entity, only id, name and number are selected, and the no-parent
        // builder lays the groups out directly under the root. An entity with a parent field is
        // built as a nested tree.
        if (!leftEntityIsTree()) {
            //不是树型，只有id，name和number
            context.setSelectFields("id,name,number");
            NoParentDynamicTreeBuilder noParentDynamicTreeBuilder = new NoParentDynamicTreeBuilder(context);
            noParentDynamicTreeBuilder.buildTree(tv).nodeClick();
        } else {
            new SimpleDynamicTreeBuilder(context).buildTree(tv).nodeClick();
        }
    }

    /**
     * 获取左树，当前节点，更新右侧表。
     *
     * @param evt TreeNodeEvent
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        //刷新右边表
        initRightTree();

    }

    /**
     * 获取左树，当前选中节点
     *
     * @return treeId
     */
    protected Long getGroupId() {
        // The "#" id is treated as no selection and returns null. Any other node id string is
        // parsed as a long, so the root gives 0, and a non-numeric id would throw
        // NumberFormatException.
        TreeView tv = getView().getControl(TREEVIEWAP);
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        if (focusNode != null && !"#".equals(focusNode.get("id"))) {
            return Long.parseLong((String) focusNode.get("id"));
        }

        return null;
    }

    /**
     * 获取右表表格选中行
     *
     * @return
     */
    protected Long getRightSelectId() {
        // Returns the primary key of the first selected row only, or null when no row is selected.
        // The cast assumes the right entity's key is a Long.
        EntryGrid entryGrid = (EntryGrid) getView().getControl(RIGHT_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            return null;
        } else {
            return (Long) getModel().getEntryRowEntity(RIGHT_ENTITY, selectRows[0]).getPkValue();
        }
    }

    /**
     * 1.查询所有右表数据
     * 2.按parent字段将内容构建成树形结构
     * 3.在界面绘制
     */
    protected void initRightTree() {
        //获取树形结构
        String rightEntity = getRightEntity();
        // The grid's field edits decide which columns are queried and later written, so only
        // fields that exist both on the grid and on the entity appear in the table.
        List<FieldEdit> fieldEdits = getRightEntityColumns();
        Set<String> queryColumns = getRightEntityQueryColumns(rightEntity, fieldEdits);
        // id and parent are needed to link the rows. Because the cached QUERY_COLUMNS set is
        // returned directly, these adds go into the cache, which is harmless because they are
        // repeated every time.
        queryColumns.add("id");
        queryColumns.add("parent");//父ID
        // Ordering by createtime carries through both loops below, so sibling rows and root rows
        // appear in creation order.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(rightEntity,
                String.join(",", queryColumns),
                getFilters(),
                "createtime");

        // The first pass indexes every row by id, so parents can be looked up in the second pass
        // whatever order the rows arrive in.
        Map<Long, RowTreeNode> nodeMap = new HashMap<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> data = packageData(dynamicObject, queryColumns);
            long id = dynamicObject.getLong("id");
            long pid = dynamicObject.getLong("parent");
            nodeMap.put(id, new RowTreeNode(id, pid, data));
        }

        List<RowTreeNode> nodeList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long parentId = dynamicObject.getLong("parent");
            Long id = dynamicObject.getLong("id");
            RowTreeNode treeNode = nodeMap.get(id);

            // A row becomes a root when its parent is missing from the filtered result. For
            // example, rows 1 (parent 0), 2 (parent 1) and 3 (parent 9, which belongs to another
            // group) give roots 1 and 3, with 2 under 1.
            RowTreeNode parentNode = nodeMap.get(parentId);
            if (parentNode != null) {
                parentNode.addChild(treeNode);
            } else {
                nodeList.add(treeNode);
            }
        }
        //转换成平面前序列表
        List<RowTreeNode> listNode = new ArrayList<>(10);
        // Flattening the example above gives the order 1, 2, 3, so each child directly follows its
        // parent, as the tree grid expects.
        for (RowTreeNode dynamicObjectTreeNode : nodeList) {
            listNode(dynamicObjectTreeNode, listNode);
        }

        //清理旧数据
        getModel().deleteEntryData(RIGHT_ENTITY);
        //绘制树形结构
        Set<Integer> paramExpands = new HashSet<>(nodeList.size());
        createParamRow(listNode, paramExpands, fieldEdits);

        TreeEntryGrid pentryentity = getView().getControl(RIGHT_ENTITY);
        int[] expandArray = paramExpands.stream().mapToInt(Integer::intValue).toArray();
        pentryentity.expand(expandArray);

        // Pushes the rebuilt entry data to the client. Without this call, the deletions and new
        // rows made through the model would not be shown.
        getView().updateView(RIGHT_ENTITY);

    }

    /**
     * 根据左边树型选中的节点过滤
     * @return
     */
    private QFilter[] getFilters() {
        // A null group returns null filters, so the query then returns every right row. The root
        // group 0 uses the always-true 1 = 1 filter, which also returns every row.
        Long groupId = getGroupId();

        QFilter idFilter;
        if (groupId != null) {
            if (groupId == 0) {
                idFilter = new QFilter("1", "=", 1);
            } else {
                idFilter = new QFilter(getGroupField(), "=", groupId);
            }
            QFilter qFilter;
            // For a non-root group in a hierarchical entity, rows match when their group equals
            // the focused id, or when the group's longnumber starts with the focused group's
            // longnumber followed by "!". With a focused longnumber of 01, a row in group 01!03 is
            // included.
            if (leftEntityIsTree() && groupId != 0) {
                //获取长编码: the group's, and the rows of its sub-groups through the group field
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(getLeftEntity(), "longnumber", new QFilter("id", "=", groupId).toArray());
                qFilter = idFilter.or(new QFilter(getGroupField() + ".longnumber", "like", dynamicObject.getString("longnumber") + "!%"));
            } else {
                qFilter = idFilter;
            }

            return qFilter.toArray();
        }
        return null;
    }

    /**
     * Depth-first pre-order walk: each node is appended before its children, and children keep
     * their insertion order.
     */
    private void listNode(RowTreeNode node, List<RowTreeNode> nodeList) {
        nodeList.add(node);
        List<RowTreeNode> children = node.getChildren();
        for (RowTreeNode child : children) {
            listNode(child, nodeList);
        }
    }

    /**
     * 数据包装
     *
     * @param dynamicObject
     * @param queryColumns
     * @return
     */
    protected Map<String, Object> packageData(DynamicObject dynamicObject, Set<String> queryColumns) {
        // The parent value is stored under pid for the grid's tree link. Every query column,
        // including id and parent, is also stored under its own name, so the same map feeds both
        // the tree columns and the field writes.
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", dynamicObject.get("id"));
        data.put("pid", dynamicObject.get("parent"));

        for (String column : queryColumns) {
            data.put(column, dynamicObject.get(column));
        }
        return data;
    }

    private List<FieldEdit> getRightEntityColumns() {
        // Returns the field editors configured on the right grid. Their field keys are both the
        // query columns and the values written per row.
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getControl(RIGHT_ENTITY);
        return treeEntryGrid.getFieldEdits();
    }

    /**
     * Cache of the right entity's queryable grid columns. It is computed from the first right
     * entity seen and is not recomputed if right_entity changes later.
     */
    private Set<String> QUERY_COLUMNS = null;

    /**
     * 获取到表格对应实体字段
     *
     * @param rightEntity
     * @param fieldEdits
     * @return
     */
    private Set<String> getRightEntityQueryColumns(String rightEntity, List<FieldEdit> fieldEdits) {
        // Keeps only grid field keys that are real properties of the right entity, so grid-only
        // fields are never sent to the query.
        if (QUERY_COLUMNS == null) {
            QUERY_COLUMNS = new HashSet<>(fieldEdits.size());
            Set<String> columns = QUERY_COLUMNS;
            DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(rightEntity);
            List<String> properties = dataEntityType.getProperties()
                    .stream().map(e -> e.getName())
                    .collect(Collectors.toList());
            for (FieldEdit fieldEdit : fieldEdits) {
                String fieldKey = fieldEdit.getFieldKey();
                if (properties.contains(fieldKey)) {
                    columns.add(fieldKey);
                }
            }
        }
        return QUERY_COLUMNS;
    }

    /**
     * 按列表渲染右表格
     *
     * @param nodeList
     * @param expands
     */
    private void createParamRow(List<RowTreeNode> nodeList, Set<Integer> expands, List<FieldEdit> fieldEdits) {
        // batchCreateNewEntryRow creates all rows in one call, and rows[i] is the grid row for
        // nodeList[i], so the pre-order sequence is kept.
        if (nodeList.isEmpty()) {
            return;
        }

        IDataModel dataModel = getModel();
        int[] rows = getModel().batchCreateNewEntryRow(RIGHT_ENTITY, nodeList.size());
        for (int i = 0; i < nodeList.size(); i++) {
            RowTreeNode dynamicObjectTreeNode = nodeList.get(i);
            int row = rows[i];
            DynamicObject dynamicObject = getModel().getEntryRowEntity(RIGHT_ENTITY, row);
            Map<String, Object> rowData = dynamicObjectTreeNode.getData();
            // Setting id and pid on each row lets the tree grid nest rows under their parents.
            dynamicObject.set("id", rowData.get("id"));
            dynamicObject.set("pid", rowData.get("pid"));
            //将数据赋到表格上
            for (FieldEdit fieldEdit : fieldEdits) {
                String fieldKey = fieldEdit.getFieldKey();
                Object data = rowData.get(fieldKey);

                // Basedata fields are assigned through model.setValue with the row index, while
                // every other field is written straight onto the row entity.
                if (fieldEdit instanceof BasedataEdit) {
                    //基础资料值设值错位，使用model.setValue的方式赋值
                    dataModel.setValue(fieldKey, data, row);
                    continue;
                }

                dynamicObject.set(fieldKey, data);
            }

            List<RowTreeNode> children = dynamicObjectTreeNode.getChildren();
            if (!children.isEmpty()) {
                // Only rows with children are expanded, so leaf rows and the tree-building loops
                // stay unaffected.
                expands.add(row);
                //补充树标识是否有下级
                dynamicObject.set("isgroupnode", true);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only left-group dialogs rebuild the left tree. Returns from bar_new and bar_edit
        // refresh the right table.
        switch (actionId) {
            case "bar_new":
            case "bar_edit":
                initRightTree();
                break;
            case "left_new":
            case "left_edit":
            case "left_delete":
                initLeftTree();
                break;

        }

    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        cellClickEvent.getSource();
        String fieldKey = cellClickEvent.getFieldKey();
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        Object source = cellClickEvent.getSource();
        String fieldKey = cellClickEvent.getFieldKey();
    }

    /**
     * Only a click on the number column opens the row's record for editing; links in other columns
     * are ignored. The row's primary key is read from the grid model at the clicked index.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if ("number".equals(fieldName)) {
            Long pkValue = (Long) getModel().getEntryRowEntity("treeentryentity", rowIndex).getPkValue();
            rightEdit(pkValue);
        }
    }
}
