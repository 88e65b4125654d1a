package kd.epm.epbs.common.member.f7.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.F7TreeUtils;

/**
 * The variable tree of a member range selector (treevar): the variables a range may hold instead of
 * members, such as the current member, under the dimension.
 */
public class VarTreeBuilder extends BaseTreeBuilder {
    private static final String CACHE_KEY = "CACHE_F7_TREE_VAR_NODE_DATA";

    public VarTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    /** Shows the variables, with these nodes checked, and keeps the tree for a search. */
    @Override
    public void buildTree(TreeView treeView, IPageCache pageCache, Set<String> checkedIds) {
        TreeNode root = new TreeNode("", "varroot", rootText());
        List<TreeNode> vars = new ArrayList<>();
        for (F7VarEnum var : F7VarEnum.values()) {
            vars.add(new TreeNode(root.getId(), String.valueOf(var.getId()), var.getNumber() + " " + var.getName().loadKDString()));
        }
        root.setChildren(vars);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        List<TreeNode> checked = new ArrayList<>();
        vars.stream().filter(v -> checkedIds.contains(v.getId())).forEach(checked::add);
        treeView.checkNodes(checked);
        F7TreeUtils.cacheTreeNodeData(pageCache, CACHE_KEY, root);
    }

    /** The variable tree last built; null before it is. */
    public TreeNode getRootNodeFromCache(IPageCache pageCache) {
        return F7TreeUtils.getCacheTreeNodeData(pageCache, CACHE_KEY);
    }
}
