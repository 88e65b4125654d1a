package kd.epm.epbs.business.member.f7;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;

/**
 * Opens the member list selector (epbs_memberlistf7: the members of a view listed beside their tree, the
 * picked ones on a card) with its parameter, carried as JSON with its class name (custom params
 * Member_F7_Param and Member_F7_Param_ClassName); a period parameter opens epbs_periodmemberlistf7.
 */
public class NewF7Utils {
    public static final String LIST_F7 = "epbs_memberlistf7";

    /** Opens the selector modally over the parameter's member entity; the choice comes back to the callback. */
    public static void openF7(IFormView view, MemberF7Parameter f7Parameter, CloseCallBack closeCallBack) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(MemberF7Utils.formId(LIST_F7, f7Parameter));
        showParameter.setBillFormId(f7Parameter.getEntityNumber());
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(f7Parameter.isMultiSelect());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("Member_F7_Param", JSON.toJSONString(f7Parameter));
        showParameter.setCustomParam("Member_F7_Param_ClassName", f7Parameter.getClass().getName());
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
