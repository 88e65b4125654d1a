package kd.epm.epbs.business.model.bizmodel.action;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

/**
 * Saves a data model (epbs_bizmodel) with its fields (epbs_relationmodelentity rows, with their views
 * and base-data values). Each field is stored with how the cube keeps it (mddimtype), worked out from its
 * relation type and whether it is a metric.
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

    @Override
    protected void save() {
        dimList.forEach(field -> field.set("mddimtype", MDDimTypeEnum.getMDDimTypeEnum(field.getString("type"), field.getBoolean("ismetric")).getType()));
        super.save();
    }
}
