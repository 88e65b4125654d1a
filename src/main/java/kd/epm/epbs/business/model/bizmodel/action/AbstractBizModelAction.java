package kd.epm.epbs.business.model.bizmodel.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.action.EpbsOperationResult;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CloneHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * Saves a business model or domain from its editor: the record (header) and its dimension rows, in one
 * go. The number must be given and be unique among the model's records of the entity (any case); the
 * dimension rows may not repeat a dimension. A new record gets its creator and creation time; the rows
 * become the record's rows, and stored rows of the record no longer given are deleted. Then the model's
 * cache is dropped, the save is logged and, when asked, the page says it succeeded. What is wrong is
 * shown as a tip and the result is a failure.
 */
public abstract class AbstractBizModelAction {
    private static final String PROJECT = "epm-epbs-business";

    protected final IFormView view;
    protected final long modelId;
    protected final DynamicObject bizModel;
    protected final List<DynamicObject> dimList;
    private boolean showSuccessMsg = true;
    private long bizModelId;

    protected AbstractBizModelAction(IFormView view, long modelId, DynamicObject bizModel, List<DynamicObject> dimList) {
        this.view = view;
        this.modelId = modelId;
        this.bizModel = bizModel;
        this.dimList = dimList == null ? new ArrayList<>() : dimList;
    }

    public void setShowSuccessMsg(boolean showSuccessMsg) {
        this.showSuccessMsg = showSuccessMsg;
    }

    /** The id of the record saved; 0 before it is. */
    public long getBizModelId() {
        return bizModelId;
    }

    protected EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(modelId);
    }

    /** The entity of the record (epbs_bizmodel or epbs_businessdomain of the model's app). */
    protected String getEntity() {
        return bizModel.getDynamicObjectType().getName();
    }

    /** The entity of the dimension rows. */
    protected abstract String getDimEntity();

    /** The field of a dimension row that holds its record. */
    protected abstract String getOwnerField();

    public EpbsOperationResult doAction() {
        String number = bizModel.getString("number");
        try {
            check();
            TXUtils.requiresNew(getClass().getSimpleName(), tx -> save());
        } catch (KDBizException e) {
            view.showTipNotification(e.getMessage());
            return new EpbsOperationResult(false, e.getMessage());
        }
        bizModelId = bizModel.getLong("id");
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        OperationLogUtil.writeLog(view.getFormShowParameter().getAppId(), view.getEntityId(), OperationTypeEnum.SAVE,
                OperationMsgUtil.getSaveSucTipWithNumber(number), modelId);
        String msg = OperationMsgUtil.getSaveSucTip();
        if (showSuccessMsg) {
            view.showSuccessNotification(msg);
        }
        return new EpbsOperationResult(true, msg);
    }

    /** What must hold before anything is stored; a KDBizException tells what does not. */
    protected void check() {
        String number = bizModel.getString("number");
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空。", "AbstractBizModelAction_0", PROJECT));
        }
        for (DynamicObject other : QueryServiceHelper.query(getEntity(), "id,number", new QFilter("model", "=", modelId)
                .and("id", "<>", bizModel.getLong("id")).toArray())) {
            if (number.equalsIgnoreCase(other.getString("number"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("体系内已存在编码为“%s”的模型。", "AbstractBizModelAction_1", PROJECT), number));
            }
        }
        Set<Long> dimensions = new HashSet<>();
        for (DynamicObject row : dimList) {
            long dimensionId = row.getLong("dimension_id");
            if (dimensionId != 0L && !dimensions.add(dimensionId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”重复。", "AbstractBizModelAction_2", PROJECT),
                        row.getDynamicObject("dimension").getString("name")));
            }
        }
        Set<String> numbers = new HashSet<>();
        for (DynamicObject row : dimList) {
            String rowNumber = row.getDynamicObjectType().getProperty("number") == null ? null : row.getString("number");
            if (rowNumber != null && !numbers.add(rowNumber.toLowerCase(Locale.ENGLISH))) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码“%s”重复。", "AbstractBizModelAction_3", PROJECT), rowNumber));
            }
        }
    }

    /** Stores the record, then its rows, then drops its stored rows no longer given. */
    protected void save() {
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        if (bizModel.getLong("id") == 0L) {
            bizModel.set("creator", userId);
            bizModel.set("createtime", now);
        }
        bizModel.set("model", modelId);
        bizModel.set("modifier", userId);
        bizModel.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{bizModel});
        long id = bizModel.getLong("id");
        keepRowsOfOthers(id);
        for (DynamicObject row : dimList) {
            row.set(getOwnerField(), id);
            row.set("model", modelId);
        }
        SaveServiceHelper.save(dimList.toArray(new DynamicObject[0]));
        List<Long> kept = new ArrayList<>();
        dimList.forEach(row -> kept.add(row.getLong("id")));
        QFilter gone = new QFilter(getOwnerField(), "=", id);
        if (!kept.isEmpty()) {
            gone.and("id", "not in", kept);
        }
        DeleteServiceHelper.delete(getDimEntity(), gone.toArray());
    }

    /**
     * A row stored under another record (a field of another model that a union model takes) stays that
     * record's: this record gets a copy of it, a new row.
     */
    private void keepRowsOfOthers(long id) {
        List<Long> rowIds = new ArrayList<>();
        dimList.forEach(row -> rowIds.add(row.getLong("id")));
        if (rowIds.isEmpty()) {
            return;
        }
        Set<Long> others = new HashSet<>();
        for (DynamicObject stored : QueryServiceHelper.query(getDimEntity(), "id," + getOwnerField(),
                new QFilter("id", "in", rowIds).and(getOwnerField(), "<>", id).and(getOwnerField(), "<>", 0L).toArray())) {
            others.add(stored.getLong("id"));
        }
        for (int i = 0; i < dimList.size(); i++) {
            if (others.contains(dimList.get(i).getLong("id"))) {
                dimList.set(i, CloneHelper.clone(new DynamicObject[]{dimList.get(i)}, (row, copy) -> copy.set("id", 0L))[0]);
            }
        }
    }
}
