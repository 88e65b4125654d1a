/*
 * Backs a page that shows the current model's enum items as a left tree and the focused item's
 * enum values as a right tree grid. The focused item id is kept in the page cache under ITEM_ID. A
 * tree-node click stores that id and calls refreshRightEntity, which queries the values in dseq
 * order and lays them out depth-first through fillEnumValueEntity and expandNextEnum. Buttons and
 * toolbar items open modal add and edit forms whose close callbacks rebuild the tree and grid,
 * delete items or values after a Yes confirmation, swap dseq with a sibling to move a value, and
 * hand cut, paste, import and export to helper classes. Deletes and moves invalidate the item's
 * enum cache so later reads see the stored data.
 */
package kd.epm.epbs.formplugin.model.enumman;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.enummanaction.AbstractEnumAction;
import kd.epm.epbs.business.model.enummanaction.EnumCutAction;
import kd.epm.epbs.business.model.enummanaction.EnumPasteAction;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.EnumManDataTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.model.enummanexport.EnumExcelExportHelper;
import kd.epm.epbs.formplugin.model.enummanimpot.EnumImportBasePlugin;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * 枚举管理
 * </p>
 **/
public class EnumManagerListPlugin
        extends AbstractBaseListPlugin
        implements TreeNodeClickListener, LeftTreeSearch, HyperLinkClickListener, TreeNodeQueryListener {
    /**
     * Used only to record exceptions thrown while the operation logs for deleted values are
     * written on the thread pool.
     */
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(EnumManagerListPlugin.class);
    /**
     * Control key of the left tree that lists the enum items of the current model.
     */
    private static final String TREE_VIEW_AP = "treeviewap";
    /**
     * Key of the right tree grid and of the entry entity behind it, so it is used for both control
     * lookups and model row reads.
     */
    private static final String ENTRY_ENTITY = "treeentryentity";
    /**
     * 缓存枚举项id Key
     **/
    private final static String ITEM_ID = "enumitemId";
    //树形展示方式
    private static final String SHOW_TYPE = "showtype";

    /**
     * Wires the listeners this page depends on. Every action that follows reads the item id that
     * the tree-click listener writes into the page cache.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 添加枚举项点击事件
        TreeView tree = getView().getControl(TREE_VIEW_AP);
        IPageCache pageCache = getPageCache();
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeView.TreeState state = tree.getTreeState();
                if (state.getFocusNode() != null) {
                    // The focused node's id is the enum item primary key as text, set in
                    // initLeftTree from the queried row. Storing it makes it the current item for
                    // add, delete, edit, cut, paste, import and export.
                    String itemId = state.getFocusNode().get("id").toString();
                    pageCache.put(ITEM_ID, itemId);
                    // 点击后枚举成员列表刷新
                    refreshRightEntity(null);
                }
            }
        });
        // 添加枚举成员点击事件
        TreeEntryGrid grid = getControl(ENTRY_ENTITY);
        // Hyperlink clicks on grid rows reach hyperLinkClick, which checks permission and opens
        // the value editor.
        grid.addHyperClickListener(this);
        // Clicks on these controls reach click(). Only Button sources are handled there.
        addClickListeners(new String[]{"btnedit", "btndel", "btnadd", "barlist", "bartree"});
        // Toolbar item clicks reach itemClick, which dispatches on the item key.
        addItemClickListeners(new String[]{"operationtoor"});
    }

    /**
     * Only delegates to the base class and adds no listeners of its own.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model id of 0 means none was passed in, so a default model is chosen. Otherwise the
        // passed id is written into the model field before the tree is built.
        long modelId = getModelId();
        if (modelId == 0) {
            setDefaultModel();
        } else {
            getModel().setValue("model", modelId);
        }
        // 创建默认的成员树
        initLeftTree();
    }

    /**
     * 加载枚举项到树
     */
    private void initLeftTree() {
        // Convenience overload: when the current item turns out to be deleted, the grid refresh
        // shows a tip.
        initLeftTree(true);
    }

    /**
     * 加载枚举项到树
     *
     * @param showTipFlag 枚举项不存在时是否提示
     */
    private void initLeftTree(Boolean showTipFlag) {
        // 默认加载枚举项信息
        TreeView tree = getView().getControl(TREE_VIEW_AP);
        // Clearing first keeps nodes from being appended twice when the tree is rebuilt after a
        // form closes or the model changes.
        tree.deleteAllNodes();

        // Only items of the current model are listed, ordered by dseq, so the tree follows the
        // stored sequence.
        QFilter filter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection
                docs = QueryServiceHelper.query(getModelCache().getMetaDataEntity("epbs_enum_item"), "id,number,name",
                filter.toArray(), "dseq");
        // The display mode is cached by propertyChanged. "2" shows number and name, for example
        // "E01 Color". Any other value, including none, shows the name alone.
        String showType = getPageCache().get(SHOW_TYPE);
        TreeNode root = new TreeNode();
        root.setId("root");
        for (DynamicObject obj : docs) {
            TreeNode node = new TreeNode();
            node.setId(obj.getString("id"));
            if ("2".equals(showType)) {
                node.setText(obj.getString("number") + " " + obj.getString("name"));
            } else {
                node.setText(obj.getString("name"));
            }
            // The queried row is kept as node data. Only the node id is read back by the click
            // listener.
            node.setData(obj);
            root.addChild(node);
        }
        tree.addNode(root);
        tree.expand("root");
        // An empty selection list means no grid rows are reselected. The grid is rebuilt for
        // whatever item is still cached, and showTipFlag decides whether a deleted item raises a
        // tip.
        refreshRightEntity(new ArrayList<>(1), showTipFlag);

    }

    /**
     * Before opening the editor, checks the value-edit permission against the enum manager entity
     * for the current model and the app resolved from this form's app id. A failed check shows an
     * error and opens nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 枚举值修改权限校验
        EpbsModelCache modelCache = getModelCache();
        String appPkId = AppMetadataCache.getAppInfo(getView().getFormShowParameter().getAppId()).getId();
        boolean permission = ModelPermHelper.checkPermission(getModelId(), appPkId, modelCache.getMetaDataEntity("epbs_enum_manager"), "4715a0df000000ac");
        if (!permission) {
            getView().showErrorNotification(ResManager.loadKDString("无“枚举管理”的“枚举值修改”权限，请联系管理员。",
                    "EnumManagerListPlugin_23", "epm-epbs-formplugin"));
            return;
        }

        // 枚举值需要打开页面
        DynamicObject rowData = getModel().getEntryRowEntity(ENTRY_ENTITY, event.getRowIndex());

        // 打开枚举值编辑页面
        openEnumValue(rowData);

    }

    /**
     * 打开枚举值编辑页面
     */
    private void openEnumValue(DynamicObject rowData) {
        // 点击枚举成员一行数据，弹出页面
        String itemId = getPageCache().get(ITEM_ID);

        // pkId together with formId makes the helper build a show parameter that opens the stored
        // enum value record.
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("pkId", rowData.getString("id"));
        openParameter.put("formId", getModelCache().getMetaDataEntity("epbs_enum_val"));
        // "refreshEntry" is handled by closedCallBack, which rebuilds the tree and grid however
        // the editor closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "refreshEntry");
        FormShowParameter showParameter = BaseShowParameter.createFormShowParameter(openParameter);
        showParameter.setCloseCallBack(closeCallBack);

        showParameter.setCustomParam("enumvalueID", rowData.getString("id"));
        showParameter.setCustomParam("enumitemKey", itemId);
        Long pkId = rowData.getLong("id");
        // datatype and parent are read from storage rather than from the grid row, so a value
        // deleted in the meantime is caught before the form opens.
        DynamicObject enumValue = QueryServiceHelper.queryOne(getModelCache().getMetaDataEntity("epbs_enum_val"),
                "datatype,parent", new QFilter("id", "=", pkId).toArray());

        if(enumValue == null){
            getView().showTipNotification(ResManager.loadKDString("枚举值已经被删除，请刷新。",
                    "EnumManagerListPlugin_24", "epm-epbs-formplugin"));
            return;
        }
        // Only text-type values pass their parent id to the editor.
        if (isTxt(enumValue.getString("datatype"))) {
            showParameter.setCustomParam("parent", enumValue.getLong("parent"));
        }
        showParameter.setCaption(ResManager.loadKDString("枚举值-编辑",
                "EnumManagerListPlugin_0", "epm-epbs-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        getView().showForm(showParameter);
    }

    /**
     * 添加枚举值
     */
    private void addEnumValue() {
        // A new value needs a current item. An empty cache entry means no tree node has been
        // clicked, or the model was switched.
        String itemId = getPageCache().get(ITEM_ID);
        if (StringUtils.isEmpty(itemId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条枚举项。",
                    "EnumManagerListPlugin_1", "epm-epbs-formplugin"));
            return;
        }
        // 获得当前枚举项名称
        DynamicObject enumItem = QueryServiceHelper.queryOne(getModelCache().getMetaDataEntity("epbs_enum_item"),
                "name,datatype", new QFilter("id", "=", LongUtil.toLong(itemId)).toArray());
        // The item is re-read so that one deleted elsewhere is reported instead of opening a form
        // for it.
        if (enumItem == null) {
            getView().showTipNotification(ResManager.loadKDString("枚举项已经被删除，请刷新。",
                    "EnumManagerListPlugin_22", "epm-epbs-formplugin"));
            return;
        }
        String datatype = enumItem.getString("datatype");
        // For text-type items at most one value may be selected, and it becomes the parent of the
        // new value. With no selection the value is added at the top level. With two rows selected
        // a tip is shown and no form opens.
        if (isTxt(datatype)) {
            List<Long> selectMembers = getSelectMembers();
            if (selectMembers.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("不选择枚举值或只能选择一个枚举值。",
                        "EnumManagerListPlugin_8", "epm-epbs-formplugin"));
                return;
            }
        }
        BaseShowParameter parameter = new BaseShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this, "refreshEntry");
        parameter.setCloseCallBack(closeCallBack);
        parameter.setFormId(getMetaDataEntity(getView(), "epbs_enum_val"));

        // The item id, name and datatype are passed to the add form so it can bind the new value
        // without querying the item again.
        parameter.setCustomParam("enumitemKey", itemId);
        parameter.setCustomParam("enumitemname", enumItem.getString("name"));
        parameter.setCustomParam("datatype", enumItem.getString("datatype"));
        if (isTxt(enumItem.getString("datatype"))) {
            List<Long> selectMembers = getSelectMembers();
            // The single selected value is sent as the parent. The selection is read a second time
            // here, after the size check above.
            if (selectMembers.size() == 1) {
                parameter.setCustomParam("parent", selectMembers.get(0));
            }
        }
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCaption(ResManager.loadKDString("枚举值-新增",
                "EnumManagerListPlugin_2", "epm-epbs-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    /**
     * True only when the datatype code equals the TXT constant's index.
     */
    private static boolean isTxt(String datatype) {
        return EnumManDataTypeEnum.TXT.getOIndex().equals(datatype);
    }

    /**
     * Every child form closed with a callback from this page ends here, whatever its action id
     * ("refreshEntry", "research", "editresearch", "member_import"). ITEM_ID is kept, so the grid
     * shows the same item after the rebuild.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // 刷新
        TreeView tree = getView().getControl(TREE_VIEW_AP);
        tree.deleteAllNodes();
        // initLeftTree already refreshes the grid, with the deleted-item tip enabled. The extra
        // refresh below runs the same query again.
        initLeftTree();
        refreshRightEntity(null);
    }

    /**
     * Runs moveUpAndDown for every form operation routed through this plugin. Unless exactly one
     * value is selected, the operation is cancelled. For keys other than the two move keys, a
     * single selection passes without any data change.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String opName = operate.getOperateKey();
        if (!moveUpAndDown(opName)) {
            args.setCancel(true);
        }
    }

    /**
     * Dispatches toolbar items by key. Keys not listed fall through to the empty default.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "baritemsearch":
                // 重新加载枚举项
                initLeftTree(false);
                break;
            case "baritemadd":
                // 添加枚举值
                addEnumValue();
                break;
            case "baritemdel":
                // 删除枚举值
                List<Long> selectRows = getSelectMembers();
                String msg = checkEnums(selectRows);
                if (StringUtils.isNotEmpty(msg)) {
                    getView().showTipNotification(msg);
                    return;
                }
                // The ids are stored as JSON because the Yes/No answer arrives in a later request.
                // confirmCallBack reads them back under "deleteRows".
                getPageCache().put("deleteRows", SerializationUtils.toJsonString(selectRows));
                getView().showConfirm(ResManager.loadKDString("是否删除当前枚举值及其所有下级？",
                        "EnumManagerListPlugin_3", "epm-epbs-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteenumvalue"));
                break;
            case "enum_export":
                // 导出
                enumExport();
                break;
            case "enum_import":
                // 导入
                enumImport();
                break;
            case "enum_cut":
                // 剪切
                enumCut();
                break;
            case "enum_paste":
                // 粘贴
                enumPaste();
                break;
            // Both move keys share one handler, and the direction is chosen inside moveUpAndDown
            // from the key.
            case "moveentryup":
            case "moveentrydown":
                doMoveUpAndDown(key);
                break;
            default:
                break;
        }
    }

    /**
     * The selected ids are captured before the move so the refresh can reselect the moved row at
     * its new position. The refresh happens even when the move is refused.
     */
    private void doMoveUpAndDown(String key) {
        List<Long> selectIds = getSelectIds();
        moveUpAndDown(key);
        refreshRightEntity(selectIds);
    }

    /**
     * Maps the selected grid rows to value ids and skips rows with no entity. Unlike
     * getSelectMembers, it does not first check whether the entry holds any data.
     */
    @NotNull
    private List<Long> getSelectIds() {
        TreeEntryGrid treeEntity = (TreeEntryGrid) getControl(ENTRY_ENTITY);
        int[] _selectRows = treeEntity.getSelectRows();
        List<Long> selectIds = new ArrayList<>(10);
        for (int selectRow : _selectRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, selectRow);
            if (entryRowEntity != null) {
                selectIds.add(entryRowEntity.getLong("id"));
            }
        }
        return selectIds;
    }

    /**
     * Empty hook. Nothing in this class calls it.
     */
    protected void btnEnable(String itemKey) {

    }

    /**
     * Returns an empty string when the delete may proceed, otherwise the message to show. Only the
     * first selected id is checked for existence.
     */
    private String checkEnums(List<Long> selectRows) {
        String msg = "";

        if (selectRows.size() == 0) {
            msg = ResManager.loadKDString("请选择要删除的枚举值。",
                    "EnumManagerListPlugin_6", "epm-epbs-formplugin");
            return msg;
        }

        // 校验枚举值是否存在
        QFilter qf = new QFilter("id", "=", selectRows.get(0));

        DynamicObject ev = QueryServiceHelper.queryOne(getModelCache().getMetaDataEntity("epbs_enum_val"),
                "id,enumitemid", qf.toArray());
        if (ev == null) {
            msg = ResManager.loadKDString("要删除的枚举值不存在。",
                    "EnumManagerListPlugin_7", "epm-epbs-formplugin");
            return msg;
        }
        return msg;
    }

    /**
     * 获取列表选择的枚举成员
     */
    private List<Long> getSelectMembers() {
        // Returns the ids of selected rows that have an entity. An empty list comes back when
        // nothing is selected or the entry data's end index is 0. Example: selected rows [0, 2]
        // where row 2 has no entity yields only the id of row 0.
        IDataModel model = this.getModel();
        TreeEntryGrid control = (TreeEntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0 || control.getEntryData().getEndIndex() == 0) {
            return new ArrayList<>(10);
        }
        // 过滤为空的
        return Arrays.stream(selectRows)
                .filter(f -> model.getEntryRowEntity(ENTRY_ENTITY, f) != null)
                .mapToLong(index ->
                        model.getEntryRowEntity(ENTRY_ENTITY, index).getLong("id")
                )
                .boxed()
                .collect(Collectors.toList());
    }

    /**
     * Handles the item buttons and the "bartree" button. The model cache is loaded first, so any
     * exception it throws is shown as an error and handling stops.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // 确保模型编码在缓存中
        try {
            getModelCache();
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
            return;
        }
        Object source = evt.getSource();
        if (!(source instanceof Button)) {
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        if ("btnadd".equals(key)) {
            // Opens the new-item form, passing the dimension id received by this form and the
            // model id. Its "research" callback rebuilds the tree through closedCallBack.
            BaseShowParameter showParameter = new BaseShowParameter();
            // 添加节点
            showParameter.setFormId(getMetaDataEntity(getView(), "epbs_enum_item"));
            showParameter.setCustomParam("dimensionID", getView().getFormShowParameter().getCustomParams().get("dimensionID"));
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("枚举项-新增",
                    "EnumManagerListPlugin_9", "epm-epbs-formplugin"));
            CloseCallBack closeCallBack = new CloseCallBack(this, "research");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else if ("btndel".equals(key)) {
            // An item id of 0 is treated as no item selected. A real id leads to a Yes/No
            // confirmation handled as "deleteenumitem".
            if (getItemId() == 0L) {
                getView().showTipNotification(ResManager.loadKDString("请选择要删除的枚举项。",
                        "EnumManagerListPlugin_10", "epm-epbs-formplugin"));
                return;
            }
            getView().showConfirm(ResManager.loadKDString("是否删除枚举项？",
                    "EnumManagerListPlugin_20", "epm-epbs-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteenumitem"));
        } else if ("btnedit".equals(key)) {
            // 编辑枚举项
            String enumItemId = getPageCache().get(ITEM_ID);
            // An empty or "0" cached id means no item to edit.
            if (StringUtils.isEmpty(enumItemId) || "0".equals(enumItemId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择要修改的枚举项。",
                        "EnumManagerListPlugin_13", "epm-epbs-formplugin"));
                return;
            }
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("pkId", enumItemId);
            openParameter.put("formId", getMetaDataEntity(getView(), "epbs_enum_item"));
            FormShowParameter showParameter = BaseShowParameter.createFormShowParameter(openParameter);
            // "editresearch" goes to closedCallBack like every other child form, so renamed items
            // appear after the tree is rebuilt.
            CloseCallBack closeCallBack = new CloseCallBack(this, "editresearch");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.setCustomParam("enumitemKeyID", enumItemId);
            showParameter.setCustomParam("dimensionID", getView().getFormShowParameter().getCustomParams().get("dimensionID"));
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("枚举项-编辑",
                    "EnumManagerListPlugin_14", "epm-epbs-formplugin"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
        // Separate from the chain above. It refreshes only the grid for the current item.
        if ("bartree".equals(key)) {
            refreshRightEntity(null);
        }

    }

    /**
     * Converts the cached item text to a long. Callers treat 0 as no selection.
     */
    @NotNull
    private Long getItemId() {
        return LongUtil.toLong(getPageCache().get(ITEM_ID));
    }

    /**
     * Reacts to two fields: the display mode, which needs a tree rebuild, and the model, which
     * also drops the current item.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 监听模型切换事件，触发后 需刷新树和成员列表。
        String propertyName = e.getProperty().getName();
        if (SHOW_TYPE.equals(propertyName)) {
            // Cached as text because initLeftTree compares it with "2".
            String showType = getModel().getValue(SHOW_TYPE).toString();
            getPageCache().put(SHOW_TYPE, showType);
            // 重新加载枚举项
            initLeftTree();
        } else if ("model".equals(propertyName)) {
            // Only a non-null new model resets the page. ITEM_ID is removed first so that no item
            // from the previous model drives the grid refresh.
            if (e.getChangeSet()[0].getNewValue() != null) {
                getPageCache().remove(ITEM_ID);
                // 清空树 重新加载
                initLeftTree();
                refreshRightEntity(null);
                // A fresh node with the root's id is focused so the tree's focus moves to the root
                // instead of a node from the previous model.
                TreeNode root = new TreeNode();
                root.setId("root");
                TreeView tree = getView().getControl(TREE_VIEW_AP);
                tree.focusNode(root);
            }
        }

    }

    /**
     * Handles both delete confirmations. Any answer other than Yes does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        // 删除枚举项
        if ("deleteenumitem".equals(callBackId)) {
            // 删除枚举项
            long enumItemId = getItemId();
            // The item is deleted through the entity's "delete" operation rather than a direct
            // delete, and the result is checked before any page state changes.
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                    getModelCache().getMetaDataEntity("epbs_enum_item"), new Object[]{enumItemId}, OperateOption.create());
            if (operationResult.isSuccess()) {
                // On success the cached item is dropped and its enum cache invalidated before the
                // tree is rebuilt, so the grid ends up empty instead of showing the deleted item's
                // values.
                getPageCache().remove(ITEM_ID);
                EpbsEnumCacheHelper.invalidate(enumItemId);
                initLeftTree();
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "EnumManagerListPlugin_25", "epm-epbs-formplugin"));
            } else {
                getView().showOperationResult(operationResult);
            }
            return;
        }
        // 删除枚举值
        if ("deleteenumvalue".equals(callBackId)) {
            // The ids stored in itemClick before the confirmation was shown.
            Long[] deleteRows = SerializationUtils.fromJsonString(getPageCache().get("deleteRows"), Long[].class);
            List<Long> delIds = new ArrayList<>(32);
            List<String> numbers = new ArrayList<>(32);
            List<Long> parentIds = new ArrayList<>(32);
            for (Long deleteRow : deleteRows) {
                // For each selected id, the cached value tree of the current item returns that
                // value plus all its descendants. Their ids are deleted, their numbers are logged,
                // and their parents' ids are kept for the leaf update. Example: deleting A whose
                // child is B gives ids [A, B] and parent ids [parent of A if any, A].
                List<EnumValueBean> allChildIncludeSelf = EpbsEnumCacheHelper.get(getModelId(), getItemId()).getAllChildIncludeSelf(deleteRow);
                // 待删除id集合
                delIds.addAll(allChildIncludeSelf.stream().map(BaseBean::getId).collect(Collectors.toList()));
                numbers.addAll(allChildIncludeSelf.stream().map(BaseBean::getNumber).collect(Collectors.toList()));
                //父id
                parentIds.addAll(allChildIncludeSelf.stream().filter(q -> q.getParent() != null).map(q -> q.getParent().getId()).collect(Collectors.toList()));
            }

            // 新启事务执行删除
            IDataEntityType entityType = EntityMetadataCache.getDataEntityType(getModelCache().getMetaDataEntity("epbs_enum_val"));
            // Runs the delete and the leaf-flag update in a new transaction, so they commit
            // together, separately from any surrounding transaction.
            TXUtils.requiresNew("deleteenumvalue", k -> {
                // 删除节点
                DeleteServiceHelper.delete(entityType, delIds.toArray());
                String entityName = getModelCache().getMetaDataEntity("epbs_enum_val");
                String tbName = MetadataServiceHelper.getDataEntityType(entityName).getAlias();
                if (!parentIds.isEmpty()) {
                    //更新父结点isleaf字段
                    String parentIdStr = parentIds.stream().map(o -> o + "").collect(Collectors.joining(","));
                    // Sets fisleaf to '1' on each collected parent that no row still references as
                    // fparentid. Example: parent 10 whose only child was deleted becomes a leaf,
                    // while a parent with a remaining child keeps its flag. The inner select is
                    // wrapped in derived table T so the updated table is not read directly in its
                    // own subquery.
                    String sql = "update " + tbName + " set fisleaf = '1' where fid in (" + parentIdStr + ") and fid not in (select T.fparentid from (select fparentid from " + tbName + " where fparentid in ( " + parentIdStr + " )) T)";
                    DB.execute(getModelCache().getAppDBRoute(), sql);
                }
            });
            // 操作日志
            String appNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
            // One log entry is written per deleted number, descendants included, on a pool thread.
            // A failure there is only logged and does not change the success message.
            EpbsThreadPools.commonExecute(() -> {
                try {
                    for (String number : numbers) {
                        OperationLogUtil.writeLog(
                                appNum,
                                getView().getEntityId(),
                                OperationTypeEnum.DELETE,
                                OperationMsgUtil.getSaveSucTipWithNumber(number));
                    }
                } catch (Exception e) {
                    logger.error("confirmCallBack-error [ex]" + e);
                }
            });

            // Invalidated after the transaction so the following grid refresh and later deletes
            // read the new tree.
            EpbsEnumCacheHelper.invalidate(getItemId());
            getView().showSuccessNotification(ResManager.loadKDString("枚举值删除成功。",
                    "EnumManagerListPlugin_16", "epm-epbs-formplugin"));
            // 重新刷新列表
            refreshRightEntity(null);
        }

    }

    /**
     * 枚举成员-向上移动，向下移动
     */
    private boolean moveUpAndDown(String opName) {
        // Exactly one value must be selected. Zero or several values show a tip and return false,
        // which cancels the operation when called from beforeDoOperation.
        List<Long> selectRows = getSelectMembers();
        if (CollectionUtils.isEmpty(selectRows) || selectRows.size() > 1) {

            getView().showTipNotification(ResManager.loadKDString("请选择一条枚举值。",
                    "EnumManagerListPlugin_17", "epm-epbs-formplugin"));
            return false;
        }

        // The full record is loaded because it is saved back with its new dseq.
        DynamicObject currentDy = BusinessDataServiceHelper.loadSingle(selectRows.get(0),
                getModelCache().getMetaDataEntity("epbs_enum_val"));
        // Siblings are limited to the current item, so values of other items sharing the model
        // never take part in a swap.
        long enumItemId = getItemId();
        // 获取当前行的序号
        int seq = currentDy.getInt("dseq");
        QFilter upFilter = new QFilter("dseq", "<", seq);
        QFilter downFilter = new QFilter("dseq", ">", seq);

        // Siblings are values of the same model, with the same parent and the same enum item,
        // excluding the value itself.
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("parent", "=", currentDy.getLong("parent.id")));
        filter.and(new QFilter("id", "!=", currentDy.getLong("id")));
        filter.and(new QFilter("enumitemid", "=", enumItemId));
        if ("moveentryup".equals(opName)) {
            // The nearest sibling above is the one with the largest dseq below the current
            // value's, so only one row is fetched.
            DynamicObjectCollection
                    docs = QueryServiceHelper.query(getModelCache().getMetaDataEntity("epbs_enum_val"), "id,dseq",
                    new QFilter[]{filter, upFilter}, "dseq desc", 1);
            if (docs == null || docs.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。",
                        "EnumManagerListPlugin_18", "epm-epbs-formplugin"));
                return false;
            }
            // 获取向上一行的数据
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"),
                    getModelCache().getMetaDataEntity("epbs_enum_val"));
            // 向上移动
            int lastSeq = changeDy.getInt("dseq");
            // Swaps the two dseq values. Example: current 5 and sibling above 3 become 3 and 5.
            currentDy.set("dseq", lastSeq == seq ? (lastSeq - 1) : lastSeq);
            changeDy.set("dseq", seq);
            // 保存
            SaveServiceHelper.update(new DynamicObject[]{currentDy, changeDy});
            EpbsEnumCacheHelper.invalidate(enumItemId);

        } else if ("moveentrydown".equals(opName)) {
            // The nearest sibling below is the one with the smallest dseq above the current
            // value's.
            DynamicObjectCollection
                    docs = QueryServiceHelper.query(getModelCache().getMetaDataEntity("epbs_enum_val"), "id,dseq",
                    new QFilter[]{filter, downFilter}, "dseq", 1);
            if (docs == null || docs.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。",
                        "EnumManagerListPlugin_19", "epm-epbs-formplugin"));
                return false;
            }

            // 获取向下一行的数据
            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"),
                    getModelCache().getMetaDataEntity("epbs_enum_val"));
            // 向下移动
            int nextSeq = changeDy.getInt("dseq");
            // Example: current 5 and sibling below 8 become 8 and 5.
            currentDy.set("dseq", nextSeq == seq ? (nextSeq + 1) : nextSeq);
            changeDy.set("dseq", seq);
            // 保存
            SaveServiceHelper.update(new DynamicObject[]{currentDy, changeDy});
            EpbsEnumCacheHelper.invalidate(enumItemId);
        }
        // Also reached for any other operation key when one value is selected, with no data
        // changed.
        return true;
    }

    /**
     * 刷新枚举成员表
     */
    private void refreshRightEntity(List<Long> selectList) {
        // Convenience overload that shows a tip when the current item has been deleted.
        refreshRightEntity(selectList, true);
    }

    /**
     * 刷新枚举成员表
     */
    private void refreshRightEntity(List<Long> selectList, Boolean showTipsFlag) {
        // With no current item, the grid is cleared and nothing is queried.
        long itemId = getItemId();
        if (itemId == 0) {
            getModel().deleteEntryData(ENTRY_ENTITY);
            return;
        }
        // 获取当前选择的枚举项
        QFilter filter2 = new QFilter("id", "=", itemId);
        // The item is re-read so that one deleted elsewhere clears the grid. Its name fills the
        // item column of every row.
        DynamicObject docs2 = QueryServiceHelper.queryOne(
                getModelCache().getMetaDataEntity("epbs_enum_item"),
                "id,number,name", filter2.toArray());
        if (docs2 == null) {
            getModel().deleteEntryData(ENTRY_ENTITY);
            if (showTipsFlag) {
                getView().showTipNotification(ResManager.loadKDString("枚举项已经被删除，请刷新。",
                        "EnumManagerListPlugin_22", "epm-epbs-formplugin"));
            }
            return;
        }
        String itemName = docs2.getString("name");

        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("enumitemid", "=", itemId));

        // All values of the item are fetched in dseq order. The parent's number comes back as
        // "pnumber", which expandNextEnum puts in the parent column.
        DynamicObjectCollection
                docs = QueryServiceHelper.query(getModelCache().getMetaDataEntity("epbs_enum_val"),
                "id,number,name,parent,parent.number as pnumber,datatype,enumitemid,dseq,isleaf,enable,modifier.name,modifytime", filter.toArray(),
                "dseq");
        // Old rows are removed before the empty check, so an item with no values shows an empty
        // grid.
        getModel().deleteEntryData(ENTRY_ENTITY);
        if (docs.isEmpty()) {
            return;
        }
        if (docs != null && docs.size() > 0) {
            fillEnumValueEntity(getModel(), docs, itemName);
            // The view is refreshed before the rows are expanded and the grid made read-only.
            // Edits happen only in the modal forms.
            getView().updateView();
            TreeEntryGrid treeEntry = this.getControl(ENTRY_ENTITY);
            treeEntry.setCollapse(false);
            getView().setEnable(false, ENTRY_ENTITY);
            // Maps the remembered ids to their new row indexes by scanning the rebuilt entry, then
            // selects those rows with focus on the first. This is how a moved value stays
            // selected.
            if (CollectionUtils.isNotEmpty(selectList)) {
                DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
                List<Integer> rowIndexList = new ArrayList<>(selectList.size());
                for (int i = 0; i < entryEntity.size(); i++) {
                    long id = entryEntity.get(i).getLong("id");
                    if (selectList.contains(id)) {
                        rowIndexList.add(i);
                    }
                }
                treeEntry.selectRows(rowIndexList.stream().mapToInt(Integer::intValue).toArray(), 0);
            }
        }

    }

    /**
     * 填充枚举值实体数据
     *
     * @param model    数据模型实例对象
     * @param members  枚举值集合
     * @param itemName 枚举项名称
     */
    public static void fillEnumValueEntity(IDataModel model, DynamicObjectCollection members, String itemName) {
        // Creates members.size() + 1 rows. Row 0 is a scratch root with id -1, top-level values
        // (parent 0) are re-parented to -1 so the recursion starts from that root, and row 0 is
        // removed at the end. Example: A (top, dseq 1), B (child of A), C (top, dseq 2) give rows
        // A, B, C. The re-parenting changes the passed query rows.
        model.getDataEntity(true);
        model.batchCreateNewEntryRow(ENTRY_ENTITY, members.size() + 1);

        // 建立父子关系Map
        Map<Long, TreeSet<DynamicObject>> parentChild = new LinkedHashMap<>(16);
        // 建立sequence 排序
        Comparator<DynamicObject> comparator = getSeqComparator();
        // Children are kept sorted by dseq, then by id, so each level is laid out in sequence
        // order whatever order the query returned.
        TreeSet<DynamicObject> roots = new TreeSet<>(comparator);
        parentChild.put(-1L, roots);
        members.forEach(m -> {
            // A parent of 0 marks a top-level value. Any other parent groups the value under that
            // parent's id.
            long parent = m.getLong("parent");
            if (parent == 0) {
                roots.add(m);
                m.set("parent", -1L);
            } else {
                TreeSet<DynamicObject> treeSet = parentChild.get(parent);
                if (treeSet != null) {
                    treeSet.add(m);
                } else {
                    parentChild.computeIfAbsent(parent, k -> new TreeSet<>(comparator)).add(m);
                }
            }
        });
        // 递归填充
        DynamicObject root = model.getEntryRowEntity(ENTRY_ENTITY, 0);
        // The scratch root's id -1 is the key of the top-level group, so expandNextEnum finds the
        // roots through it.
        root.set("id", -1L);
        expandNextEnum(model, root, 0, parentChild, itemName);
        model.getEntryEntity(ENTRY_ENTITY).remove(0);
    }

    /**
     * 递归地展开枚举值
     *
     * @param model       数据模型实例对象
     * @param parent      父成员节点
     * @param row         模型的行索引，即上一行的行号
     * @param parentChild 枚举值父子关系
     * @param itemName    枚举项名称
     * @return 填充最后一个子成员的行索引
     */
    public static int expandNextEnum(IDataModel model, DynamicObject parent, int row, Map<Long, TreeSet<DynamicObject>> parentChild, String itemName) {
        // Fills rows depth-first: each child takes the next row, and its whole subtree follows
        // before its next sibling. row is the last row filled, and the return value is the last
        // row this subtree used. Example: root at 0 puts A at 1 and its child B at 2, returns 2,
        // and C follows at 3.
        if (parentChild.containsKey(parent.getLong("id"))) {
            TreeSet<DynamicObject> childrenMap = parentChild.get(parent.getLong("id"));
            for (DynamicObject child : childrenMap) {
                row++;
                DynamicObject rowObj = model.getEntryRowEntity(ENTRY_ENTITY, row);
                rowObj.set("id", child.getLong("id"));
                // pid links the row to its parent's id so the tree grid nests it. Top-level rows
                // get -1, which stops referring to any row once row 0 is removed.
                rowObj.set("pid", parent.getLong("id"));
                rowObj.set("number", child.getString("number"));
                rowObj.set("name", child.getString("name"));
                rowObj.set("parent", child.getString("pnumber"));
                rowObj.set("enumitem", itemName);
                rowObj.set("datatypes", child.getString("datatype"));
                // Rows not stored as leaves are shown as group nodes.
                rowObj.set("isgroupnode", !child.getBoolean("isleaf"));
                rowObj.set("dseq", child.getInt("dseq"));
                rowObj.set("entryid", child.getLong("id"));
                rowObj.set("enable", child.getString("enable"));
                rowObj.set("modifiername", child.getString("modifier.name"));
                rowObj.set("modifytime", child.get("modifytime"));
                row = expandNextEnum(model, child, row, parentChild, itemName);
            }
        }
        return row;
    }

    /**
     * Orders by dseq ascending and breaks ties by id, so two values with the same dseq are both
     * kept in the TreeSet. Example: dseq 2 against 5 gives -3, and equal dseq with ids 7 and 9
     * puts 7 first.
     */
    public static Comparator<DynamicObject> getSeqComparator() {
        Comparator<DynamicObject> comparator = (o1, o2) -> {
            int seq = o1.getInt("dseq") - o2.getInt("dseq");
            if (seq == 0) {
                Long id1 = o1.getLong("id");
                Long id2 = o2.getLong("id");
                return id1.compareTo(id2);
            } else {
                return seq;
            }
        };
        return comparator;
    }

    /**
     * Empty because initLeftTree adds every item node up front, leaving nothing to load when a
     * node is expanded.
     */
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }


    /**
     * 枚举成员-剪切
     */
    private void enumCut() {
        // Cutting needs a current item. EnumCutAction receives the item and the selected value ids
        // and does all the work. The grid is not refreshed here.
        String itemId = getPageCache().get(ITEM_ID);
        if (StringUtils.isEmpty(itemId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条枚举项。",
                    "EnumManagerListPlugin_1", "epm-epbs-formplugin"));
            return;
        }
        List<Long> selectIds = getSelectIds();
        AbstractEnumAction memberAction = new EnumCutAction(getView(), getModelId(), LongUtil.toLong(itemId), selectIds);
        memberAction.doAction();
    }

    /**
     * 枚举成员-粘贴
     */
    private void enumPaste() {
        // Pasting needs a current item. The grid is refreshed afterwards so values moved by
        // EnumPasteAction appear in their new place.
        String itemId = getPageCache().get(ITEM_ID);
        if (StringUtils.isEmpty(itemId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条枚举项。",
                    "EnumManagerListPlugin_1", "epm-epbs-formplugin"));
            return;
        }
        List<Long> selectIds = getSelectIds();

        AbstractEnumAction memberAction = new EnumPasteAction(getView(), getModelId(), LongUtil.toLong(itemId), selectIds);
        memberAction.doAction();

        refreshRightEntity(null);
    }

    /**
     * 枚举成员-导入
     */
    private void enumImport() {

        // Import needs a current item that still exists. The import form gets the model and item
        // ids as custom parameters.
        String itemId = getPageCache().get(ITEM_ID);
        if (StringUtils.isEmpty(itemId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条枚举项。",
                    "EnumManagerListPlugin_1", "epm-epbs-formplugin"));
            return;
        }
        // 枚举项已经被删除
        if (checkItem(itemId)) {
            return;
        }

        // 导入数据
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(getMetaDataEntity(getView(), "epbs_import"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCustomParam("itemId", itemId);
        showParameter.setCaption(ResManager.loadKDString("枚举值导入",
                "EnumManagerListPlugin_21", "epm-epbs-formplugin"));

        // 设置导入表单配置
        FormConfig formConfig = FormMetadataCache
                .getFormConfig(getMetaDataEntity(getView(), "epbs_import"));
        // The import form's config is read from the form metadata cache so the form opens with its
        // registered layout.
        showParameter.setFormConfig(formConfig);
        // 自定义控件插件
        String pluginClassName = EnumImportBasePlugin.class.getName();
        if (StringUtils.isNotEmpty(pluginClassName)) {
            // EnumImportBasePlugin is attached to the opened form. The "member_import" close
            // callback reaches closedCallBack, which rebuilds the tree and grid after an import.
            showParameter.addCustPlugin(pluginClassName);
            CloseCallBack callBack = new CloseCallBack(this.getPlugin(), "member_import");
            showParameter.setCloseCallBack(callBack);
            getView().showForm(showParameter);
        }
    }

    /**
     * 枚举成员-导出
     */
    private void enumExport() {
        // Export needs a current item that still exists. The selected value ids are passed to the
        // export helper along with the model and item ids.
        String itemId = getPageCache().get(ITEM_ID);
        if (StringUtils.isEmpty(itemId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条枚举项。",
                    "EnumManagerListPlugin_1", "epm-epbs-formplugin"));
            return;
        }
        // 枚举项已经被删除
        if (checkItem(itemId)) {
            return;
        }
        List<Long> selectIds = getSelectIds();
        // 导出
        EnumExcelExportHelper.downExcel(getView(), getModelId(), LongUtil.toLong(itemId), selectIds);
    }

    /**
     * 检查枚举项是否被删除
     *
     * @param itemId 枚举项id
     * @return 已被删除时返回true
     */
    private boolean checkItem(String itemId) {
        // 获得当前枚举项
        DynamicObject enumItem = QueryServiceHelper.queryOne(
                getModelCache().getMetaDataEntity("epbs_enum_item"),
                "name,datatype",
                new QFilter("id", "=", LongUtil.toLong(itemId)).toArray());
        // Reports a missing item with a tip and returns true, so callers stop. The name and
        // datatype columns fetched are not used.
        if (enumItem == null) {
            getView().showTipNotification(ResManager.loadKDString("枚举项已经被删除，请刷新。",
                    "EnumManagerListPlugin_22", "epm-epbs-formplugin"));
            return true;
        }
        return false;
    }
}
