package kd.epm.epbs.business.model.bizmodel.action;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Saves a business domain (epbs_businessdomain) with its dimension rows (epbs_dimmodelref, with their
 * views).
 */
public class DomainSaveAction extends AbstractBizModelAction {
    public DomainSaveAction(IFormView view, long modelId, DynamicObject domain, List<DynamicObject> dimRefs) {
        super(view, modelId, domain, dimRefs);
    }

    @Override
    protected String getDimEntity() {
        return getModelCache().getMetaDataEntity("epbs_dimmodelref");
    }

    @Override
    protected String getOwnerField() {
        return "businessdomain";
    }

    /**
     * A dimension row of a domain (epbs_dimmodelref): the stored row given, else a new one, with the
     * dimension, its place, how it keeps its data and how it came into the domain (a row of no create
     * type was picked from the model's dimensions). bizModelId is the business model the row is of, 0 for
     * a domain's own.
     */
    public static DynamicObject buildDimRef(DynamicObject dimRef, long modelId, long bizModelId, long dimensionId, int dseq,
                                            String storageType, String createType) {
        DynamicObject row = dimRef != null ? dimRef
                : BusinessDataServiceHelper.newDynamicObject(EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_dimmodelref"));
        row.set("model", modelId);
        row.set("bizmodel", bizModelId == 0L ? null : bizModelId);
        row.set("dimension", dimensionId);
        row.set("dseq", dseq);
        row.set("aggoprttype", storageType);
        row.set("createtype", StringUtils.isEmpty(createType) ? BizModelCreateTypeEnum.SELECTDIM.getValue() : createType);
        return row;
    }
}
