/*
 * Lets the user pick field properties from a tree into the "ftargetprops" grid and hands the
 * chosen names back to the parent form. The tree is built from entity metadata when an
 * entityNumber custom parameter is present, otherwise from a table name and field map. Callers
 * open the form with openF7 or openEpdmDataModel. afterCreateNewData pre-checks the nodes named in
 * "value", lists them in the grid and caches the serialized tree and checked ids. Later tree
 * events read that cache instead of rebuilding the tree. Check and click events, the remove button
 * and row double-clicks keep grid rows and tree checks in step, and lockValues nodes can't be
 * removed.
 */
package kd.epm.epbs.formplugin.bd.manage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.control.EpbsControlUtils;

public class ManageRefPropsPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener, TreeNodeClickListener {
    private static final String F_TARGET_PROPS = "ftargetprops";//分录
    private static final String FIELD_TREE = "fieldtree";//源字段树
    /**
     * Page-cache key for the JSON list of checked node ids as of the last change; treeNodeCheck
     * diffs the tree's current checks against it.
     */
    private static final String CHECK_NODES = "checkNodes";//勾选的节点ID
    private static final String FTNAME = "ftname";
    private static final String FTDISPLAYNAME = "ftdisplayname";
    private static final String BTNOK = "btnok";
    private static final String BTNREMOVE = "btnremove";
    protected static final String SEARCH = "searchap";

    @Override
    public void initialize() {
        this.addClickListeners(new String[]{BTNOK, BTNREMOVE});
        EntryGrid grid = this.getControl(F_TARGET_PROPS);
        grid.addRowClickListener(this);

        TreeView fieldtree = (TreeView) this.getView().getControl(FIELD_TREE);
        fieldtree.addTreeNodeCheckListener(this);
        fieldtree.addTreeNodeClickListener(this);
        EpbsControlUtils.addTreeSearchListener(this.getView(),FIELD_TREE, SEARCH);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
        TreeNode root;
        // A non-empty entityNumber selects the metadata tree; otherwise tableName and fieldMap
        // must be supplied.
        if(StringUtils.isNotEmpty(entityNumber)){
            root = this.initByEntityNumber(entityNumber);
        }else {
            root = this.initByTable();
        }
        // A root without children leaves the tree empty and the grid untouched.
        if (root.getChildren() != null) {
            List<TreeNode> childrenId = new ArrayList<>(root.getChildren().size());
            childrenId.addAll(root.getChildren());
            // Each top-level child gets the root's id as its parent id before the root is added to
            // the tree.
            for (TreeNode node : childrenId) {
                node.setParentid(root.getId());
            }
            TreeView tree = (TreeView) this.getView().getControl(FIELD_TREE);
            tree.addNode(root);
            tree.setMulti(isMulti());
            Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
            // A missing or blank value becomes an empty list, so no node starts checked; any other
            // value is cast to a list of strings.
            if(value == null || StringUtils.isBlank(value)){
                value = new ArrayList<>();
            }
            List<String> refProps = (List<String>)value;
            List<String> checkNodeIds = Lists.newArrayListWithExpectedSize(refProps.size());
            List<TreeNode> checkNodes = Lists.newArrayListWithExpectedSize(refProps.size());

            for (String nodeId : refProps) {
                // Null ids, and ids not found in the tree, are neither checked nor listed.
                TreeNode checkNode = nodeId == null ? null : root.getTreeNode(nodeId, 16);
                if(checkNode != null) {
                    checkNodeIds.add(nodeId);
                    checkNodes.add(checkNode);
                }

            }

            tree.checkNodes(checkNodes);
            // treeNodeClick and treeNodeCheck later deserialize these two entries, so both must be
            // cached before any tree event arrives.
            this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
            this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));
            IDataModel model = this.getModel();

            model.deleteEntryData(F_TARGET_PROPS);

            // Rows follow the order of value, one per id found; a repeated id yields repeated
            // rows.
            for (String name : refProps) {
                TreeNode child = root.getTreeNode(name, 16);
                if( child != null) {
	                int rowindex = model.createNewEntryRow("ftargetprops");
	                model.setValue("ftname", child.getId(), rowindex);
	                model.setValue("ftdisplayname", child.getText(), rowindex);
                }
            }
            // Only the first level under the root is expanded.
            List<TreeNode> children = root.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    tree.expand(child.getId());
                }
            }
            this.defaultLockNodes(root);

        }
    }

    private boolean isMulti(){
        Object multi = this.getView().getFormShowParameter().getCustomParam("multi");
        if(multi == null){
            // Multi-select is the default when no "multi" parameter was passed; otherwise the
            // value is handed to D.x.
            return true;
        }else{
            return D.x(multi);
        }
    }

    protected TreeNode initByEntityNumber(String entityNumber) {
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(entityNumber);
        //允许选择子实体属性
        option.setIncludeChildEntity(true);
        //允许引用基础资料
        option.setIncludeBDPropPK(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The built tree is also registered on the tree control through
        // AbstractTreeBuilder.cacheNode, as initByTable does.
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, option);
        AbstractTreeBuilder.cacheNode((TreeView) this.getView().getControl(FIELD_TREE), root);
        return root;
    }

    protected TreeNode initByTable() {
        String tableName = (String)  getView().getFormShowParameter().getCustomParam("tableName");
        Map<String, String> fieldMap = (Map<String, String>) getView().getFormShowParameter().getCustomParam("fieldMap");
        // Builds a two-level tree: a root whose id and text are tableName, and one child per
        // fieldMap entry with the key as id and the value as text, e.g. tableName "t" and
        // {"a"→"A"} give root "t" with child "a" shown as "A".
        TreeNode root = new TreeNode("",tableName, tableName);
        fieldMap.forEach((fieldName,value)->{
            TreeNode child = new TreeNode(tableName, fieldName, value);
            root.addChild(child);
        });

        AbstractTreeBuilder.cacheNode((TreeView) this.getView().getControl(FIELD_TREE), root);
        return root;
    }


    private void defaultLockNodes(TreeNode root) {
        Object lockValues = this.getView().getFormShowParameter().getCustomParams().get("lockValues");
        if(lockValues == null || StringUtils.isBlank(lockValues)){
            lockValues = new ArrayList<>();
        }
        List<String> lockNodeNumber =  this.getDefaultNodeNumbers();
        // Each lockValues id found in the tree is disabled so the user can't toggle it.
        for(String nodeNumber : lockNodeNumber){
            TreeNode node = root.getTreeNode(nodeNumber,16);
            if (node != null){
                node.setDisabled(true);
            }
        }
    }

    private List<String> getDefaultNodeNumbers(){
        Object lockValues = this.getView().getFormShowParameter().getCustomParams().get("lockValues");
        // A missing or blank lockValues yields an empty list, so nothing is locked.
        if(lockValues == null || StringUtils.isBlank(lockValues)){
            lockValues = new ArrayList<>();
        }
        return (List<String>)lockValues;
    }

    /**
     * Double-clicking a row in the target grid removes the selected rows, the same as the remove
     * button.
     */
    public void entryRowDoubleClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (F_TARGET_PROPS.equals(source.getKey())) {
            this.delete();
        }

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTNREMOVE.equals(key)) {
            this.delete();
        } else if (BTNOK.equals(key)) {
            this.returnData();
        }

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clicks only matter in single-select mode; with multi-select the grid follows check
        // events instead.
        if (this.isMulti()) {
            return;
        }
        //获取缓存数据
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl(FIELD_TREE);

        //获取当前选中的节点
        String selectId = tree.getTreeState().getFocusNodeId();

        TreeNode node = root.getTreeNode(selectId, 16);
        IDataModel model = this.getModel();

        // Single-select keeps at most one row: the grid is cleared, then refilled with the focused
        // node.
        model.deleteEntryData("ftargetprops");//先删除
        int row = model.createNewEntryRow("ftargetprops");
        model.setValue("ftname", node.getId(), row);
        model.setValue("ftdisplayname", node.getText(), row);

    }

    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        //获取缓存数据
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl(FIELD_TREE);

        //获取最新勾选到的节点并处理
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        List<String> checkNodes = SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);
        IDataModel model = this.getModel();
        if (evt.getChecked()) {//选择
            // On check, removing the cached ids from the current ones leaves just the newly
            // checked ids, e.g. cached [a] and current [a, b] leave [b]; each of these that has no
            // children gets a grid row.
            if (checkNodes.isEmpty() || currChecks.removeAll(checkNodes)) {
                for (String id : currChecks) {
                    TreeNode node = root.getTreeNode(id, 16);
                    if (node != null && node.getChildren() == null) {
                        int row = model.createNewEntryRow("ftargetprops");
                        model.setValue("ftname", node.getId(), row);
                        model.setValue("ftdisplayname", node.getText(), row);
                    }
                }
            }
        } else {//取消勾选
            // On uncheck, removing the current ids from the cached ones leaves the newly unchecked
            // ids, e.g. cached [a, b, c] and current [a] leave [b, c]; parent nodes are dropped
            // from that list and only rows for leaves are deleted.
            if (currChecks.isEmpty() || checkNodes.removeAll(currChecks)) {
                for (int i = checkNodes.size() - 1; i >= 0; i--) {
                    TreeNode node = root.getTreeNode(checkNodes.get(i), 16);
                    if (node != null && node.getChildren() != null) {
                        checkNodes.remove(i);
                    }
                }
                List<Integer> list = Lists.newArrayListWithExpectedSize(16);
                // Matching rows are gathered from last to first and then deleted in a single call.
                for (int i = model.getEntryRowCount("ftargetprops") - 1; i >= 0; i--) {
                    if (checkNodes.contains(model.getValue("ftname", i))) {
                        list.add(i);
                    }
                }
                int[] rows = list.stream().mapToInt(Integer::valueOf).toArray();
                model.deleteEntryRows("ftargetprops", rows);
            }
        }
        // The cache is refreshed from the tree after every event, so the next event's diff starts
        // from this state.
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    protected void returnData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(F_TARGET_PROPS);
        // Names are taken in grid row order from the ftname column.
        List fieldList = (List)entryEntity.stream().map((field) -> {
            return field.getString(FTNAME);
        }).collect(Collectors.toList());
        // 限制选入字段的数量
        if (50 < fieldList.size()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("选入字段不能大于“%s”，请重新选择。",
                    "ManageRefPropsPlugin_1", "epm-epbs-formplugin", new Object[0]), 50));
            return;
        }
        HashMap<String, Object> para = new HashMap();
        // The parent's close callback receives the list under the key "RefProps".
        para.put("RefProps",fieldList);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    private void delete() {
        AbstractGrid grid = this.getView().getControl(F_TARGET_PROPS);
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择移除的行","ManageRefPropsPlugin_2","epm-epbs-formplugin"));
            return;
        }
        List<String> defaultNodeNumbers = getDefaultNodeNumbers();
        // If any selected row holds a locked name, the whole removal is dropped without a message.
        OptionalInt defaultRowIndex = Arrays.stream(rows).filter(rowx -> defaultNodeNumbers.contains(getModel().getValue(FTNAME, rowx))).findAny();
        if(defaultRowIndex.isPresent()){
            return ;
        }

        IDataModel model = this.getModel();
        List<String> nodeIds = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            int row = rows[i];
            // Negative row indices are skipped when collecting the ids to uncheck.
            if( row >= 0 ) {
                nodeIds.add((String) model.getValue(FTNAME, row));
            }
        }
        model.deleteEntryRows("ftargetprops", rows);
        TreeView tree = (TreeView) this.getView().getControl(FIELD_TREE);
        // Unchecking the removed ids in the tree and re-caching the checked ids keeps the next
        // treeNodeCheck diff in step with the grid.
        tree.uncheckNodes(nodeIds);
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));

    }


    public static void openF7(AbstractFormPlugin plugin,String caption,
                              String entityNumber, List<String> value, String actionId,boolean multiCheck){
        // Does nothing when entityNumber is empty; otherwise opens the picker as a modal whose
        // close callback carries actionId back to the calling plugin.
        if( !StringUtils.isEmpty(entityNumber)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(caption);
            showParameter.setFormId("epbs_basedatapropertyref");//基础资料属性树表单
            showParameter.setCustomParam("value", value);
            showParameter.setCustomParam("entityNumber", entityNumber);
            showParameter.setCustomParam("multi", multiCheck);//是否允许多选
            showParameter.setParentFormId(plugin.getView().getEntityId());
            CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        }
    }


    /**
     *
     * @param tableName 表名称
     */
    public static void openEpdmDataModel(AbstractFormPlugin plugin, String caption,
                                         String tableName, Map<String,String> fieldMap, List<String> value, String actionId, boolean multiCheck) {
        // Opens the same picker in table mode with no guard: fieldMap supplies the child nodes,
        // and initByTable fails if it is null.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        showParameter.setFormId("epbs_basedatapropertyref");//基础资料属性树表单
        showParameter.setCustomParam("value", value);
        showParameter.setCustomParam("tableName", tableName);
        showParameter.setCustomParam("fieldMap", fieldMap);

        showParameter.setCustomParam("multi", multiCheck);//是否允许多选
        showParameter.setParentFormId(plugin.getView().getEntityId());
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }
}
