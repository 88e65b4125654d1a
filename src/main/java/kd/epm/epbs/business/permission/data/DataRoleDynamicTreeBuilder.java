package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCateBean;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

/**
 * The tree of what a data role covers: models with their business models, the data-management app's
 * catalogs and data models, and the indicator app's check scenarios under their own root.
 */
public class DataRoleDynamicTreeBuilder extends SimpleDynamicTreeBuilder<DynamicTreeContext> {
    /** The node the indicator app's check scenarios hang under. */
    public static final long EPML_TREE_ROOT_ID = 2002574111513845494L;

    public DataRoleDynamicTreeBuilder(DynamicTreeContext cxt) {
        super(cxt);
    }

    /**
     * Puts the node of a data-model catalog, and of each catalog above it not yet in the map, under its
     * parent's id ("0" at the top).
     */
    public static void iterateGenEpdmTreeNode(long catalogId, Map<Long, EpdmDataModelCateBean> cateMap, Map<String, List<TreeNode>> map) {
        EpdmDataModelCateBean cate = cateMap.get(catalogId);
        if (cate == null) {
            return;
        }
        String parentId = cate.getParentId() == 0L ? "0" : String.valueOf(cate.getParentId());
        if (cate.getParentId() != 0L && !map.containsKey(parentId)) {
            iterateGenEpdmTreeNode(cate.getParentId(), cateMap, map);
        }
        List<TreeNode> siblings = map.computeIfAbsent(parentId, k -> new ArrayList<>(2));
        if (siblings.stream().noneMatch(n -> n.getId().equals(String.valueOf(catalogId)))) {
            TreeNode node = new TreeNode(parentId, String.valueOf(catalogId), cate.getName(), DataRoleUtils.genTreeNodeData(0L, "epdm_catalog"));
            node.setDisabled(true);
            siblings.add(node);
        }
    }
}
