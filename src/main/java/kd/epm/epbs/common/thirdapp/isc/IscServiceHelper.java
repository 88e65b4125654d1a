package kd.epm.epbs.common.thirdapp.isc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.bean.IscStateResult;

/**
 * The integration service's executions (its execution logs, isc_data_copy_exec_log).
 */
public class IscServiceHelper {
    /** The state of an execution; an execution with no log has not ended well. */
    public static IscStateResult getExecutionStateById(Long execId) {
        DynamicObject log = execId == null ? null : QueryServiceHelper.queryOne("isc_data_copy_exec_log", "state", new QFilter("id", "=", execId).toArray());
        String state = log == null ? null : log.getString("state");
        return new IscStateResult("S".equals(state) || "success".equalsIgnoreCase(state), state);
    }
}
