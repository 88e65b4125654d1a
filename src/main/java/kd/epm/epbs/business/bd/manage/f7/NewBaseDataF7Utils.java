package kd.epm.epbs.business.bd.manage.f7;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;

/**
 * Opens the base-data object selector (epbs_basedataobjectf7, a list of epbs_basedataobject beside the
 * catalog tree) with its parameter, carried as JSON with its class name (custom params
 * Basedata_F7_Param and Basedata_F7_Param_ClassName). The selector returns the objects picked as a map
 * of SelectedBaseData by id.
 */
public class NewBaseDataF7Utils {
    public static final String F7_FORM = "epbs_basedataobjectf7";
    public static final String BILL_FORM = "epbs_basedataobject";

    /** Opens the selector modally; a parameter that names no type offers the catalog's objects. */
    public static void openF7(IFormView view, BaseDataF7Parameter f7Parameter, CloseCallBack closeCallBack) {
        if (f7Parameter.getType() == null) {
            f7Parameter.setType(BaseDataF7TypeEnum.CATALOG);
        }
        showSelector(view, F7_FORM, BILL_FORM, f7Parameter.isMultiSelect(), f7Parameter, closeCallBack);
    }

    /** Opens a base-data selector modally with its parameter as JSON and the parameter's class name. */
    public static void showSelector(IFormView view, String formId, String billFormId, boolean multiSelect, Object f7Parameter,
            CloseCallBack closeCallBack) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(formId);
        showParameter.setBillFormId(billFormId);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(multiSelect);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("Basedata_F7_Param", JSON.toJSONString(f7Parameter));
        showParameter.setCustomParam("Basedata_F7_Param_ClassName", f7Parameter.getClass().getName());
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
