package kd.epm.epbs.business.permission.funcPerm;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;

/**
 * Function permissions of the suite's pages.
 */
public class EpbsFuncPermHelper {
    /** A page works on a model when it has the model field (base data of epbs_model). */
    public static boolean isModelDimType(IFormView view) {
        IDataEntityProperty p = view.getModel().getDataEntityType().getProperty("model");
        return p instanceof BasedataProp && "epbs_model".equals(((BasedataProp) p).getBaseEntityId());
    }
}
