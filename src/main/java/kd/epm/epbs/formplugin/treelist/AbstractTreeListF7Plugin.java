/*
 * Base plugin for a selection form that pairs a left tree with a bill list. After new data is
 * created, it builds the tree from a context supplied by the subclass and a builder. Clicking a
 * node stores the node id in the page cache and refreshes the list. The search box and the
 * previous/next buttons pass the typed text or the button key to the LeftTreeSearch methods,
 * acting on the same tree control. getFocusNodeId and getNodeData let subclasses read the current
 * node and its row data, for example when filtering the list.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.formplugin.listf7.AbstractListF7Plugin;

public abstract class AbstractTreeListF7Plugin<T extends DynamicTreeContext>
        extends AbstractListF7Plugin
        implements TreeNodeClickListener, LeftTreeSearch {

    /**
     * Page-cache key under which treeNodeClick stores the clicked node id; getFocusNodeId falls
     * back to it when the tree reports no focus node.
     */
    protected static String NODE_ID = "nodeId";
    public static final String TREEVIEWAP = "treeviewap";

    @Override
    public void initialize() {
        super.initialize();
        TreeView tv = getView().getControl(TREEVIEWAP);
        // Registers this plugin so that treeNodeClick runs on each node click of the tree control.
        tv.addTreeNodeClickListener(this);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search searchap = getView().getControl("treesearch");
        // The search box is optional on the form, so the enter listener is attached only when a
        // control with that key exists.
        if (searchap != null)
            searchap.addEnterListener(evt -> {
                // Surrounding spaces are dropped before the tree search, so input made only of
                // spaces searches with an empty string.
                String text = evt.getText().trim();
                TreeView treeView = getView().getControl(TREEVIEWAP);
                leftSearch(treeView, text);
            });
        this.addClickListeners(new String[]{"searchbefore", "searchnext"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Both buttons share one handler, and the button key is passed on unchanged to
        // leftSearchNext.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) { //查找
            TreeView treeView = getView().getControl(TREEVIEWAP);
            leftSearchNext(treeView, key);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built only once the form data exists, using the context returned by
        // getDynamicTreeContext.
        initTree();
    }

    protected final void initTree() {
        TreeView tv = getView().getControl(TREEVIEWAP);
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        T context = getDynamicTreeContext();
        // A focus id already set on the context wins; only when it is empty does the tree state's
        // current focus node become the focus.
        if (!StringUtils.isNotEmpty(context.getFocusTreeId())) {
            context.setFocusTreeId(focusNodeId);
        }

        AbstractTreeBuilder<?> treeBuilder = getTreeBuilder(context);
        treeBuilder.buildTree(tv)
                .nodeClick();
    }

    /**
     * Subclasses return the context that describes which tree to build; initTree asks for it each
     * time the tree is built.
     */
    protected abstract <T extends DynamicTreeContext> T getDynamicTreeContext();

    /**
     * Default builder for the context; subclasses override this to pick another builder for the
     * same context.
     */
    protected AbstractTreeBuilder getTreeBuilder(T context) {
        return new SimpleDynamicTreeBuilder(context);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        BillList billList = getControl("billlistap");
        Object nodeId = evt.getNodeId();
        // The node id is cached before the refresh, so filtering during the refresh can reach it
        // through getFocusNodeId.
        getPageCache().put(NODE_ID, (String) nodeId);
        refreshLeftBillIst(billList);
    }

    protected void refreshLeftBillIst(BillList billList) {
        // Selection is cleared before reloading, so rows picked under the previous node do not
        // stay selected.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Looks up a node by id in the cached tree root and returns its data map; the result is null
     * when there is no cached root or no node with that id.
     */
    protected Map<String, Object> getNodeData(String nodeId) {
        TreeView tree = (TreeView) this.getView().getControl(TREEVIEWAP);
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tree);
        Map<String, Object> nodeData = null;
        if (root != null) {
            TreeNode treeNode = root.getTreeNode(nodeId);
            if (treeNode != null) {
                nodeData = (Map<String, Object>) treeNode.getData();
            }
        }
        return nodeData;
    }

    protected String getFocusNodeId() {
        TreeView tree = (TreeView) this.getControl(TREEVIEWAP);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        // The tree state may have no focus node, for example before any click. In that case the id
        // stored by treeNodeClick is used, and that may also be null.
        if (focusNodeId == null) {
            focusNodeId = this.getPageCache().get(NODE_ID);
        }
        return focusNodeId;
    }
}
