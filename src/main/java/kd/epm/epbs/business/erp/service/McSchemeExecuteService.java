/*
 * Drives distribution from the sending tenant. newBatch stamps a fresh global id on the scheme,
 * targets lists the scheme's target rows, and distribute is called once per target. Each
 * distribute call upserts that batch's record, notifies the target tenant, and stores the outcome
 * as waiting-to-receive or notice-failed. Later, checkStatus2Distributing polls the target tenants
 * about records still waiting and moves them to received or cancelled. A record's state therefore
 * follows the call order of batch, targets, distribute, and then polling.
 */
package kd.epm.epbs.business.erp.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McSchemeRecordBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.openapi.McSchemeNoticeWebApiService;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDatasetEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;

/**
 * Runs distribution: each target of a scheme's batch gets a record, and its tenant a notice; a target
 * whose notice is received waits for the receiver, one that could not be told has failed.
 */
public class McSchemeExecuteService {
    private static final McSchemeExecuteService INSTANCE = new McSchemeExecuteService();

    public static McSchemeExecuteService getInstance() {
        return INSTANCE;
    }

    /** Distributes one target in the batch (its record made anew or reset); the record's final state. */
    public McSchemeRecordStatusEnum distribute(McSchemeBean scheme, long batchId, long tenantId, long tarModel, long tarBizModel) {
        // Batch, scheme, tenant, target model and target business model together identify a
        // record. Running the same target again in the same batch finds its earlier record and
        // overwrites it rather than adding a second one.
        QFilter key = new QFilter("batchid", "=", batchId).and("scheme", "=", scheme.getId()).and("tenant", "=", tenantId)
                .and("tarmodel", "=", tarModel).and("tarbizmodel", "=", tarBizModel);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(McSchemeRecordService.ENTITY,
                "id,batchid,scheme,tenant,tarmodel,tarbizmodel,status,msg,createtime", key.toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(McSchemeRecordService.ENTITY);
            record.set("batchid", batchId);
            record.set("scheme", scheme.getId());
            record.set("tenant", tenantId);
            record.set("tarmodel", tarModel);
            record.set("tarbizmodel", tarBizModel);
        }
        // The time is reset on every attempt, so a retried target shows when it was last sent, not
        // when its record was first made.
        record.set("createtime", new Date());
        CstyTenantInfo tenant = CtsyTenantServiceHelper.get(tenantId);
        // A tenant id with no tenant info becomes a failed result with code 103 and no remote call
        // is made. It is then stored as notice-failed, just like a refused notice.
        CustomApiResult<Object> sent = tenant == null ? CustomApiResult.fail("103",
                ResManager.loadKDString("目标租户不存在。", "McSchemeExecuteService_0", "epm-epbs-business"))
                : McSchemeNoticeWebApiService.notice(tenant, notice(scheme, batchId, tarModel, tarBizModel));
        // Any unsuccessful result maps to notice-failed, whatever its code. Success only means the
        // notice was accepted, not that it has been received yet.
        McSchemeRecordStatusEnum status = sent.isStatus() ? McSchemeRecordStatusEnum.WAIT_RECEIVE : McSchemeRecordStatusEnum.NOTICE_FAIL;
        record.set("status", status.getNumber());
        // The message is cleared on success, so a retry that succeeds drops the old failure text.
        record.set("msg", sent.isStatus() ? null : sent.getMessage());
        SaveServiceHelper.save(new DynamicObject[]{record});
        return status;
    }

    /**
     * Builds the map sent to the target tenant. It holds the scheme, the batch, the source and
     * target models with their display names, the app type and the sender's tenant info.
     */
    private static Map<String, Object> notice(McSchemeBean scheme, long batchId, long tarModel, long tarBizModel) {
        Map<String, Object> notice = new HashMap<>();
        notice.put("scheme", scheme.getId());
        notice.put("schemename", scheme.getName());
        notice.put("batchid", batchId);
        notice.put("srcmodel", scheme.getModelId());
        notice.put("srcmodelname", ModelCacheHelper.getModelName(scheme.getModelId()));
        notice.put("srcbizmodel", scheme.getBizModelId());
        // the app keeps its business models in its own entity (the EB apps in BGMD's), as the notice list reads them
        String bigModelEntity = AppDatasetEnum.getByNumber(AppTypeEnum.isEbApp(scheme.getAppType()) ? AppTypeEnum.BGMD.getAppNum() : scheme.getAppType()).getBigModelEntity();
        // If there is no business-model entity, or no row with that id, the name in the notice is
        // null and the notice is still built.
        DynamicObject bizModel = bigModelEntity == null ? null : QueryServiceHelper.queryOne(bigModelEntity, "name", new QFilter("id", "=", scheme.getBizModelId()).toArray());
        notice.put("srcbizmodelname", bizModel == null ? null : bizModel.getString("name"));
        notice.put("tarmodel", tarModel);
        notice.put("tarbizmodel", tarBizModel);
        notice.put("appnum", scheme.getAppType());
        // For example, tenant code "t1" and account "9" give "t1:9".
        notice.put("tenantinfo", RequestContext.get().getTenantCode() + ":" + RequestContext.get().getAccountId());
        return notice;
    }

    /**
     * Asks the receiving tenants of the scheme's current batch how their waiting notices stand; a received
     * notice marks the record received, a cancelled one cancelled. True when a record changed.
     */
    public boolean checkStatus2Distributing(long schemeId) {
        McSchemeBean scheme = McSchemeService.getInstance().queryOne(schemeId);
        // With no scheme, or with batch 0 (never distributed), there is nothing to poll and false
        // is returned.
        if (scheme == null || scheme.getBatchId() == 0L) {
            return false;
        }
        boolean changed = false;
        // Only records still waiting are polled. Failed, received and cancelled records are left
        // alone, so each poll makes one remote call per waiting target.
        for (McSchemeRecordBean r : McSchemeRecordService.getInstance().queryList(new QFilter("batchid", "=", scheme.getBatchId())
                .and("scheme", "=", schemeId).and("status", "=", McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber()))) {
            CustomApiResult<Object> state = McSchemeNoticeWebApiService.queryStatus(CtsyTenantServiceHelper.get(r.getTenantId()), schemeId,
                    r.getBatchId(), r.getTarModelId(), r.getTarBizModelId());
            // A failed call gives a null code, so that record stays waiting and is asked about
            // again on the next poll. Any other returned code also leaves the record unchanged.
            String code = state.isStatus() ? String.valueOf(state.getData()) : null;
            if (McSchemeNoticeStatusEnum.RECEIVED.getCode().equals(code)) {
                McSchemeRecordService.getInstance().updateStatus(r.getId(), McSchemeRecordStatusEnum.ALL_RECEIVE, null);
                changed = true;
            } else if (McSchemeNoticeStatusEnum.CANCEL.getCode().equals(code)) {
                McSchemeRecordService.getInstance().updateStatus(r.getId(), McSchemeRecordStatusEnum.CANCEL, null);
                changed = true;
            }
        }
        // For example, with two waiting records where one answers received and the other is still
        // waiting, the first becomes all-received and true is returned.
        return changed;
    }

    /** A new batch of the scheme: its id, kept on the scheme. */
    public long newBatch(long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, McSchemeService.ENTITY);
        // The new id replaces the scheme's previous batch id. Records of earlier batches never
        // match the new batch's key, and later polling sees only this batch.
        long batchId = kd.bos.servicehelper.DBServiceHelper.genGlobalLongId();
        scheme.set("batchid", batchId);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return batchId;
    }

    /** The targets of a scheme (tenant, target model, target business model). */
    public java.util.List<long[]> targets(long schemeId) {
        java.util.List<long[]> list = new java.util.ArrayList<>();
        // Target rows with tarmodel 0 or less are left out, so such an entry is never distributed.
        // Each array is {tenant, tarmodel, tarbizmodel}, in the order distribute takes them.
        for (DynamicObject row : QueryServiceHelper.query(McSchemeService.ENTITY, "entryentity.tenant as tenant,entryentity.tarmodel as tarmodel,"
                + "entryentity.tarbizmodel as tarbizmodel", new QFilter("id", "=", schemeId).and("entryentity.tarmodel", ">", 0L).toArray())) {
            list.add(new long[]{row.getLong("tenant"), row.getLong("tarmodel"), row.getLong("tarbizmodel")});
        }
        return list;
    }
}
