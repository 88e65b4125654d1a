package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds a tree from the records of the context's entity, each under its parent (field parent); top
 * records hang under the root "0", whose data stands for no record. After building, the context's focus
 * node (if still in the tree), the root's first child (when asked; a disabled group hands it on to its
 * first child that can be clicked) or the root gets the focus.
 */
public class SimpleDynamicTreeBuilder<C extends DynamicTreeContext> extends AbstractTreeBuilder<C> {
    protected C _cxt;
    protected TreeNode root;
    private TreeView treeView;

    public SimpleDynamicTreeBuilder() {
    }

    public SimpleDynamicTreeBuilder(C cxt) {
        this._cxt = cxt;
    }

    /** Hook run before the records are read. */
    protected void init() {
    }

    public TreeNode getRoot() {
        if (root == null) {
            String text = _cxt == null || _cxt.getBaseEntityId() == null ? ""
                    : MetadataServiceHelper.getDataEntityType(_cxt.getBaseEntityId()).getDisplayName().getLocaleValue();
            root = new TreeNode("", "0", text);
            root.setData(rootData());
        }
        return root;
    }

    /** The data of the root, which stands for no record: id 0, level 0 (top records are level 1), no long number. */
    private static Map<String, Object> rootData() {
        Map<String, Object> data = new HashMap<>();
        data.put("id", 0L);
        data.put("level", 0);
        data.put("longnumber", "");
        return data;
    }

    private TreeNode rootLike(TreeNode sample) {
        TreeNode plain = getRoot();
        try {
            TreeNode like = sample.getClass().getConstructor(String.class, String.class, String.class).newInstance(plain.getParentid(), plain.getId(), plain.getText());
            like.setData(plain.getData());
            return like;
        } catch (ReflectiveOperationException e) {
            return plain;
        }
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    /** The nodes of the records, by parent id. */
    protected Map<String, List<TreeNode>> queryTreeNode() {
        Map<String, List<TreeNode>> map = new LinkedHashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), _cxt.getBaseEntityId(), selectFields(),
                _cxt.getqFilters(), _cxt.getOrderby())) {
            for (Row row : dataSet) {
                TreeNode node = newTreeNode(row);
                map.computeIfAbsent(node.getParentid(), k -> new ArrayList<>()).add(node);
            }
        }
        return map;
    }

    protected String selectFields() {
        List<String> fields = new ArrayList<>();
        for (String f : _cxt.getSelectFields().split(",")) {
            fields.add(f.trim());
        }
        for (String f : _cxt.getFillNodeFields()) {
            if (!fields.contains(f)) {
                fields.add(f);
            }
        }
        return String.join(",", fields);
    }

    /** A node for a record; override to use another kind of node. */
    protected TreeNode newTreeNode(Row row) {
        TreeNode node = new TreeNode(row.getString("parent"), row.getString("id"), TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row));
        node.setData(formatTreeNodeDataFieldValue(row));
        return node;
    }

    /**
     * The node's data: the fields the record was read with (by their names as selected; a subclass reading
     * records of its own with other fields gets those of the context's it read).
     */
    protected Map<String, Object> formatTreeNodeDataFieldValue(Row row) {
        Map<String, Object> data = new HashMap<>();
        for (String f : selectFields().split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            String name = parts[parts.length - 1].trim();
            try {
                data.put(name, row.get(name));
            } catch (IllegalArgumentException notRead) {
                // a field this record was not read with
            }
        }
        return data;
    }

    /** Hook run when the tree is built, before it is shown. */
    protected void createTreeNodeAfter() {
    }

    @Override
    public SimpleDynamicTreeBuilder<C> buildTree(TreeView treeView) {
        this.treeView = treeView;
        init();
        Map<String, List<TreeNode>> map = queryTreeNode();
        if (root == null) {
            // the root is a node of the same kind as the others
            map.values().stream().flatMap(List::stream).findFirst().ifPresent(n -> root = rootLike(n));
        }
        TreeBuilderUtils.recursionTree(map, this);
        createTreeNodeAfter();
        treeView.deleteAllNodes();
        Map<TreePropEnum, Boolean> props = _cxt == null ? new java.util.HashMap<>() : _cxt.getTreeBooleanProps();
        if (props.containsKey(TreePropEnum.TREEVIEW_Multi)) {
            treeView.setMulti(props.get(TreePropEnum.TREEVIEW_Multi));
        }
        if (_cxt != null && _cxt.isMultiRoot() || Boolean.FALSE.equals(props.get(TreePropEnum.TREEVIEW_RootVisible))) {
            treeView.setRootVisible(false);
        }
        if (Boolean.FALSE.equals(props.get(TreePropEnum.TREENODE_CanSelectRoot))) {
            getRoot().setDisabled(true);
        }
        treeView.addNode(getRoot());
        cacheNode(treeView, getRoot());
        return this;
    }

    @Override
    public void nodeClick() {
        TreeNode focus = _cxt == null || _cxt.getFocusTreeId() == null ? null : getRoot().getTreeNode(_cxt.getFocusTreeId());
        if (focus == null && _cxt != null && _cxt.isClickFirstChild() && getRoot().getChildren() != null && !getRoot().getChildren().isEmpty()) {
            focus = firstClickable(getRoot());
            if (focus == null) {
                focus = getRoot().getChildren().get(0);
            }
        }
        if (focus == null || _cxt != null && Boolean.TRUE.equals(_cxt.getTreeBooleanProps().get(TreePropEnum.DEFAULT_SELECT_ROOT))) {
            focus = getRoot();
        }
        treeView.focusNode(focus);
        treeView.treeNodeClick(focus.getParentid(), focus.getId());
    }

    /** The first node under this one that can be clicked, a disabled group's children looked into; null when none. */
    private static TreeNode firstClickable(TreeNode parent) {
        for (TreeNode c : parent.getChildren() == null ? new ArrayList<TreeNode>() : parent.getChildren()) {
            TreeNode found = c.isDisabled() ? firstClickable(c) : c;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
