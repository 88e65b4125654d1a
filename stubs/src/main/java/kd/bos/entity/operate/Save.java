/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.operate.FormOperate;

/** Saves the page's record to the store after checking its required fields, through the entity's operation plug-ins. */
public class Save extends FormOperate {
    @Override
    public OperationResult invoke() {
        OperationResult result = new OperationResult();
        DynamicObject data = view.getModel().getDataEntity();
        String error = saveRecord(data);
        if (error != null) {
            result.getValidateResult().addError(error);
            return result;
        }
        result.getSuccessPkIds().add(data.getPkValue());
        ((kd.bos.mvc.form.FormView) view).saved(data.getPkValue());
        view.getModel().setDataChanged(false);
        return result;
    }

    /**
     * Saves a record as the save operation does: its required fields are checked (the message of those
     * missing is given back, nothing is stored), its tree fields and its creator and modifier fields filled,
     * the entity's operation plug-ins run, then it is stored. Gives null when it was stored.
     */
    public static String saveRecord(DynamicObject data) {
        List<String> missing = new ArrayList<>();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof FieldProp && ((FieldProp) p).isMustInput()) {
                Object v = data.get(p.getName());
                String text = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v == null ? null : v.toString();
                if (text == null || text.trim().isEmpty()) {
                    missing.add(((FieldProp) p).getDisplayName().getLocaleValue());
                }
            }
        }
        if (!missing.isEmpty()) {
            return "请填写“" + String.join("”、“", missing) + "”。";
        }
        treeFields(data);
        userFields(data);
        for (String plugin : host.Meta.require(data.getDataEntityType().getName()).opPlugins()) {
            try {
                ((kd.bos.entity.plugin.AbstractOperationServicePlugIn) Class.forName(plugin).getDeclaredConstructor().newInstance())
                        .beginOperationTransaction(new kd.bos.entity.plugin.args.BeginOperationTransactionArgs(new DynamicObject[]{data}));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        host.Store.get().save(data);
        return null;
    }

    /**
     * The fields filled on every save of an entity that has them: a new record gets its creator and create
     * time, every save sets the modifier and modify time (the current user, now).
     */
    private static void userFields(DynamicObject data) {
        Object id = data.getPkValue();
        boolean isNew = id == null || id instanceof Number && ((Number) id).longValue() == 0L
                || host.Store.get().loadOne(data.getDataEntityType().getName(), id) == null;
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (String field : isNew ? new String[]{"creator", "createtime", "modifier", "modifytime"} : new String[]{"modifier", "modifytime"}) {
            IDataEntityProperty p = data.getDataEntityType().getProperty(field);
            if (p != null) {
                data.set(p instanceof kd.bos.entity.property.BasedataProp ? field + "_id" : field, field.endsWith("time") ? now : userId);
            }
        }
    }

    /**
     * A record of a tree entity (a parent field on an entity of its own table, and a long number) gets its long
     * number (the parent's, "!" and its number), level and leaf flag; its parent stops being a leaf.
     */
    private static void treeFields(DynamicObject data) {
        IDataEntityProperty parent = data.getDataEntityType().getProperty("parent");
        if (!(parent instanceof kd.bos.entity.property.BasedataProp) || data.getDataEntityType().getProperty("longnumber") == null
                || !data.getDataEntityType().getAlias().equals(host.Meta.require(((kd.bos.entity.property.BasedataProp) parent).getBaseEntityId())
                        .entityType().getAlias())) {
            return;
        }
        DynamicObject p = data.getDynamicObject("parent");
        DynamicObject stored = p == null ? null : host.Store.get().loadOne(data.getDataEntityType().getName(), p.getPkValue());
        if (stored != null) {
            // the parent as stored (a parent saved just before holds its long number there)
            p = stored;
        }
        data.set("longnumber", p == null ? data.getString("number") : p.getString("longnumber") + "!" + data.getString("number"));
        if (data.getDataEntityType().getProperty("level") != null) {
            data.set("level", p == null ? 1 : p.getInt("level") + 1);
        }
        if (data.getDataEntityType().getProperty("isleaf") != null) {
            if (data.getLong("id") == 0L || host.Store.get().loadOne(data.getDataEntityType().getName(), data.getPkValue()) == null) {
                data.set("isleaf", true);
            }
            if (p != null && p.getBoolean("isleaf")) {
                p.set("isleaf", false);
                host.Store.get().save(p);
            }
        }
    }
}
