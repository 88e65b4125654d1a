package kd.epm.epbs.business.bd.manage.f7dy;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.bd.manage.f7.NewBaseDataF7Utils;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;

/**
 * Opens the base-data value selector (epbs_basedataf7dy: the values of one base-data object, or of one
 * field of it) with its parameter, carried as JSON with its class name (custom params Basedata_F7_Param
 * and Basedata_F7_Param_ClassName). The selector returns the values picked as a map of SelectedBaseData
 * by id.
 */
public class NewBaseDataF7DyUtils {
    public static final String F7_FORM = "epbs_basedataf7dy";
    public static final String BILL_FORM = "epbs_basedatacatalog";

    /** Opens the selector modally; a parameter that names no type offers the object's values. */
    public static void openF7(IFormView view, BaseDataF7DyParameter f7Parameter, CloseCallBack closeCallBack) {
        if (f7Parameter.getType() == null) {
            f7Parameter.setType(BaseDataF7TypeEnum.DATABASE);
        }
        NewBaseDataF7Utils.showSelector(view, F7_FORM, BILL_FORM, f7Parameter.isMultiSelect(), f7Parameter, closeCallBack);
    }
}
