/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Runs an operation of an entity on records by id: save stores the records given (as a page's save does);
 * delete removes the records no other record refers to;
 * enable and disable set the field enable; move_up and move_down swap dseq with the sibling before or after
 * (same parent, same view); addnew, given the parent of a member, checks the parent and gives the id the new
 * member row under it will have (the row itself is stored by the form that fills it).
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        switch (operationKey) {
            case "delete":
                for (Object id : ids) {
                    String by = host.Store.get().referencedBy(entityNumber, id);
                    if (by != null) {
                        result.getValidateResult().addError("数据“" + id + "”已被“" + by + "”引用，不能删除。");
                        result.getValidateResult().getErrorPkIds().add(id);
                    } else {
                        host.Store.get().delete(entityNumber, java.util.List.of(id));
                        result.getSuccessPkIds().add(id);
                    }
                }
                return result;
            case "enable":
            case "disable":
                for (DynamicObject row : rows(entityNumber, ids, result)) {
                    row.set("enable", "enable".equals(operationKey));
                    host.Store.get().save(row);
                    result.getSuccessPkIds().add(row.getPkValue());
                }
                return result;
            case "move_up":
            case "move_down":
                boolean up = "move_up".equals(operationKey);
                List<DynamicObject> moving = rows(entityNumber, ids, result);
                // the first of a block moves first, so a block of siblings keeps its order
                moving.sort(Comparator.comparingInt((DynamicObject r) -> r.getInt("dseq") * (up ? 1 : -1)));
                for (DynamicObject row : moving) {
                    DynamicObject self = host.Store.get().loadOne(entityNumber, row.getPkValue());
                    DynamicObject next = neighbour(entityNumber, self, up);
                    if (next == null) {
                        result.getValidateResult().addError("“" + row.getString("number") + "”已" + (up ? "在最前，不能上移。" : "在最后，不能下移。"));
                        continue;
                    }
                    int seq = self.getInt("dseq");
                    self.set("dseq", next.getInt("dseq"));
                    next.set("dseq", seq);
                    host.Store.get().save(self);
                    host.Store.get().save(next);
                    result.getSuccessPkIds().add(row.getPkValue());
                }
                return result;
            case "save":
                // the records themselves are given; each is saved as the save operation saves a page's record
                for (Object record : ids) {
                    String error = kd.bos.entity.operate.Save.saveRecord((DynamicObject) record);
                    if (error != null) {
                        result.getValidateResult().addError(error);
                    } else {
                        result.getSuccessPkIds().add(((DynamicObject) record).getPkValue());
                    }
                }
                return result;
            case "addnew":
                if (!rows(entityNumber, ids, result).isEmpty()) {
                    result.getSuccessPkIds().add(host.Store.get().newId());
                }
                return result;
            default:
                throw new UnsupportedOperationException("operation " + operationKey);
        }
    }

    /** The stored records; a missing one is an error of the result. */
    private static List<DynamicObject> rows(String entity, Object[] ids, OperationResult result) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = host.Store.get().loadOne(entity, id);
            if (row == null) {
                result.getValidateResult().addError("数据“" + id + "”不存在。");
            } else {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The sibling just before (up) or after the record in dseq order; null when there is none. */
    private static DynamicObject neighbour(String entity, DynamicObject row, boolean up) {
        String view = host.Meta.require(entity).has("view") ? ",view" : "";
        Object found = null;
        int foundSeq = 0;
        int own = row.getInt("dseq");
        for (DynamicObject r : host.Store.get().query(entity, "id,parent,dseq" + view, null, null, -1)) {
            int seq = r.getInt("dseq");
            if (r.getLong("parent") == row.getLong("parent") && (view.isEmpty() || r.getLong("view") == row.getLong("view"))
                    && (up ? seq < own && (found == null || seq > foundSeq) : seq > own && (found == null || seq < foundSeq))) {
                found = r.get("id");
                foundSeq = seq;
            }
        }
        return found == null ? null : host.Store.get().loadOne(entity, found);
    }
}
