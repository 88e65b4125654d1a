package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;

/**
 * The to-dos a distribution leaves for the receivers (epbs_mc_todo), one per notice.
 */
public class ErpMcToDoListHepler {
    /** Drops the to-dos of a batch of a scheme whose notices are cancelled (those of targets still told stay). */
    public static void deleteMcToDoList(Long schemeId, Long batchId) {
        List<Long> cancelled = new ArrayList<>();
        for (DynamicObject notice : QueryServiceHelper.query("epbs_mc_scheme_notice", "id", new QFilter("scheme", "=", schemeId)
                .and("batchid", "=", batchId).and("status", "=", McSchemeNoticeStatusEnum.CANCEL.getCode()).toArray())) {
            cancelled.add(notice.getLong("id"));
        }
        if (!cancelled.isEmpty()) {
            DeleteServiceHelper.delete("epbs_mc_todo", new QFilter("scheme", "=", schemeId).and("batchid", "=", batchId)
                    .and("notice", "in", cancelled).toArray());
        }
    }
}
