package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.bizmodel.action.AbstractBizModelAction;
import kd.epm.epbs.business.model.bizmodel.action.DomainSaveAction;

/**
 * The business-domain editor (form test_domain_edit) as an app would make it concrete: its save goes
 * through the domain save action.
 */
public class DomainEditorTry extends BizModelDomainFormPlugin {
    @Override
    protected AbstractBizModelAction getBizModelAction(long modelId, DynamicObject bizModel, List<DynamicObject> dimList) {
        return new DomainSaveAction(getView(), modelId, bizModel, dimList);
    }
}
