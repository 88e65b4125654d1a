package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McSchemeRecordBean;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;

/**
 * Distribution records (epbs_mc_scheme_record): one per target and batch of a scheme.
 */
public class McSchemeRecordService {
    public static final String ENTITY = "epbs_mc_scheme_record";
    private static final String FIELDS = "id,batchid,scheme,tenant,tarmodel,tarbizmodel,status,msg";
    private static final McSchemeRecordService INSTANCE = new McSchemeRecordService();

    public static McSchemeRecordService getInstance() {
        return INSTANCE;
    }

    public List<McSchemeRecordBean> queryList(QFilter filter) {
        List<McSchemeRecordBean> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray(), "id")) {
            list.add(new McSchemeRecordBean(row));
        }
        return list;
    }

    /**
     * The state a scheme shows for the states of its batch's records: not distributed (no record), failed
     * (any failed), received (all received), waiting to be received (any waiting), else distributing.
     */
    public String getSchemeStatusByRecordStatus(Set<String> statusSet) {
        if (statusSet == null || statusSet.isEmpty()) {
            return ResManager.loadKDString("未分发", "McSchemeRecordService_0", "epm-epbs-business");
        }
        if (statusSet.stream().anyMatch(McSchemeRecordStatusEnum::isFail)) {
            return ResManager.loadKDString("分发失败", "McSchemeRecordService_1", "epm-epbs-business");
        }
        if (statusSet.stream().allMatch(s -> McSchemeRecordStatusEnum.ALL_RECEIVE.getNumber().equals(s)
                || McSchemeRecordStatusEnum.PORTION_RECEIVE.getNumber().equals(s) || McSchemeRecordStatusEnum.CANCEL.getNumber().equals(s))) {
            return ResManager.loadKDString("已接收", "McSchemeRecordService_2", "epm-epbs-business");
        }
        if (statusSet.contains(McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber())) {
            return ResManager.loadKDString("待接收", "McSchemeRecordService_3", "epm-epbs-business");
        }
        return ResManager.loadKDString("分发中", "McSchemeRecordService_4", "epm-epbs-business");
    }

    /** The receiver cancelled: the records of this target in the batch are cancelled. */
    public void updateCancelStatusByChildTenant(Long batchId, Long tarModel, Long tarBizModel) {
        QFilter filter = new QFilter("batchid", "=", batchId).and("tarmodel", "=", tarModel).and("tarbizmodel", "=", tarBizModel);
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id,status,msg", filter.toArray())) {
            row.set("status", McSchemeRecordStatusEnum.CANCEL.getNumber());
            row.set("msg", ResManager.loadKDString("已取消分发。", "McSchemeRecordService_5", "epm-epbs-business"));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /** Whether the scheme must be distributed as a whole: its current batch has no record, or every record failed. */
    public boolean checkStatus2AllDistribute(Long schemeId) {
        McSchemeBean scheme = McSchemeService.getInstance().queryOne(schemeId);
        if (scheme == null || scheme.getBatchId() == 0L) {
            return true;
        }
        List<McSchemeRecordBean> records = queryList(new QFilter("batchid", "=", scheme.getBatchId()).and("scheme", "=", schemeId));
        return records.isEmpty() || records.stream().allMatch(r -> McSchemeRecordStatusEnum.isFail(r.getStatus()));
    }

    /** Sets a record's state and message. */
    public void updateStatus(long recordId, McSchemeRecordStatusEnum status, String msg) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(recordId, ENTITY);
        if (row != null) {
            row.set("status", status.getNumber());
            row.set("msg", msg);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
