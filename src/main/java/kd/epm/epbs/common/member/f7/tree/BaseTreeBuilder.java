/*
 * Builds the member tree shown in a selector's tree view from queries on the parameter's entity,
 * and extends it on demand. buildTree assembles nodes from children or, with a search text, from
 * matches, turns each record into a node through node and text, and keeps the finished root with
 * the view through AbstractTreeBuilder.cacheNode. stepLoadTree reads that kept root back, so it
 * adds nothing unless buildTree has run first; it also records the ids it loaded in the page
 * cache. Subclasses reshape the tree by overriding topParentId, children and matches.
 */
package kd.epm.epbs.common.member.f7.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The member tree of a member selector, loaded a level at a time: the top members and their children
 * first, the children of a node when it is expanded. With a search text, the matching members and their
 * ancestors are shown at once.
 */
public class BaseTreeBuilder {
    /**
     * Supplies the entity, list filter, order, show type and dimension name for every query and
     * label.
     */
    protected final AbstractMemberF7Parameter f7Parameter;
    /**
     * Null or empty keeps buildTree on the level-by-level path; any other value makes matches
     * supply the nodes.
     */
    private String searchText;

    public BaseTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    /**
     * The listener is registered for clicks and, when it also handles node queries, for those as
     * well, so one object can serve both events.
     */
    public static void registerNodeListener(TreeView treeView, TreeNodeClickListener listener) {
        treeView.addTreeNodeClickListener(listener);
        if (listener instanceof TreeNodeQueryListener) {
            treeView.addTreeNodeQueryListener((TreeNodeQueryListener) listener);
        }
    }

    public static void registerNodeCheckListener(TreeView treeView, TreeNodeCheckListener listener) {
        treeView.addTreeNodeCheckListener(listener);
    }

    public static void registerQueryListener(TreeView treeView, TreeNodeQueryListener listener) {
        treeView.addTreeNodeQueryListener(listener);
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void buildTree(TreeView treeView, IPageCache pageCache) {
        buildTree(treeView, pageCache, Collections.emptySet());
    }

    /** Shows the tree, with these nodes checked. */
    public void buildTree(TreeView treeView, IPageCache pageCache, Set<String> checkedIds) {
        TreeNode root = new TreeNode("", "root", rootText());
        // Nodes filed by parent id in insertion order: search matches are grouped by their parent,
        // while the plain path files the tops under their parent and each top's children under
        // that top's id.
        Map<String, List<TreeNode>> byParent = new LinkedHashMap<>();
        if (StringUtils.isNotEmpty(searchText)) {
            for (DynamicObject m : matches()) {
                TreeNode n = node(m);
                byParent.computeIfAbsent(n.getParentid(), k -> new ArrayList<>()).add(n);
            }
        } else {
            // Each top's children are fetched here as well, so the first view shows two levels;
            // deeper levels come later through stepLoadTree.
            for (TreeNode top : children(topParentId())) {
                byParent.computeIfAbsent(top.getParentid(), k -> new ArrayList<>()).add(top);
                byParent.put(top.getId(), children(top.getId()));
            }
        }
        // Each node gets a copy of the list filed under its own id; the lists hold the same node
        // objects, so nesting of any depth forms whatever order the lists are visited in. With no
        // list or an empty one, the node keeps what node() gave it.
        for (List<TreeNode> list : byParent.values()) {
            for (TreeNode n : list) {
                List<TreeNode> kids = byParent.get(n.getId());
                if (kids != null && !kids.isEmpty()) {
                    n.setChildren(new ArrayList<>(kids));
                }
            }
        }
        // Only nodes whose parent equals topParentId become tops; when nothing matched, the root
        // is left without children.
        List<TreeNode> tops = byParent.getOrDefault(topParentId(), new ArrayList<>());
        // Tops are repointed at the root's id so they hang under the added root node.
        tops.forEach(t -> t.setParentid(root.getId()));
        root.setChildren(tops);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        List<TreeNode> checked = new ArrayList<>();
        for (String id : checkedIds) {
            // Ids not found in the built tree are dropped without notice.
            TreeNode n = root.getTreeNode(id);
            if (n != null) {
                checked.add(n);
            }
        }
        treeView.checkNodes(checked);
        if (!tops.isEmpty()) {
            treeView.focusNode(tops.get(0));
        }
        // stepLoadTree reads this kept root back; without it no later expansion is loaded.
        AbstractTreeBuilder.cacheNode(treeView, root);
    }

    /**
     * Loads the children of these nodes into the tree (remembering in the page cache under cacheKey which
     * nodes were loaded), then focuses focusId and checks checkedIds.
     */
    public void stepLoadTree(TreeView treeView, List<String> nodeIds, String cacheKey, String focusId, Set<String> checkedIds,
                             IPageCache pageCache) throws Exception {
        // Null when no root was kept; every requested id is then skipped, though the loaded list
        // is still written back.
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        List<String> loaded = new ArrayList<>();
        // The loaded ids are a JSON array of strings; reading it first keeps earlier loads in the
        // list.
        String serial = pageCache.get(cacheKey);
        if (serial != null) {
            loaded.addAll(JSON.parseArray(serial, String.class));
        }
        for (String id : nodeIds) {
            TreeNode node = root == null ? null : root.getTreeNode(id);
            if (node == null) {
                continue;
            }
            List<TreeNode> kids = children(id);
            // A node found to have no children gets null, marking it a leaf instead of the empty
            // list node() gave it.
            node.setChildren(kids.isEmpty() ? null : kids);
            treeView.addChildren(node, kids);
            // An id loaded more than once is recorded only once.
            if (!loaded.contains(id)) {
                loaded.add(id);
            }
        }
        pageCache.put(cacheKey, JSON.toJSONString(loaded));
        if (root != null) {
            // Keeping the root again lets the kept tree include the children just added.
            AbstractTreeBuilder.cacheNode(treeView, root);
            if (focusId != null && root.getTreeNode(focusId) != null) {
                treeView.focusNode(root.getTreeNode(focusId));
            }
            if (checkedIds != null) {
                List<TreeNode> checked = new ArrayList<>();
                checkedIds.forEach(c -> {
                    if (root.getTreeNode(c) != null) {
                        checked.add(root.getTreeNode(c));
                    }
                });
                treeView.checkNodes(checked);
            }
        }
    }

    protected String rootText() {
        // A null dimension name gives an empty root text.
        return f7Parameter.getDimensionName() == null ? "" : f7Parameter.getDimensionName();
    }

    /** The parent id of the top nodes. */
    protected String topParentId() {
        // Top members are those whose parent id is 0; children parses this value as a long, so an
        // override that is not numeric needs its own children.
        return "0";
    }

    /** The nodes under a parent. */
    protected List<TreeNode> children(String parentId) {
        List<TreeNode> nodes = new ArrayList<>();
        // parentId must parse as a long, otherwise Long.parseLong throws NumberFormatException;
        // rows come back in the parameter's order.
        for (DynamicObject m : QueryServiceHelper.query(f7Parameter.getEntityNumber(), "id,number,name,parent,isleaf",
                f7Parameter.listFilter().add("parent", "=", Long.parseLong(parentId)).toArray(), f7Parameter.getOrderBy())) {
            nodes.add(node(m));
        }
        return nodes;
    }

    /** Members matching the search text, with their ancestors (by long number). */
    protected List<DynamicObject> matches() {
        QFBuilder filter = f7Parameter.listFilter();
        // Matches any member whose number or name contains the text anywhere, within the
        // parameter's list filter.
        filter.add(new QFilter("number", "like", "%" + searchText + "%").or("name", "like", "%" + searchText + "%"));
        List<Object> longNumbers = new ArrayList<>();
        List<DynamicObject> found = QueryServiceHelper.query(f7Parameter.getEntityNumber(), "id,longnumber", filter.toArray());
        for (DynamicObject m : found) {
            // Each prefix of a match's long number names one ancestor: "A!B!C" adds "A", "A!B" and
            // "A!B!C", so the second query returns the whole chain up to the top and buildTree can
            // link it; prefixes shared by several matches are added once.
            String[] parts = m.getString("longnumber").split("!");
            StringBuilder ln = new StringBuilder();
            for (String part : parts) {
                ln.append(ln.length() == 0 ? "" : "!").append(part);
                if (!longNumbers.contains(ln.toString())) {
                    longNumbers.add(ln.toString());
                }
            }
        }
        // Fetches every collected member with the fields node() and text() read.
        return QueryServiceHelper.query(f7Parameter.getEntityNumber(), "id,number,name,parent,isleaf",
                f7Parameter.listFilter().add("longnumber", "in", longNumbers).toArray(), f7Parameter.getOrderBy());
    }

    protected TreeNode node(DynamicObject m) {
        TreeNode n = new TreeNode(m.getString("parent"), m.getString("id"), text(m));
        // A non-leaf gets an empty child list while a leaf's stays null, which sets the two apart
        // before any children are loaded.
        if (!m.getBoolean("isleaf")) {
            n.setChildren(new ArrayList<>());
        }
        return n;
    }

    protected String text(DynamicObject m) {
        // With no show type the label is number and name; otherwise the string must name a
        // ShowTypeEnum constant, or valueOf throws IllegalArgumentException.
        ShowTypeEnum show = StringUtils.isEmpty(f7Parameter.getShowType()) ? ShowTypeEnum.NUMNAME : ShowTypeEnum.valueOf(f7Parameter.getShowType());
        if (show == ShowTypeEnum.NAME) {
            return m.getString("name");
        }
        // Any type but NAME or NUMBER gives number, a space, then name: number "1001" and name
        // "Cash" give "1001 Cash".
        return show == ShowTypeEnum.NUMBER ? m.getString("number") : m.getString("number") + " " + m.getString("name");
    }
}
