package kd.epm.epbs.business.model.bizmodel.action;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * Saves a data model (epbs_bizmodel) with its fields (epbs_relationmodelentity rows, with their views
 * and base-data values).
 */
public class BizModelSaveAction extends AbstractBizModelAction {
    public BizModelSaveAction(IFormView view, long modelId, DynamicObject bizModel, List<DynamicObject> fields) {
        super(view, modelId, bizModel, fields);
    }

    @Override
    protected String getDimEntity() {
        return getModelCache().getMetaDataEntity("epbs_relationmodelentity");
    }

    @Override
    protected String getOwnerField() {
        return "bizmodel";
    }
}
