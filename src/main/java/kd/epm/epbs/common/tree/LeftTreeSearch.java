/*
 * Finds the nodes of the tree cached for a control whose text contains a search string, then
 * focuses and clicks the first match. The matching ids and the current position are kept in the
 * page cache under a key per control. The next and before methods read that state, step the
 * position with wraparound, save it and focus that match, so a search must run first; with no
 * saved state they do nothing.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * Search in a tree control: the nodes whose text holds the text are found in the cached tree, the
 * first one gets the focus and a click; "searchbefore"/"searchnext" move among them.
 */
public interface LeftTreeSearch {
    String SEARCH_CACHE = "lefttreesearch_";

    default void leftSearch(TreeView treeView, String text) {
        leftSearch(treeView, AbstractTreeBuilder.getRootWithCache(treeView), text);
    }

    default void leftSearch(TreeView treeView, TreeNode root, String text) {
        List<String> ids = new ArrayList<>();
        // A null or empty text, or no cached root, gives no matches and takes the no-match branch
        // below.
        if (root != null && text != null && !text.isEmpty()) {
            collect(root, text, ids);
        }
        IPageCache cache = treeView.getView().getPageCache();
        if (ids.isEmpty()) {
            // Dropping the old state makes a later next or before do nothing instead of stepping
            // through stale matches.
            cache.remove(SEARCH_CACHE + treeView.getKey());
            treeView.getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "LeftTreeSearch_0", "epm-epbs-common"));
            return;
        }
        JSONObject state = new JSONObject();
        state.put("ids", ids);
        state.put("index", 0);
        cache.put(SEARCH_CACHE + treeView.getKey(), state.toJSONString());
        focus(treeView, root, ids.get(0));
    }

    default void leftSearchNext(TreeView treeView, String buttonKey) {
        // Any button key other than "searchbefore" steps forward.
        leftSearchNext(treeView, AbstractTreeBuilder.getRootWithCache(treeView), !"searchbefore".equals(buttonKey));
    }

    default void leftSearchNext(TreeView treeView, boolean forward) {
        leftSearchNext(treeView, AbstractTreeBuilder.getRootWithCache(treeView), forward);
    }

    default void leftSearchNext(TreeView treeView, TreeNode root, boolean forward) {
        IPageCache cache = treeView.getView().getPageCache();
        String serial = cache.get(SEARCH_CACHE + treeView.getKey());
        if (serial == null) {
            return;
        }
        JSONObject state = JSON.parseObject(serial);
        List<String> ids = state.getJSONArray("ids").toJavaList(String.class);
        int index = state.getIntValue("index") + (forward ? 1 : -1);
        // With 3 matches, stepping back from index 0 gives -1, and (-1 + 3) % 3 = 2, the last
        // match; stepping forward from 2 gives 3 % 3 = 0.
        index = (index + ids.size()) % ids.size();
        state.put("index", index);
        cache.put(SEARCH_CACHE + treeView.getKey(), state.toJSONString());
        focus(treeView, root, ids.get(index));
    }

    private static void collect(TreeNode node, String text, List<String> ids) {
        // Matching is a case-sensitive substring test, and nodes are visited parents before
        // children, so the ids follow the tree's top-down order.
        if (node.getText() != null && node.getText().contains(text)) {
            ids.add(node.getId());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> collect(c, text, ids));
        }
    }

    private static void focus(TreeView treeView, TreeNode root, String id) {
        TreeNode node = root.getTreeNode(id);
        // An id saved by an earlier search may be missing from a rebuilt tree; it is skipped.
        if (node == null) {
            return;
        }
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }
}
