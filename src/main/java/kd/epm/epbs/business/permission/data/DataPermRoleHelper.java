package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.NumberGenHelper;

/**
 * Data roles (epbs_dataperm_role) with their trees (epbs_dataperm_tree) and assignments
 * (epbs_dataperm_assign): the role editor is opened, a role copied or deleted with all of them.
 */
public class DataPermRoleHelper {
    /** The form that edits a data role, its tree and its assignments. */
    public static final String ROLE_EDIT_FORM = "epbs_dataperm_roleedit";

    /** Opens the role editor in a tab of the main window; the consumer sets its parameters (roleId, status, ...). */
    public static void openDataPermRoleEdit(AbstractFormPlugin plugin, String callbackId, Long editId, Consumer<FormShowParameter> consumer) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ROLE_EDIT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        if (editId != null) {
            parameter.setCustomParam("roleId", editId);
        }
        if (consumer != null) {
            consumer.accept(parameter);
        }
        plugin.getView().showForm(parameter);
    }

    /** Stores a copy of the role (a new number), of its tree and of its assignments; the copy's id. */
    public static Long copyRole(Long roleId) {
        DynamicObject role = BusinessDataServiceHelper.loadSingle(roleId, "epbs_dataperm_role");
        DynamicObject copy = copyOf(role);
        copy.set("number", new NumberGenHelper("epbs_dataperm_role").genCode());
        SaveServiceHelper.save(new DynamicObject[]{copy});
        Map<Long, Long> treeIds = new HashMap<>();
        DynamicObject[] trees = BusinessDataServiceHelper.load("epbs_dataperm_tree", "", new QFilter("role", "=", roleId).toArray());
        for (DynamicObject tree : trees) {
            DynamicObject t = copyOf(tree);
            t.set("role", copy.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{t});
            treeIds.put(tree.getLong("id"), t.getLong("id"));
        }
        List<DynamicObject> assigns = new ArrayList<>();
        for (DynamicObject assign : BusinessDataServiceHelper.load("epbs_dataperm_assign", "", new QFilter("role", "=", roleId).toArray())) {
            DynamicObject a = copyOf(assign);
            a.set("role", copy.getPkValue());
            a.set("permtree", treeIds.get(assign.getLong("permtree_id")));
            assigns.add(a);
        }
        if (!assigns.isEmpty()) {
            SaveServiceHelper.save(assigns.toArray(new DynamicObject[0]));
        }
        return copy.getLong("id");
    }

    /** Deletes the roles with their trees and assignments. */
    public static void delete(Collection<Long> roleIds) {
        DeleteServiceHelper.delete("epbs_dataperm_assign", new QFilter("role", "in", roleIds).toArray());
        DeleteServiceHelper.delete("epbs_dataperm_tree", new QFilter("role", "in", roleIds).toArray());
        DeleteServiceHelper.delete("epbs_dataperm_role", new QFilter("id", "in", roleIds).toArray());
    }

    /** A new record with the same values and entry rows (no ids). */
    private static DynamicObject copyOf(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            if ("id".equals(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    DynamicObject r = copy.getDynamicObjectCollection(p.getName()).addNew();
                    for (IDataEntityProperty f : row.getDynamicObjectType().getProperties()) {
                        if (!"id".equals(f.getName())) {
                            r.set(f.getName(), row.get(f.getName()));
                        }
                    }
                }
            } else {
                copy.set(p.getName(), source.get(p.getName()));
            }
        }
        return copy;
    }
}
