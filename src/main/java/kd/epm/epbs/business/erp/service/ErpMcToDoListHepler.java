package kd.epm.epbs.business.erp.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The to-dos a distribution leaves for the receivers (epbs_mc_todo), one per notice.
 */
public class ErpMcToDoListHepler {
    /** Drops the to-dos of a batch of a scheme. */
    public static void deleteMcToDoList(Long schemeId, Long batchId) {
        DeleteServiceHelper.delete("epbs_mc_todo", new QFilter("scheme", "=", schemeId).and("batchid", "=", batchId).toArray());
    }
}
