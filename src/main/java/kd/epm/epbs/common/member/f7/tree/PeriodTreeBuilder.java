package kd.epm.epbs.common.member.f7.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;

/**
 * The tree of a period selector: under each year (a leaf member of the year dimension) the periods of the
 * view, each node id "yearId@periodId" and its text the year's number and name before the period's. The tree
 * is built whole and kept in the page cache (CACHE_F7_TREE_MEMBER_NODE_DATA), where its search finds it. It
 * opens on the first year's top period, kept as the tree's selected node (NODE_MEMBER_CACHE_SELECT): the
 * periods of that year are the ones a list beside the tree shows first.
 */
public class PeriodTreeBuilder extends BaseTreeBuilder {
    public static final String CACHE_KEY = "CACHE_F7_TREE_MEMBER_NODE_DATA";
    private final Long yearDimId;

    public PeriodTreeBuilder(AbstractMemberF7Parameter f7Parameter, Long yearDimId) {
        super(f7Parameter);
        this.yearDimId = yearDimId;
    }

    @Override
    public void buildTree(TreeView treeView, IPageCache pageCache, Set<String> checkedIds) {
        TreeNode root = new TreeNode("", "root", rootText());
        List<TreeNode> tops = new ArrayList<>();
        List<DynamicObject> periods = QueryServiceHelper.query(f7Parameter.getEntityNumber(), "id,number,name,parent",
                f7Parameter.listFilter().toArray(), f7Parameter.getOrderBy());
        for (DynamicObject year : years()) {
            Map<String, TreeNode> nodes = new LinkedHashMap<>();
            for (DynamicObject p : periods) {
                nodes.put(p.getString("id"), new TreeNode(year.getString("id") + "@" + p.getString("parent"),
                        year.getString("id") + "@" + p.getString("id"), text(year, p)));
            }
            for (TreeNode node : nodes.values()) {
                TreeNode parent = nodes.get(node.getParentid().split("@")[1]);
                if (parent == null) {
                    node.setParentid(root.getId());
                    tops.add(node);
                } else {
                    if (parent.getChildren() == null) {
                        parent.setChildren(new ArrayList<>());
                    }
                    parent.getChildren().add(node);
                }
            }
        }
        root.setChildren(tops);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        List<TreeNode> checked = new ArrayList<>();
        for (String id : checkedIds) {
            if (root.getTreeNode(id) != null) {
                checked.add(root.getTreeNode(id));
            }
        }
        treeView.checkNodes(checked);
        if (!tops.isEmpty()) {
            treeView.focusNode(tops.get(0));
            pageCache.put("NODE_MEMBER_CACHE_SELECT", tops.get(0).getId());
        }
        AbstractTreeBuilder.cacheNode(treeView, root);
        F7TreeUtils.cacheTreeNodeData(pageCache, CACHE_KEY, root);
    }

    /** The whole tree is built at once: nothing is left to load. */
    @Override
    public void stepLoadTree(TreeView treeView, List<String> nodeIds, String cacheKey, String focusId, Set<String> checkedIds,
                             IPageCache pageCache) {
    }

    /** The leaf members of the year dimension, by number. */
    private List<DynamicObject> years() {
        String entity = yearDimId == null ? null : EpbsModelCacheHelper.get(f7Parameter.getModelId()).getMemberTreeModelByDimensionId(yearDimId);
        if (StringUtils.isEmpty(entity)) {
            return new ArrayList<>();
        }
        return QueryServiceHelper.query(entity, "id,number,name", new QFilter("dimension", "=", yearDimId)
                .and(new QFilter("isleaf", "=", true)).toArray(), "number");
    }

    private String text(DynamicObject year, DynamicObject period) {
        return year.getString("number") + period.getString("number") + " " + year.getString("name") + period.getString("name");
    }
}
