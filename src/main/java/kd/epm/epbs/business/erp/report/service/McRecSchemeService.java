/*
 * Handles the group tenant's receive records behind a singleton: a guard that checks records may
 * be received, a lookup returning a bean, and a save of the bean's status and message with a
 * modify time.
 */
package kd.epm.epbs.business.erp.report.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;

/**
 * The group's receives of reported data (epbs_mc_recscheme).
 */
public class McRecSchemeService {
    public static final String ENTITY = "epbs_mc_recscheme";
    private static final McRecSchemeService INSTANCE = new McRecSchemeService();

    public static McRecSchemeService getInstance() {
        return INSTANCE;
    }

    /** Refuses when a receive is not waiting, in error or partly received (those may be received). */
    public void check2Rec(Collection<Long> ids) {
        // Only WAIT, EXCEPTION and PORTION_RECEIVE may be received, so a record at ALL_RECEIVE
        // ("4") or CANCEL_RECEIVE ("5") is refused.
        List<String> receivable = Arrays.asList(McRecSchemeStatusEnum.WAIT.getCode(), McRecSchemeStatusEnum.EXCEPTION.getCode(),
                McRecSchemeStatusEnum.PORTION_RECEIVE.getCode());
        // Ids with no row are not checked and pass, and the first refused row ends the check with
        // its number in the message.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,number,status", new QFilter("id", "in", ids).toArray())) {
            if (!receivable.contains(row.getString("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”的状态不允许接收。", "McRecSchemeService_0", "epm-epbs-business"),
                        row.getString("number")));
            }
        }
    }

    /** The receive of this id (batch); null when there is none. */
    public McRecSchemeBean get(Long batchId) {
        // A null id skips the query and gives null.
        DynamicObject row = batchId == null ? null : QueryServiceHelper.queryOne(ENTITY, "id,status,info", new QFilter("id", "=", batchId).toArray());
        return row == null ? null : new McRecSchemeBean(row);
    }

    /** Stores the receive's state and message, as changed now. */
    public void updateStatus(McRecSchemeBean bean) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(bean.getId(), ENTITY);
        if (row != null) {
            // Written as the status's code; a bean built from a row always has a status, since
            // getByCode falls back to NULL.
            row.set("status", bean.getStatus().getCode());
            row.set("info", bean.getInfo());
            row.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
