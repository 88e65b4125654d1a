package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.bizmodel.action.AbstractBizModelAction;
import kd.epm.epbs.business.model.bizmodel.action.BizModelSaveAction;

/**
 * The data-model editor (form test_datamodel_edit) as an app would make it concrete: its save goes through
 * the data-model save action.
 */
public class DataModelEditorTry extends BizDataModelFormPlugin {
    @Override
    protected AbstractBizModelAction getBizModelAction(long modelId, DynamicObject bizModel, List<DynamicObject> dimList) {
        return new BizModelSaveAction(getView(), modelId, bizModel, dimList);
    }
}
