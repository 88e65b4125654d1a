package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCateBean;
import kd.epm.epbs.common.cache.model.epdm.EpdmModelBean;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * The tree of what a data role covers, under a hidden root "#": the models with their business domains
 * and models (group "0"), the data-management app's catalogs and data models (group of the catalog
 * EpdmModelBean.EPDM_MODEL_ID), and the indicator app's check scenarios (group EPML_TREE_ROOT_ID). A group
 * shows when the user administers models, or the app. Nodes come from the role's tree rows
 * (epbs_dataperm_tree) the first time, then from the tree kept in the page cache, where changes stay until
 * the role is saved; the groups shown are kept there too (tabs modeltab, epdmtab, epmltab).
 */
public class DataRoleDynamicTreeBuilder<C extends DynamicTreeContext> extends SimpleDynamicTreeBuilder<C> {
    /** The node the indicator app's check scenarios hang under. */
    public static final long EPML_TREE_ROOT_ID = 2002574111513845494L;
    private static final String ROOT_ID = "#";
    private static final String TABS_CACHE = "dataRoleTabs";

    private TreeView view;
    private boolean hasModelAdmin;
    private boolean hasEpdm;
    private boolean hasEpml;

    public DataRoleDynamicTreeBuilder(C cxt) {
        super(cxt);
    }

    @Override
    public TreeNode getRoot() {
        if (root == null) {
            root = new TreeNode("", ROOT_ID, "");
        }
        return root;
    }

    @Override
    public DataRoleDynamicTreeBuilder<C> buildTree(TreeView treeView) {
        this.view = treeView;
        Map<String, Collection<Object>> adminType2Ids = BizAdminHelper.getAdminType2Ids(null);
        hasModelAdmin = CollectionUtils.isNotEmpty(adminType2Ids.get(BizAdminTypeEnum.EPBS_MODEL.getValue()));
        hasEpdm = !EpdmDataModelCacheHelper.get().getDataModelCateMap().isEmpty() && checkAppAdmin(adminType2Ids, AppTypeEnum.EPDM);
        hasEpml = checkAppAdmin(adminType2Ids, AppTypeEnum.EPML);
        List<String> tabs = new ArrayList<>();
        if (hasModelAdmin) {
            tabs.add("modeltab");
        }
        if (hasEpdm) {
            tabs.add("epdmtab");
        }
        if (hasEpml) {
            tabs.add("epmltab");
        }
        treeView.getView().getPageCache().put(TABS_CACHE, String.join(",", tabs));
        super.buildTree(treeView);
        return this;
    }

    /** The nodes by parent id: the tree kept in the page cache, else the groups and the role's tree rows. */
    @Override
    protected Map<String, List<TreeNode>> queryTreeNode() {
        Map<String, List<TreeNode>> map = new LinkedHashMap<>();
        TreeNode cached = view == null ? null : AbstractTreeBuilder.getRootWithCache(view);
        if (cached != null && ROOT_ID.equals(cached.getId())) {
            AbstractTreeBuilder.getAllChildNodes(cached).forEach(n -> {
                TreeNode copy = new TreeNode(n.getParentid(), n.getId(), n.getText(), n.getData());
                copy.setDisabled(n.isDisabled());
                copy.setType(n.getType());
                map.computeIfAbsent(n.getParentid(), k -> new ArrayList<>()).add(copy);
            });
            return map;
        }
        List<TreeNode> groups = map.computeIfAbsent(ROOT_ID, k -> new ArrayList<>());
        if (hasModelAdmin) {
            groups.add(group("0", ResManager.loadKDString("企业模型", "DataRoleDynamicTreeBuilder_0", "epm-epbs-business")));
        }
        if (hasEpdm) {
            groups.add(group(String.valueOf(EpdmModelBean.EPDM_MODEL_ID), EpdmDataModelCacheHelper.get().getModel().getNameString()));
        }
        if (hasEpml) {
            groups.add(group(String.valueOf(EPML_TREE_ROOT_ID), AppTypeEnum.EPML.getDesc()));
        }
        if (_cxt == null) {
            return map;
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), _cxt.getBaseEntityId(), _cxt.getSelectFields(),
                _cxt.getqFilters(), _cxt.getOrderby())) {
            for (Row row : dataSet) {
                String entity = row.getString("entitynumber");
                String parent = row.getLong("parent") == 0L ? groupOf(entity) : row.getString("parent");
                TreeNode node = new TreeNode(parent, row.getString("id"), nameOf(entity, row.getLong("id")),
                        DataRoleUtils.genTreeNodeData(row.getLong("treeid"), entity));
                node.setDisabled("2".equals(row.getString("type")));
                map.computeIfAbsent(parent, k -> new ArrayList<>()).add(node);
            }
        }
        return map;
    }

    private static TreeNode group(String id, String text) {
        TreeNode node = new TreeNode(ROOT_ID, id, text);
        node.setDisabled(true);
        node.setIsOpened(true);
        return node;
    }

    /** The group a top node of this entity hangs under. */
    private static String groupOf(String entity) {
        if (entity != null && entity.startsWith(AppTypeEnum.EPDM.getAppNum())) {
            return String.valueOf(EpdmModelBean.EPDM_MODEL_ID);
        }
        if (entity != null && entity.startsWith(AppTypeEnum.EPML.getAppNum())) {
            return String.valueOf(EPML_TREE_ROOT_ID);
        }
        return "0";
    }

    /** The name of the record a node stands for (its id when the entity or record is unknown). */
    private static String nameOf(String entity, long id) {
        if (entity == null) {
            return String.valueOf(id);
        }
        try {
            DynamicObject record = QueryServiceHelper.queryOne(entity, "name", new QFilter("id", "=", id).toArray());
            return record == null ? String.valueOf(id) : record.getString("name");
        } catch (RuntimeException e) {
            // an entity of an app not deployed
            return String.valueOf(id);
        }
    }

    /** Whether the user administers models. */
    public boolean hasModelAdmin() {
        return hasModelAdmin;
    }

    public boolean isHasEpdm() {
        return hasEpdm;
    }

    public boolean isHasEpml() {
        return hasEpml;
    }

    /** Whether the tree built last in the page shows the group of this tab. */
    public static boolean hasTab(IPageCache pageCache, String tabKey) {
        String tabs = pageCache.get(TABS_CACHE);
        return tabs != null && java.util.Arrays.asList(tabs.split(",")).contains(tabKey);
    }

    /** Whether the user administers the app (the app numbers under the app admin type). */
    public static boolean checkAppAdmin(Map<String, Collection<Object>> adminType2Ids, AppTypeEnum app) {
        Collection<Object> apps = adminType2Ids.get(BizAdminTypeEnum.EPBS_APPTYPE.getValue());
        return apps != null && apps.contains(app.getAppNum());
    }

    /**
     * Puts the node of a data-model catalog, and of each catalog above it not yet in the map, under its
     * parent's id ("#" at the top).
     */
    public static void iterateGenEpdmTreeNode(long catalogId, Map<Long, EpdmDataModelCateBean> cateMap, Map<String, List<TreeNode>> map) {
        EpdmDataModelCateBean cate = cateMap.get(catalogId);
        if (cate == null) {
            return;
        }
        String parentId = cate.getParentId() == 0L ? ROOT_ID : String.valueOf(cate.getParentId());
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
