package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McSchemeRecordBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.openapi.McSchemeNoticeWebApiService;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;

/**
 * Distribution notices: those this tenant received (epbs_mc_scheme_notice), and the notices of this
 * tenant's schemes at their receiving tenants.
 */
public class McSchemeNoticeService {
    private static final McSchemeNoticeService INSTANCE = new McSchemeNoticeService();

    public static McSchemeNoticeService getInstance() {
        return INSTANCE;
    }

    /** The notices received that the filter selects, at most limit (0 or less: all), oldest first. */
    public List<McSchemeNoticeBean> queryList(QFilter filter, int limit) {
        List<McSchemeNoticeBean> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_mc_scheme_notice", "id,scheme,batchid,srcmodel,srcbizmodel,tarmodel,tarbizmodel,"
                + "appnum,status,tenantinfo", filter.toArray(), "id", limit)) {
            list.add(new McSchemeNoticeBean(row));
        }
        return list;
    }

    /** Sets the state of the notice of the record's target at its tenant. */
    public void noticeUpdateStatusByTenantId(McSchemeBean scheme, McSchemeRecordBean record, McSchemeNoticeStatusEnum status) {
        McSchemeNoticeWebApiService.updateStatus(CtsyTenantServiceHelper.get(record.getTenantId()), scheme.getId(), record.getBatchId(),
                record.getTarModelId(), record.getTarBizModelId(), status);
    }

    /** Whether the notice of this target of the batch is cancelled at its tenant. */
    public boolean checkNoticeStatus(Long schemeId, Long batchId, Long tarModel, Long tarBizModel) {
        List<McSchemeRecordBean> records = McSchemeRecordService.getInstance().queryList(new QFilter("batchid", "=", batchId)
                .and("tarmodel", "=", tarModel).and("tarbizmodel", "=", tarBizModel));
        if (records.isEmpty()) {
            return false;
        }
        CustomApiResult<Object> result = McSchemeNoticeWebApiService.queryStatus(CtsyTenantServiceHelper.get(records.get(0).getTenantId()),
                schemeId, batchId, tarModel, tarBizModel);
        return result.isStatus() && McSchemeNoticeStatusEnum.CANCEL.getCode().equals(String.valueOf(result.getData()));
    }
}
