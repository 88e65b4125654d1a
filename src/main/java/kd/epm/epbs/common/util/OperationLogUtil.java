package kd.epm.epbs.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Writes business operations to the platform's operation log (bos_log_operation): app, entity,
 * operation, description, model, user and time.
 */
public class OperationLogUtil {
    /** A log of an entity's own app, on no model. */
    public static void writeLog(String entityNumber, IOperationTypeInfo op, MultiLangEnumBridge desc) {
        writeLog(MetadataServiceHelper.getDataEntityType(entityNumber).getAppId(), entityNumber, op, desc, 0L);
    }

    /** A log of an app's entity, on no model. */
    public static void writeLog(String appId, String entityNumber, IOperationTypeInfo op, MultiLangEnumBridge desc) {
        writeLog(appId, entityNumber, op, desc, 0L);
    }

    public static void writeLog(String appId, String entityNumber, IOperationTypeInfo op, MultiLangEnumBridge desc, long modelId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", appId).toArray());
        log.set("bizapp", app == null ? null : app.getLong("id"));
        log.set("bizobj", entityNumber);
        log.set("opname", op.getName().loadKDString());
        log.set("opdescription", desc == null ? "" : desc.loadKDString());
        log.set("modelid", modelId);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("opdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
