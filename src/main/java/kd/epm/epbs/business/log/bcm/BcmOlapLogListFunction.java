package kd.epm.epbs.business.log.bcm;

import kd.epm.epbs.business.log.CommonOlapLogListFunction;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * The log texts of a consolidation model: the consolidation app's common types name the operations
 * (whichever consolidation app made the model).
 */
public class BcmOlapLogListFunction extends CommonOlapLogListFunction {
    @Override
    public BcmOlapLogListFunction setModelId(long modelId) {
        super.setModelId(modelId);
        return this;
    }

    @Override
    protected String getAppNum() {
        return AppTypeEnum.CM.getAppNum();
    }
}
