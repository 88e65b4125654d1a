/*
 * Runs the three levels of queries one inside another, placing each result under the node of the
 * record it was queried for, then replaces the whole content of the given tree view with the new
 * root. buildTree stores the tree view and the root, and nodeClick and getRoot read them, so both
 * depend on buildTree having run first.
 */
package kd.epm.epbs.business.model.bizmodel.f7;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;

/**
 * Builds the tree of the business-model selector under the root "#": the models (node type "1", ordered
 * by number), under each its business domains (type "2", oldest first) and under each domain its business
 * models (type "3", oldest first). A node's id is its record's id and its data the record's id, number,
 * name and the node type. After building, the root gets the focus.
 */
public class ModelBizModelTreeBuilder extends AbstractTreeBuilder<ModelBizModelTreeContext> {
    public static final String ROOT_ID = "#";

    private final ModelBizModelTreeContext context;
    private TreeNode root;
    private TreeView treeView;

    public ModelBizModelTreeBuilder(ModelBizModelTreeContext context) {
        this.context = context;
    }

    @Override
    public ModelBizModelTreeBuilder buildTree(TreeView treeView) {
        this.treeView = treeView;
        // The root has an empty parent id and no record, so newNode stores id 0 and a null number
        // in its data.
        root = newNode("", ROOT_ID, ResManager.loadKDString("全部", "ModelBizModelTreeBuilder_0", "epm-epbs-business"), null, null);
        // Each level adds the context's filter for that level only when it is not null, through
        // filters; models additionally exclude id 0.
        for (DynamicObject model : QueryServiceHelper.query(context.getBaseEntityId(), "id,number,name",
                filters(new QFilter("id", "<>", 0L), context.getModelQFilter()), "number")) {
            long modelId = model.getLong("id");
            TreeNode modelNode = newNode(ROOT_ID, String.valueOf(modelId), model.getString("name"), model, "1");
            root.addChild(modelNode);
            // Domain and business-model entity names are resolved through this model's cache, so
            // each model's children are read from the entities its cache maps.
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            for (DynamicObject domain : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_businessdomain"), "id,number,name",
                    filters(new QFilter("model", "=", modelId), context.getDomainQFilter()), "createtime,id")) {
                TreeNode domainNode = newNode(modelNode.getId(), domain.getString("id"), domain.getString("name"), domain, "2");
                modelNode.addChild(domainNode);
                for (DynamicObject bizModel : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_bizmodel"), "id,number,name",
                        filters(new QFilter("businessdomainid", "=", domain.getLong("id")), context.getBizModelQFilter()), "createtime,id")) {
                    domainNode.addChild(newNode(domainNode.getId(), bizModel.getString("id"), bizModel.getString("name"), bizModel, "3"));
                }
            }
        }
        // Existing nodes are removed first so a rebuild does not leave an older tree beside the
        // new root; cacheNode is then handed the finished root.
        treeView.deleteAllNodes();
        treeView.addNode(root);
        cacheNode(treeView, root);
        return this;
    }

    private static QFilter[] filters(QFilter own, QFilter extra) {
        // Example: a null extra filter gives a one-element array, so the query runs with only the
        // level's own condition.
        return extra == null ? new QFilter[]{own} : new QFilter[]{own, extra};
    }

    private static TreeNode newNode(String parentId, String id, String text, DynamicObject record, String type) {
        TreeNode node = new TreeNode(parentId, id, text);
        node.setType(type);
        Map<String, Object> data = new HashMap<>();
        data.put("id", record == null ? 0L : record.getLong("id"));
        data.put("number", record == null ? null : record.getString("number"));
        data.put("name", text);
        data.put("type", type);
        node.setData(data);
        return node;
    }

    @Override
    public void nodeClick() {
        // Uses the tree view and root saved by buildTree, focusing the root and then firing a
        // click on the root id.
        treeView.focusNode(root);
        treeView.treeNodeClick(null, ROOT_ID);
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }
}
