/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

/** Runs an operation of an entity on records by id: delete removes the records no other record refers to. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        if (!"delete".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            String by = host.Store.get().referencedBy(entityNumber, id);
            if (by != null) {
                result.getValidateResult().addError("数据“" + id + "”已被“" + by + "”引用，不能删除。");
            } else {
                host.Store.get().delete(entityNumber, java.util.List.of(id));
                result.getSuccessPkIds().add(id);
            }
        }
        return result;
    }
}
