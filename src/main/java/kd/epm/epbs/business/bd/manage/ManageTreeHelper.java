package kd.epm.epbs.business.bd.manage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;

/**
 * The catalog tree of base-data objects (epbs_basedatacatalog) in a page's tree control: one root
 * catalog holds the others.
 */
public class ManageTreeHelper {
    private static final String LEFT_TREE = "lefttree";
    private String cache_focusnodeid;
    private String cache_headnodeid;
    private String treeViewctrlName = LEFT_TREE;

    /** Makes the root catalog when there is none yet. */
    public static void addCatalogRoot() {
        if (!QueryServiceHelper.exists("epbs_basedatacatalog", new QFilter("parent", "=", 0L).toArray())) {
            DynamicObject root = BusinessDataServiceHelper.newDynamicObject("epbs_basedatacatalog");
            root.set("number", "root");
            root.set("name", "全部");
            SaveServiceHelper.save(new DynamicObject[]{root});
        }
    }

    /** The catalog tree the page's left tree shows. */
    public static TreeNode getCacheLefTreeRoot(AbstractFormPlugin plugin) {
        return AbstractTreeBuilder.getRootWithCache(plugin.getView().getControl(LEFT_TREE));
    }

    public void setCache_focusnodeid(String cache_focusnodeid) {
        this.cache_focusnodeid = cache_focusnodeid;
    }

    public void setCache_headnodeid(String cache_headnodeid) {
        this.cache_headnodeid = cache_headnodeid;
    }

    public void setTreeViewctrlName(String treeViewctrlName) {
        this.treeViewctrlName = treeViewctrlName;
    }

    /**
     * Shows the catalogs in the tree (again, when clear is set) and focuses the node of newId, else the
     * one focused before, else the root; the focused and the root node ids go to the page cache.
     */
    public void initTree(String newId, AbstractFormPlugin plugin, boolean clear) {
        TreeView tree = plugin.getView().getControl(treeViewctrlName);
        Map<String, TreeNode> nodes = new HashMap<>();
        TreeNode root = null;
        for (DynamicObject c : QueryServiceHelper.query("epbs_basedatacatalog", "id,name,parent", null, "longnumber")) {
            String parent = c.getLong("parent") == 0L ? "" : c.getString("parent");
            TreeNode node = new TreeNode(parent, c.getString("id"), c.getString("name"));
            nodes.put(node.getId(), node);
            if (parent.isEmpty() && root == null) {
                root = node;
            } else if (nodes.containsKey(parent)) {
                nodes.get(parent).addChild(node);
            }
        }
        if (root == null) {
            return;
        }
        if (clear) {
            tree.deleteAllNodes();
        }
        tree.addNode(root);
        AbstractTreeBuilder.cacheNode(tree, root);
        String focus = newId != null && nodes.containsKey(newId) ? newId : plugin.getPageCache().get(cache_focusnodeid);
        TreeNode focused = focus == null || !nodes.containsKey(focus) ? root : nodes.get(focus);
        tree.focusNode(focused);
        tree.expand(root.getId());
        plugin.getPageCache().put(cache_focusnodeid, focused.getId());
        plugin.getPageCache().put(cache_headnodeid, root.getId());
    }
}
