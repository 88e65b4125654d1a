/*
 * Validates and saves the role editor's fields, then stores the tree kept in the page cache as
 * tree rows and each node's assignments. save checks the number and name, loads or creates the
 * role, saves it and writes its id back to the page cache. saveTree then walks the cached tree
 * group by group, and saveNodes saves each node and its assignments before its children. Tree rows
 * matching no node are deleted together with their assignments. Finally the tree is cached again
 * with the row ids it now carries.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.permission.util.TabManagerHelper;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Saves what the role editor holds: the role (fields role_number, role_name, role_group,
 * role_description, and type, user, usergroup of a role of its own), its tree as the page keeps it (tree
 * rows: the record a node stands for, its parent, entity, order; rows of nodes taken out go, with their
 * assignments) and, for each node whose assignment tabs were opened, its assignments (one per grid row,
 * its members in order).
 */
public class DataRoleSaveOp {
    private static final String ROLE = "epbs_dataperm_role";
    private final IFormView view;

    public DataRoleSaveOp(IFormView view) {
        this.view = view;
    }

    /** Saves, then closes the editor when isExit; false (with a tip) when the role cannot be saved. */
    public boolean save(boolean isExit) {
        IDataModel model = view.getModel();
        IPageCache cache = view.getPageCache();
        String number = (String) model.getValue("role_number");
        String name = model.getValue("role_name") == null ? null : model.getValue("role_name").toString();
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            view.showTipNotification(ResManager.loadKDString("请填写角色编码和名称。", "DataRoleSaveOp_0", "epm-epbs-business"));
            return false;
        }
        // A roleId of 0 means a new role. The uniqueness check leaves out the role's own id, so
        // saving an existing role again with its own number passes.
        long roleId = IDUtils.toLong(cache.get("roleId"));
        if (QueryServiceHelper.exists(ROLE, new QFilter("number", "=", number).and("id", "!=", roleId).toArray())) {
            view.showTipNotification(String.format(ResManager.loadKDString("编码“%s”已存在。", "DataRoleSaveOp_1", "epm-epbs-business"), number));
            return false;
        }
        DynamicObject role = roleId == 0L ? BusinessDataServiceHelper.newDynamicObject(ROLE) : BusinessDataServiceHelper.loadSingle(roleId, ROLE);
        role.set("number", number);
        role.set("name", name);
        role.set("group", model.getValue("role_group"));
        role.set("description", model.getValue("role_description"));
        // A field is copied only when both the form and the role entity have it and the value is
        // not null; otherwise the stored value stays.
        for (String field : new String[]{"type", "user", "usergroup"}) {
            if (model.getDataEntityType().getProperty(field) != null && role.getDynamicObjectType().getProperty(field) != null
                    && model.getValue(field) != null) {
                role.set(field, model.getValue(field));
            }
        }
        // Only a new role gets a creation time; saving again keeps the first one.
        if (roleId == 0L) {
            role.set("createtime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{role});
        // The id is read after the save, so a new role's id is the one cached. The next save then
        // updates this role instead of adding another.
        roleId = role.getLong("id");
        cache.put("roleId", String.valueOf(roleId));
        // The tree rows point at the role, so this must follow the role's save.
        saveTree(roleId, cache);
        cache.remove("DATA_CHANGED");
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "DataRoleSaveOp_2", "epm-epbs-business"));
        if (isExit) {
            view.close();
        }
        return true;
    }

    private void saveTree(long roleId, IPageCache cache) {
        TreeView treeView = view.getControl("treeviewap");
        // When the tree was never built or cached there is nothing to store, and the role's tree
        // rows stay as they are.
        TreeNode root = treeView == null ? null : AbstractTreeBuilder.getRootWithCache(treeView);
        if (root == null) {
            return;
        }
        // Holds the role's stored rows by id. saveNodes removes each row it reuses, so whatever is
        // left afterwards belongs to nodes taken out of the tree.
        Map<Long, DynamicObject> stored = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("epbs_dataperm_tree", "", new QFilter("role", "=", roleId).toArray())) {
            stored.put(row.getLong("id"), row);
        }
        // The root's children are the groups. Groups get no rows of their own; their children
        // become the top rows.
        for (TreeNode group : root.getChildren() == null ? new ArrayList<TreeNode>() : root.getChildren()) {
            saveNodes(roleId, group, true, stored, cache);
        }
        if (!stored.isEmpty()) {
            // Assignments of the removed rows go first, then the rows themselves.
            DeleteServiceHelper.delete("epbs_dataperm_assign", new QFilter("permtree", "in", stored.keySet()).toArray());
            DeleteServiceHelper.delete("epbs_dataperm_tree", new QFilter("id", "in", stored.keySet()).toArray());
        }
        // saveNodes wrote each node's row id into its data, so the tree is cached again. The next
        // save then reuses these rows instead of creating new ones.
        AbstractTreeBuilder.cacheNode(treeView, root);
    }

    /** Saves the children of a node in their order (a group's children are the top rows, parent 0). */
    private void saveNodes(long roleId, TreeNode parent, boolean isGroup, Map<Long, DynamicObject> stored, IPageCache cache) {
        if (parent.getChildren() == null) {
            return;
        }
        // Order within one parent starts at 1; three siblings get dseq 1, 2 and 3.
        int seq = 0;
        for (TreeNode node : parent.getChildren()) {
            String entity = DataRoleUtils.genTreeNodeData(node).p2;
            // The node data carries the row id (p1) and entity (p2). A node not yet stored carries
            // row id 0 (as the builder gives catalogs), so nothing is removed and a new row is
            // made.
            DynamicObject row = stored.remove(IDUtils.toLong(DataRoleUtils.genTreeNodeData(node).p1));
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_tree");
                row.set("createtime", new Date());
            }
            row.set("role", roleId);
            row.set("model", IDUtils.toLong(node.getId()));
            // Top rows take parent 0, which the tree builder maps back to a group by the entity's
            // app prefix. Other rows take the parent node's id, that is the parent's record id,
            // not its row id.
            row.set("parent", isGroup ? 0L : IDUtils.toLong(parent.getId()));
            row.set("entitynumber", entity);
            // A disabled node is stored as type "2", which the builder reads back as disabled.
            row.set("type", node.isDisabled() ? "2" : "1");
            row.set("dseq", ++seq);
            // Each row is saved on its own, so its id is known before its assignments and children
            // are stored.
            SaveServiceHelper.save(new DynamicObject[]{row});
            node.setData(DataRoleUtils.genTreeNodeData(row.getLong("id"), entity));
            saveAssignments(roleId, row.getLong("id"), node.getId(), cache);
            saveNodes(roleId, node, false, stored, cache);
        }
    }

    /** Replaces the node's stored assignments by those of its tabs, when the tabs were set up. */
    private static void saveAssignments(long roleId, long treeId, String nodeId, IPageCache cache) {
        // Tabs are kept per node id. A node whose tabs were never set up keeps its stored
        // assignments untouched.
        TabManagerHelper<TabManagerBean> helper = TabManagerHelper.getInstance(cache, nodeId);
        if (!helper.isInitialized()) {
            return;
        }
        List<DynamicObject> assigns = new ArrayList<>();
        // Each auth type maps to a first-level tab. Each tab under it gives the assignment's
        // group, and each grid row in it becomes one assignment.
        for (Byte type : helper.getAuthTypes()) {
            String tabKey = DataRoleUtils.authTypeEnum2FirstLevelTab(AuthTypeEnum.indexof(type));
            for (TabInfo<TabManagerBean> tab : helper.getTabManager(cache, tabKey).getTabs()) {
                for (TabRowBean row : tab.getData().getTabRowBeans()) {
                    DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("epbs_dataperm_assign");
                    assign.set("role", roleId);
                    assign.set("permtree", treeId);
                    assign.set("authtype", String.valueOf(type));
                    assign.set("group", tab.getData().getGroupId());
                    assign.set("permval", row.getPermVal());
                    // Members go into the entry in grid order. Dimension members also carry their
                    // number, name, scope and view.
                    for (PermMemberBean m : row.getPermMemberBeanList()) {
                        DynamicObject member = assign.getDynamicObjectCollection("entryentity").addNew();
                        member.set("memberid", m.getMemberid());
                        if (m instanceof PermDimMemberBean) {
                            PermDimMemberBean dim = (PermDimMemberBean) m;
                            member.set("membernumber", dim.getDimnumber());
                            member.set("membername", dim.getName());
                            member.set("scope", dim.getScope());
                            member.set("viewid", dim.getViewId());
                            member.set("viewname", dim.getViewName());
                        }
                    }
                    assigns.add(assign);
                }
            }
        }
        // The node's old assignments are deleted before the new ones are saved. When every tab is
        // empty, the node ends up with no assignments.
        DeleteServiceHelper.delete("epbs_dataperm_assign", new QFilter("permtree", "=", treeId).toArray());
        if (!assigns.isEmpty()) {
            SaveServiceHelper.save(assigns.toArray(new DynamicObject[0]));
        }
    }
}
