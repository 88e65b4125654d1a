/*
 * Connects the member tree's search box to the LeftTreeSearch helpers. It uses the tree root kept
 * in the page cache under "CACHE_F7_TREE_MEMBER_NODE_DATA" and the controls "lefttree" and
 * "treesearch". searchTree starts a search for the given text, and the up and down handlers step
 * through the matches.
 */
package kd.epm.epbs.formplugin.model.memberf7.face;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.StringUtils;

public interface IMemberTreeSearch extends LeftTreeSearch {

    /**
     * 搜索树
     * @param formView
     * @param searchText
     */
    default void searchTree(IFormView formView,String searchText) {
        TreeNode root = F7TreeUtils.getCacheTreeNodeData(formView.getPageCache(), "CACHE_F7_TREE_MEMBER_NODE_DATA");
        // When no root is cached there is nothing to search, so the call does nothing.
        if (root != null) {
            TreeView treeView = formView.getControl("lefttree");
            leftSearch(treeView, root, searchText);
        }
    }

    default void click_TreeSearchUp(IFormView formView) {
        Search search = formView.getControl("treesearch");
        // Stepping requires the search control to exist and hold a non-empty key; otherwise
        // nothing happens.
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())){
            TreeView treeView = formView.getControl("lefttree");

            TreeNode root = F7TreeUtils.getCacheTreeNodeData(formView.getPageCache(), "CACHE_F7_TREE_MEMBER_NODE_DATA");

            // The flag is false here and true in click_TreeSearchDown, and that flag is the only
            // difference between the two handlers.
            leftSearchNext(treeView, root, false);
        }
    }

    default void click_TreeSearchDown(IFormView formView) {
        Search search = formView.getControl("treesearch");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())){
            TreeView treeView = formView.getControl("lefttree");

            TreeNode root = F7TreeUtils.getCacheTreeNodeData(formView.getPageCache(), "CACHE_F7_TREE_MEMBER_NODE_DATA");

            leftSearchNext(treeView, root, true);
        }
    }
}
