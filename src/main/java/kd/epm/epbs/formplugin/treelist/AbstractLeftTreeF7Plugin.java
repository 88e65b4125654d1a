/*
 * Base for forms that pick from a searchable tree shown in treeviewap. On new data, a
 * subclass-supplied context is handed to a tree builder, which draws the tree and then calls
 * nodeClick on the result. The search box's enter key and the previous/next buttons delegate to
 * the LeftTreeSearch methods. Each node click stores the node id in the page cache. getFocusNodeId
 * falls back on that cached id, and getNodeData looks nodes up in the builder's cached root.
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
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class AbstractLeftTreeF7Plugin<T extends DynamicTreeContext> extends AbstractBaseFormPlugin implements TreeNodeClickListener, LeftTreeSearch {
    /**
     * Page-cache key under which treeNodeClick stores the last clicked node id.
     */
    protected static String NODE_ID = "nodeId";
    public static final String TREEVIEWAP = "treeviewap";

    @Override
    public void initialize() {
        super.initialize();
        TreeView tv = getView().getControl(TREEVIEWAP);
        // Registered in initialize so that treeNodeClick receives clicks from this tree.
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search searchap = getView().getControl("treesearch");
        searchap.addEnterListener(evt -> {
            // The text is trimmed before searching, so input made only of spaces reaches
            // leftSearch as an empty string.
            String text = evt.getText()
                    .trim();
            TreeView treeView = getView().getControl(TREEVIEWAP);
            leftSearch(treeView, text);
        });
        addClickListeners("searchbefore", "searchnext");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
    }


    protected final void initTree() {
        TreeView tv = getView().getControl(TREEVIEWAP);
        T context = getDynamicTreeContext();
        AbstractTreeBuilder<?> treeBuilder = getTreeBuilder(context);
        treeBuilder.buildTree(tv)
                .nodeClick();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            TreeView treeView = getView().getControl(TREEVIEWAP);
            leftSearchNext(treeView, key);
        }

    }

    protected abstract T getDynamicTreeContext();

    /**
     * Default builder; subclasses override this to change how nodes are produced from their
     * context.
     */
    protected AbstractTreeBuilder getTreeBuilder(T context) {
        return new SimpleDynamicTreeBuilder(context);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // The node id is cast to String, so a non-String id throws here.
        this.getPageCache().put(NODE_ID, (String)nodeId);
    }

    /**
     * 根据id获取数据
     *
     * @return the node data
     */
    protected Map<String, Object> getNodeData(String nodeId) {
        // Returns null when no root is cached for the tree or when the id is not in it.
        TreeView tree = (TreeView)getView().getControl(TREEVIEWAP);
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tree);
        Map<String, Object> nodeData = null;
        if(root!=null) {
            TreeNode treeNode = root.getTreeNode(nodeId);
            if (treeNode != null) {
                nodeData = (Map<String, Object>) treeNode.getData();
            }
        }
        return nodeData;
    }

    /**
     * 获取焦点的节点id
     *
     * @return the focus node id
     */
    protected String getFocusNodeId() {
        TreeView tree = (TreeView)this.getControl(TREEVIEWAP);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        // The tree's own focus wins; the cached last-clicked id is used only when the tree reports
        // none, and null results if neither is set.
        if(focusNodeId==null){
            focusNodeId = this.getPageCache().get(NODE_ID);
        }
        return focusNodeId;
    }

}
