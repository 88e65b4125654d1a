package kd.epm.epbs.formplugin.model.memberIc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.IDUtils;

/**
 * The view tree of a dimension (records of epbs_struct_view): the view groups under the root "root",
 * each with its views; a node's data says whether it is a group ("isgroup"). A view with more members
 * than the member grid shows (MAX_GRID_MEMBERS) also gets the upper members of its tree that have
 * children (levels 1 and 2) as nodes "viewId@memberId", so its members can be listed a subtree at a time.
 * The context's custom params name the model ("modelId") and dimension ("dimensionId").
 */
public class ViewMemberDynamicTreeBuilder<T extends DynamicTreeContext> extends SimpleDynamicTreeBuilder<T> {
    /** The most members the member grid shows at once. */
    public static final int MAX_GRID_MEMBERS = 5000;
    private static final String ROOT_ID = "root";
    private static final String IS_GROUP = "isgroup";

    public ViewMemberDynamicTreeBuilder(T cxt) {
        super(cxt);
    }

    @Override
    public TreeNode getRoot() {
        if (root == null) {
            TreeNode plain = super.getRoot();
            root = new TreeNode("", ROOT_ID, plain.getText());
        }
        return root;
    }

    /** Groups (and views without a group) hang under the root, views under their group. */
    @Override
    protected TreeNode newTreeNode(Row row) {
        String parent = row.getString("parent");
        boolean group = Boolean.TRUE.equals(row.getBoolean(IS_GROUP));
        String parentId = group || parent == null || "0".equals(parent) ? ROOT_ID : parent;
        TreeNode node = new TreeNode(parentId, row.getString("id"), TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row));
        node.setData(formatTreeNodeDataFieldValue(row));
        return node;
    }

    @Override
    protected Map<String, Object> formatTreeNodeDataFieldValue(Row row) {
        Map<String, Object> data = super.formatTreeNodeDataFieldValue(row);
        data.put(IS_GROUP, Boolean.TRUE.equals(row.getBoolean(IS_GROUP)));
        return data;
    }

    /** Adds the upper members of the views too large for the member grid. */
    @Override
    protected void createTreeNodeAfter() {
        long modelId = IDUtils.toLong(_cxt.getCustomParams().get("modelId"));
        long dimensionId = IDUtils.toLong(_cxt.getCustomParams().get("dimensionId"));
        if (modelId == 0L || dimensionId == 0L) {
            return;
        }
        String memberEntity = EpbsModelCacheHelper.get(modelId).getMemberTreeModelByDimensionId(dimensionId);
        if (memberEntity == null) {
            return;
        }
        List<TreeNode> views = new ArrayList<>();
        TreeBuilderUtils.iterator(getRoot(), node -> {
            if (node.getData() instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) node.getData()).get(IS_GROUP))) {
                views.add(node);
            }
            return true;
        });
        for (TreeNode view : views) {
            long viewId = Long.parseLong(view.getId());
            if (QueryServiceHelper.queryPrimaryKeys(memberEntity, new QFilter("view", "=", viewId).toArray(), null, MAX_GRID_MEMBERS + 1)
                    .size() > MAX_GRID_MEMBERS) {
                addMemberNodes(view, memberEntity, viewId);
            }
        }
    }

    private void addMemberNodes(TreeNode view, String memberEntity, long viewId) {
        QFilter upper = new QFilter("view", "=", viewId).and("level", "<=", 2).and("isleaf", "=", false);
        Map<String, TreeNode> byMemberId = new LinkedHashMap<>();
        Map<String, String> parentOf = new HashMap<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), memberEntity, "id,number,name,parent",
                upper.toArray(), "level,dseq")) {
            for (Row row : rows) {
                String memberId = row.getString("id");
                Map<String, Object> data = new HashMap<>();
                data.put(IS_GROUP, false);
                TreeNode node = new TreeNode(view.getId(), view.getId() + "@" + memberId,
                        TreeBuilderUtils.getShowText(_cxt.getShowTypeEnum(), row), data);
                byMemberId.put(memberId, node);
                parentOf.put(memberId, row.getString("parent"));
            }
        }
        for (Map.Entry<String, TreeNode> entry : byMemberId.entrySet()) {
            TreeNode parent = byMemberId.get(parentOf.get(entry.getKey()));
            TreeNode node = entry.getValue();
            if (parent != null) {
                node.setParentid(parent.getId());
                parent.addChild(node);
            } else {
                view.addChild(node);
            }
        }
    }
}
